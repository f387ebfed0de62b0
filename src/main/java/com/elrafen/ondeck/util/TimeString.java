/*
 * Formats hundredths of a second as swim times; the other methods adjust sign, no-time handling or
 * units, and all end in toStringFromHS(long, int).
 */
package com.elrafen.ondeck.util;

import java.util.Locale;

/**
 * Swim times, kept in hundredths of a second, as text: m:ss.hh, with hours when a time reaches
 * one (h:mm:ss.hh).
 */
public class TimeString {

	/**
	 * Mode 0 always shows the minutes, so a running clock keeps its width ("0:05.20"); any other
	 * mode leaves them out below one minute ("5.20", "1:02.34"). A negative time gets a leading
	 * minus sign.
	 */
	public static String toStringFromHS(long hundredths, int mode) {
		// The magnitude is formatted and the sign put in front.
		if (hundredths < 0)
			return "-" + toStringFromHS(-hundredths, mode);
		long hs = hundredths % 100;
		long totalSeconds = hundredths / 100;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		// E.g. 754321 gives 21 hundredths and 7543 seconds: 43 seconds, 5 minutes and 2 hours, so
		// "2:05:43.21".
		long hours = totalSeconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d.%02d", hours, minutes, seconds, hs);
		if (minutes > 0 || mode == 0)
			return String.format(Locale.US, "%d:%02d.%02d", minutes, seconds, hs);
		return String.format(Locale.US, "%d.%02d", seconds, hs);
	}

	/**
	 * As toStringFromHS(long, int), except that a time of zero or less, meaning no time, shows
	 * noTimeText.
	 */
	public static String toStringFromHS(int hundredths, int mode, String noTimeText) {
		return hundredths <= 0 ? noTimeText : toStringFromHS(hundredths, mode);
	}

	/**
	 * A difference between two times, always with its sign: "+1.25", "-0.40", "+0.00".
	 */
	public static String toSignedStringFromHS(int hundredths) {
		// Widening to long before abs matters, since Math.abs of Integer.MIN_VALUE as an int stays
		// negative; zero gets "+".
		return (hundredths < 0 ? "-" : "+") + toStringFromHS(Math.abs((long) hundredths), 1);
	}

	/**
	 * A duration in seconds, rounded to the hundredth; precise keeps the minutes shown (mode 0).
	 */
	public static String stringWithTimeInterval(double seconds, boolean precise) {
		// E.g. 65.4349 seconds rounds to 6543 hundredths, "1:05.43".
		return toStringFromHS(Math.round(seconds * 100.0), precise ? 0 : 1);
	}
}
