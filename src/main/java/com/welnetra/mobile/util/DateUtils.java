package com.welnetra.mobile.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Compares calendar days. The time zone is given as an offset in minutes east of UTC (for
 * example 120 for UTC+2, or -date.getTimezoneOffset() for the device's zone), and both times are
 * read as days in that zone.
 */
public class DateUtils {

	private static long dayNumber(long time, int timezoneMinutes) {
		return Math.floorDiv(time + timezoneMinutes * Conversions.MillisecondsPerMinute, Conversions.MillisecondsPerDay);
	}

	public static boolean isDaySameAs(long time, long other, int timezoneMinutes) {
		return dayNumber(time, timezoneMinutes) == dayNumber(other, timezoneMinutes);
	}

	public static boolean isDaySameAs(Date date, Date other, int timezoneMinutes) {
		return isDaySameAs(date.getTime(), other.getTime(), timezoneMinutes);
	}

	/**
	 * True when time falls on an earlier day than other.
	 */
	public static boolean isDayBefore(long time, long other, int timezoneMinutes) {
		return dayNumber(time, timezoneMinutes) < dayNumber(other, timezoneMinutes);
	}

	public static boolean isDayBefore(Date date, Date other, int timezoneMinutes) {
		return isDayBefore(date.getTime(), other.getTime(), timezoneMinutes);
	}

	/**
	 * True when time falls on a later day than other.
	 */
	public static boolean isDayAfter(long time, long other, int timezoneMinutes) {
		return dayNumber(time, timezoneMinutes) > dayNumber(other, timezoneMinutes);
	}

	public static boolean isDayAfter(Date date, Date other, int timezoneMinutes) {
		return isDayAfter(date.getTime(), other.getTime(), timezoneMinutes);
	}

	/**
	 * True when date falls on the day of start, the day of end, or a day between them.
	 */
	public static boolean isDayBetween(Date date, Date start, Date end, int timezoneMinutes) {
		long day = dayNumber(date.getTime(), timezoneMinutes);
		return day >= dayNumber(start.getTime(), timezoneMinutes) && day <= dayNumber(end.getTime(), timezoneMinutes);
	}

	/**
	 * True when the time falls on today in the device's own time zone.
	 */
	public static boolean isDateTodayForUser(long time) {
		Calendar today = Calendar.getInstance();
		Calendar other = Calendar.getInstance();
		other.setTimeInMillis(time);
		return today.get(Calendar.YEAR) == other.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isDateTodayForUser(Date date) {
		return isDateTodayForUser(date.getTime());
	}
}
