/*
 * Checks TimestampUtil's conversion between Date and the text form stored for SQLite, its
 * day-bound helpers, and TimeString's display of hundredths of a second.
 */
package com.elrafen.ondeck.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class TimeFormatsTest {

    @Test
    public void timestampsRoundTripInTheStoredForm() {
        // The deprecated Date constructor counts years from 1900 and months from 0, in the default
        // time zone.
        Date d = new Date(124, 6, 13, 9, 5, 7);
        assertEquals("2024-07-13 09:05:07", TimestampUtil.toSQLite(d));
        assertEquals(d, TimestampUtil.fromSQLite("2024-07-13 09:05:07"));
        // A date with no time part parses to midnight of that day; unparsable text gives null
        // instead of throwing.
        assertEquals(new Date(124, 6, 13), TimestampUtil.fromSQLite("2024-07-13"));
        assertNull(TimestampUtil.toSQLite(null));
        assertNull(TimestampUtil.fromSQLite(null));
        assertNull(TimestampUtil.fromSQLite("not a date"));
    }

    @Test
    public void dayBoundsMoveTheDateItself() {
        Date d = new Date(124, 6, 13, 9, 5, 7);
        assertSame(d, TimestampUtil.justBeforeMidnight(d));
        assertEquals("2024-07-13 23:59:59", TimestampUtil.toSQLite(d));
        // The return value is ignored: the helper is expected to change d itself.
        TimestampUtil.justAfterMidnight(d);
        assertEquals("2024-07-13 00:00:01", TimestampUtil.toSQLite(d));
        Calendar later = Calendar.getInstance();
        later.setTime(TimestampUtil.daysFrom(d, 20));
        // 20 days past the 13th of a 31-day month lands on the 2nd of the next month.
        assertEquals(2, later.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.AUGUST, later.get(Calendar.MONTH));
    }

    @Test
    public void swimTimesShowAsMinutesSecondsHundredths() {
        // 6234 hundredths is 62.34 s, shown as 1:02.34; under a minute, a second argument of 1
        // drops the "0:" and 0 keeps it.
        assertEquals("1:02.34", TimeString.toStringFromHS(6234, 1));
        assertEquals("35.12", TimeString.toStringFromHS(3512, 1));
        assertEquals("0:35.12", TimeString.toStringFromHS(3512, 0));
        // 360005 hundredths is one hour and 0.05 s.
        assertEquals("1:00:00.05", TimeString.toStringFromHS(360005, 1));
        assertEquals("NT", TimeString.toStringFromHS(0, 1, "NT"));
        assertEquals("-1.25", TimeString.toSignedStringFromHS(-125));
        assertEquals("+0.40", TimeString.toSignedStringFromHS(40));
        assertEquals("1:05.43", TimeString.stringWithTimeInterval(65.43, false));
    }
}
