/*
 * Joins string, int or long arrays with a separator, and formats swim times and money.
 */
package com.elrafen.ondeck.util;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtil {

	public static String join(String[] values, String separator) {
		return String.join(separator, values);
	}

	public static String join(int[] values, String separator) {
		// E.g. {1, 2, 3} with ", " gives "1, 2, 3"; an empty array gives "".
		return Arrays.stream(values).mapToObj(Integer::toString).collect(Collectors.joining(separator));
	}

	public static String join(long[] values, String separator) {
		return Arrays.stream(values).mapToObj(Long::toString).collect(Collectors.joining(separator));
	}

	/**
	 * A duration in seconds as a swim time; see TimeString.stringWithTimeInterval.
	 */
	public static String stringWithTimeInterval(double seconds, boolean precise) {
		return TimeString.stringWithTimeInterval(seconds, precise);
	}

	/**
	 * An amount in the default locale's currency format, e.g. $12.50.
	 */
	public static String transformDoubleToMoneyString(double amount) {
		// Uses the default locale at the moment of each call.
		return NumberFormat.getCurrencyInstance().format(amount);
	}
}
