/*
 * Converts between Date, Calendar, formatted strings and epoch milliseconds, using the default
 * time zone unless noted. A sentinel NULL_DATE stands in for a missing date. isNullDate,
 * getDateTimeString, countDays and the from/to range helpers test for it, and offsetDateTime and
 * getDateWithoutTime return it in place of null or a failure. getFromTime and getToTime turn null
 * dates into the long extremes, and getFrmDate and getToDate map those extremes back to NULL_DATE.
 */
package com.elrafen.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public final static String DB_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	public final static String DB_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Open-ended range bounds: getFromTime and getToTime return these when the date is null or
	 * NULL_DATE.
	 */
	public static final long NEGATIVE_INFINITE = Long.MIN_VALUE;
	public static final long POSITIVE_INFINITE = Long.MAX_VALUE;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms; countDays divides by this and rounds to the nearest
	 * whole day.
	 */
	public final static long ONEDAY_Miliseconds = (long) 1000.0 * 60 * 60 * 24; 

	// an arbitrary value that is used for 'null dates', particularly in edit boxes, dynamiclists, etc.
	public static Date NULL_DATE;
	/**
	 * This one Calendar instance is handed out by getNullCalendar, so its holders share it.
	 */
	private static Calendar NULL_DATE_CALENDAR;
	static {
		// The static block runs before any method can read NULL_DATE, so isNullDate never sees it
		// unset.
		resetNullDateAfterTimezoneChange();
	}
	/**
	 * The sentinel day is parsed at midnight in the current default time zone, so its millisecond
	 * value depends on that zone; rerunning this rebuilds NULL_DATE and its Calendar for the new
	 * zone.
	 */
	public static void resetNullDateAfterTimezoneChange() {
		NULL_DATE = DateUtil.getDateTime("1/1/1930", "MM/dd/yyyy");
		Calendar cal = Calendar.getInstance();
		cal.setTime(NULL_DATE);
		NULL_DATE_CALENDAR = cal;
	}
	public Calendar getNullCalendar() {
		// Resets the shared Calendar on every call, undoing any changes an earlier caller made to
		// it.
		NULL_DATE_CALENDAR.setTime(NULL_DATE);
		return NULL_DATE_CALENDAR;
	}
	public static boolean isNullDate(Date dt) {
		return dt == null || dt.getTime() == NULL_DATE.getTime();
	}


	public static Date getDateTime(String strDateTime, String strFormat)
	{
		SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern(strFormat);
        Date date = null;
        try{
        	// A parse failure is swallowed and returns null.
        	date = sdf.parse(strDateTime);
        }catch(Exception ex){
        	
        }
        return date; 
	}
	
	/**
	 * 
	 * @param date
	 * @param strFormat
	 * @return The formatted date string or "" for NULL_DATEs
	 */
	public static String getDateTimeString(Date date, String strFormat)
	{
		// date must be non-null. Epoch 0 is also printed as an empty string.
		if (date.getTime() == NULL_DATE.getTime() || date.getTime() == 0) { // just in case
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern(strFormat);
        return sdf.format(date);
	}

	// can be used when date.getHour related data is captured in a dateTime object
	public static Date dateWithNewTime(Date in, int hour_of_day, int min, int sec) {
		Calendar calIn = Calendar.getInstance();
		calIn.setTime(in);
		// HOUR_OF_DAY takes 0 to 23; Calendar is lenient by default, so larger values roll into
		// the next day.
		calIn.set(Calendar.HOUR_OF_DAY, hour_of_day);
		calIn.set(Calendar.MINUTE, min);
		calIn.set(Calendar.SECOND, sec);
		calIn.set(Calendar.MILLISECOND, 0);
		return calIn.getTime();
	}

	public static Date dateClampedToJustAfterMidnight(Date in) {
		return dateWithNewTime(in, 0, 0, 1);
	}

	public static Date dateClampedToJustBeforeMidnight(Date in) {
		return dateWithNewTime(in, 23, 59, 59);
	}

	public static int getAgeAtDate(Date dob, Date date){
		return getDiffYears(dob, date);
	}



	/**
	 * Counts whole years: with last on day 19 of the same month ten years after a first on day 20,
	 * the year difference 10 drops to 9 because the day has not yet come round.
	 */
	public static int getDiffYears(Date first, Date last) {
		Calendar cala = getCalendar(first);
		Calendar calb = getCalendar(last);
		int diff = calb.get(Calendar.YEAR) - cala.get(Calendar.YEAR);
		if (cala.get(Calendar.MONTH) > calb.get(Calendar.MONTH) || 
				(cala.get(Calendar.MONTH) == calb.get(Calendar.MONTH) && 
						cala.get(Calendar.DATE) > calb.get(Calendar.DATE))) {
			diff--;
		}
		return diff;
	}


	public static Calendar getCalendar(Date date) {
		// The Calendar uses Locale.US rules, while the default time zone still applies.
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		return cal;
	}

	/**
	 * Accepts hh:mm with the hour 00 to 12 and two digits for each part, so "09:30" passes and
	 * "9:30" and "13:00" fail. Null or blank counts as valid.
	 */
	public static boolean isValidTime(String s)
	{
        if ((s == null) || (s.trim().length() == 0)) return true;
        String strTimeRge = "^(0[0-9]|[1][0-2]):[0-5][0-9]$";

        boolean matches = s.matches(strTimeRge);
        return matches;
	}

	public static boolean isValidDate(String s)
	{
		boolean matches = true;
        if ((s != null) && (s.trim().length() != 0))
        {
    		// Month, day and a year from 1900 to 2099, separated by any of -, space, / or .; day
    		// 31 is accepted in every month.
    		String strDateRge = "^(0[1-9]|1[012])[- /.](0[1-9]|[12][0-9]|3[01])[- /.](19|20)\\d\\d$";
            matches = s.matches(strDateRge);
        }
        return matches;
	}

	public static String standardizeTimeField(String s)
	{
        // Inputs longer than five characters after trimming are cleared to "".
        if ((s == null) || (s.trim().length() == 0) || (s.trim().length() > 5)) s = "";
        else
        {
    		if (s.indexOf(":") == -1)
    		{
        		StringBuilder sb = new StringBuilder();
    			// With no colon, one or two characters get ":00" appended ("7" becomes "7:00"),
    			// and three or four get a colon after the first two ("1230" becomes "12:30").
    			if (s.length() < 3) s = new StringBuilder(s).append(":00").toString();
    			else
    			{
    				if (s.length() < 5)
    					s = sb.append(s).insert(2, ":").toString();  //add ":"
    			}

    		}
        }
        return s;		
	}

	//returns a portion of the given date based on the passed in type.
	public static int getDatePart(Date dt, int iType){
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		return cal.get(iType);
	}

	// offset the date by the given iType and iValue. Example: offsetDate(date, Calendar.DATE, 2); 
	// will move the given date forward two days.
	public static Date offsetDateTime(Date date, int iType, int iValue)
	{
		// Null input returns NULL_DATE instead of throwing.
		if (date == null) return NULL_DATE;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(iType, iValue);
		return cal.getTime();
	}						

	public static Date getToday() {
		return getDateWithoutTime(new Date());
	}

	public static Date getNow() {
		return new Date();
	}

	public static Date getDateWithoutTime(Date date) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Formatting and reparsing with a date-only pattern drops the clock time, giving local
			// midnight of the same day.
			return sdf.parse(sdf.format(date));
		} catch (Exception ex) {
			return NULL_DATE;
		}
	}

	public static Date getTomorrow(Date dt){
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		// Adding to the day field keeps the local clock time across a daylight-saving change,
		// unlike adding 86,400,000 ms.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}


	public static int countDays(Date start, Date end) {
		// Example: three calendar days that include a 23-hour day give 255,600,000 / 86,400,000 =
		// 2.958, which rounds to 3. If either date is null the result is 0, and an end date before
		// the start gives a negative count.
		if(!isNullDate(start) && !isNullDate(end)){
			// On a daylight-saving change a day lasts 23 or 25 hours, so the quotient is rounded
			// to the nearest whole day.
			return (int)Math.round((double)(getDateWithoutTime(end).getTime() - getDateWithoutTime(start).getTime())/ONEDAY_Miliseconds);
		}
		
		return 0;
	}
	
	public static long getToTime(Date toDate){
		long lToDate = POSITIVE_INFINITE;
		if(!DateUtil.isNullDate(toDate)){
			lToDate = toDate.getTime(); 
		}
		return lToDate;
	}

	public static Date getToDate(long lToDate) {
		// The inverse of getToTime, so getToDate(getToTime(NULL_DATE)) returns NULL_DATE.
		return lToDate == DateUtil.POSITIVE_INFINITE ? DateUtil.NULL_DATE : new Date(lToDate);
	}
	
	public static long getFromTime(Date frmDate) {
		long lFrmDate = NEGATIVE_INFINITE;
		if (!DateUtil.isNullDate(frmDate)) {
			lFrmDate = frmDate.getTime(); 
		}
		return lFrmDate;
	}
	
	public static Date getFrmDate(long lFrmDate) {
		// The inverse of getFromTime; NEGATIVE_INFINITE maps back to NULL_DATE.
		return lFrmDate == DateUtil.NEGATIVE_INFINITE ? DateUtil.NULL_DATE : new Date(lFrmDate);
	}
}
