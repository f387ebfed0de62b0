/*
 * Converts between Date and the "yyyy-MM-dd HH:mm:ss" text used for stored and exchanged
 * date-times, and adds small helpers for date arithmetic and intervals. Every format and parse
 * call builds a new SimpleDateFormat, so no formatter instance is shared between calls or threads.
 */
package com.elrafen.ondeck.util;

import com.elrafen.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date-times as stored in the database and exchanged with the server: "yyyy-MM-dd HH:mm:ss" in
 * the device's time zone, so that the first ten characters are the date.
 */
public class TimestampUtil {
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The text form of d, or null for a null date.
	 */
	public static String toSQLite(Date d) {
		// Locale.US keeps the digits and separators the same whatever the device locale is, so the
		// text reads back on any device.
		return d == null ? null : new SimpleDateFormat(FORMAT, Locale.US).format(d);
	}

	/**
	 * Reads the text form back; a date alone ("yyyy-MM-dd") is read as its midnight. Null, empty
	 * or unreadable text gives null.
	 */
	public static Date fromSQLite(String s) {
		if (s == null || s.trim().length() == 0)
			return null;
		s = s.trim();
		try {
			// Only the bare date form is exactly ten characters long, and it parses to midnight.
			// Any other length goes to the full pattern. DateFormat.parse(String) may stop before
			// the end of the text, so trailing characters after a full date-time are ignored.
			if (s.length() == 10)
				return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
			return new SimpleDateFormat(FORMAT, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A new date the given number of calendar days after d (before it, when negative), at the
	 * same time of day.
	 */
	public static Date daysFrom(Date d, long days) {
		return DateUtil.offsetDateTime(d, Calendar.DAY_OF_YEAR, (int) days);
	}

	public static Date daysFromToday(int days) {
		return daysFrom(new Date(), days);
	}

	public static Date minutesFromNow(int minutes) {
		// The long constant makes the product long, so large counts cannot overflow int. For
		// example, 40000 minutes is 2,400,000,000 ms, which is more than Integer.MAX_VALUE.
		return new Date(System.currentTimeMillis() + minutes * 60000L);
	}

	/**
	 * Moves d itself to 00:00:01 of its day, and returns it.
	 */
	public static Date justAfterMidnight(Date d) {
		// setTime changes the caller's object, so every other holder of this Date sees the new
		// time as well.
		d.setTime(DateUtil.dateClampedToJustAfterMidnight(d).getTime());
		return d;
	}

	/**
	 * Moves d itself to 23:59:59 of its day, and returns it.
	 */
	public static Date justBeforeMidnight(Date d) {
		d.setTime(DateUtil.dateClampedToJustBeforeMidnight(d).getTime());
		return d;
	}

	/**
	 * Seconds from now until d; negative when d is past.
	 */
	public static double timeIntervalBetweenNowAnd(Date d) {
		// Dividing by 1000.0 keeps the fraction. A date 1500 ms ahead gives 1.5, and one 250 ms
		// past gives -0.25.
		return (d.getTime() - System.currentTimeMillis()) / 1000.0;
	}

	/**
	 * A split or time in hundredths of a second as a swim time, e.g. 3512 gives "35.12".
	 */
	public static String hundredthsStringFromInt(int hundredths) {
		return TimeString.toStringFromHS(hundredths, 1);
	}

	/**
	 * Whether more than intervalMs milliseconds passed from startMs to endMs.
	 */
	public static boolean intervalLongerThan(long startMs, long endMs, long intervalMs) {
		// The comparison is strict, so an interval exactly equal to intervalMs gives false. An
		// endMs before startMs gives a negative difference and so false.
		return endMs - startMs > intervalMs;
	}
}
