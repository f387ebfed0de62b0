/*
 * Compares strings in natural order. Both strings are split into alternating runs of digits and
 * non-digits, and the runs are compared pair by pair until one pair differs. compareSub is static,
 * so other code can use the order without an instance.
 */
package com.elrafen.ondeck.util.sort;

import java.util.Comparator;

/**
 * Natural order: runs of digits compare by their numeric value, the rest as text, so "2" comes
 * before "10" and "10A" before "10B".
 */
public class AlphanumericComparator implements Comparator<String> {

	@Override
	public int compare(String a, String b) {
		return compareSub(a, b);
	}

	/**
	 * The natural order of two strings; null comes first.
	 */
	public static int compareSub(String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		int i = 0;
		int j = 0;
		// Runs are paired by their order in each string, not by character position. The loop stops
		// as soon as either string is used up.
		while (i < a.length() && j < b.length()) {
			int iEnd = runEnd(a, i);
			int jEnd = runEnd(b, j);
			String ra = a.substring(i, iEnd);
			String rb = b.substring(j, jEnd);
			int result;
			if (Character.isDigit(ra.charAt(0)) && Character.isDigit(rb.charAt(0))) {
				String na = stripLeadingZeros(ra);
				String nb = stripLeadingZeros(rb);
				// Without leading zeros, the longer run is the larger number; of equal numbers, the
				// one written with fewer zeros comes first.
				result = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
				// For "7" against "007", both strip to "7" and are equal, then 1 - 3 = -2, so "7"
				// comes first.
				if (result == 0)
					result = ra.length() - rb.length();
			} else {
				// A text run, or a digit run paired with a text run, compares by char code. That
				// makes the comparison case-sensitive, so "B" sorts before "a".
				result = ra.compareTo(rb);
			}
			if (result != 0)
				return result;
			i = iEnd;
			j = jEnd;
		}
		// When every paired run is equal, the string with more characters left over is larger. For
		// "10" against "10A", a has 0 left and b has 1, giving -1, so "10" comes first.
		return (a.length() - i) - (b.length() - j);
	}

	/**
	 * The end of the run of digits, or of other characters, that starts at start.
	 */
	private static int runEnd(String s, int start) {
		boolean digits = Character.isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digits)
			end++;
		return end;
	}

	private static String stripLeadingZeros(String digits) {
		int k = 0;
		// The loop stops one short of the end, so an all-zero run such as "000" keeps a single "0"
		// instead of becoming empty.
		while (k < digits.length() - 1 && digits.charAt(k) == '0')
			k++;
		return digits.substring(k);
	}
}
