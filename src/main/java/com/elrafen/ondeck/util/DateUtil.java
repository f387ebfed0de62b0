/*
 * Converts between Date and date text. Parsing tries the default-locale date format first, then a
 * fixed year-month-day layout, and yields DISTANT_PAST for null or unreadable input.
 */
package com.elrafen.ondeck.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateUtil
{
    /**
     * The deprecated constructor takes the year minus 1900, a zero-based month and the day of the
     * month, in local time.
     */
    public static final Date DISTANT_PAST = new Date(30, 0, 1);

    public static Date fromISOString(String date) {
        return DateUtil.fromSQLite(date);
    }

    public static Date fromSQLite(String s) {
        if ( s == null ) {
            return DISTANT_PAST;
        }
        Date date;
        try {
            date = DateFormat.getDateInstance().parse(s);
        }
        catch ( ParseException e ) {
            // assume fmt='yyyy-mm-dd'
            if ( s != null && s.length() == 10 ) {
                // Year, month and day are read from fixed positions 0-3, 5-6 and 8-9, so any
                // separator characters work. Non-digits in those positions throw
                // NumberFormatException out of this method.
                String ystr = s.substring(0, 4).trim();
                int y = Integer.parseInt(ystr) - 1900;
                String mstr = s.substring(5, 7).trim();
                int m = Integer.parseInt(mstr) - 1;
                String dstr = s.substring(8).trim();
                int d = Integer.parseInt(dstr);

                date = new Date(y, m, d);
            }
            else {
                return DISTANT_PAST;
            }
        }
        return date;
    }

    public static String toSQLite(Date d) {
        // Adds back the 1900 year offset and one to the month, which reverses the fallback parse.
        return String.format("%4d-%02d-%02d",
                1900 + d.getYear(), d.getMonth() + 1, d.getDate());
    }

    public static Date getClampedDate(Date target, Date minDate, Date maxDate) {
        // Checks the minimum first, so a target below minDate returns minDate even when minDate is
        // after maxDate.
        Date rv = target.getTime() < minDate.getTime() ? minDate :
                target.getTime() > maxDate.getTime() ? maxDate : target;
        return rv;
    }
}
