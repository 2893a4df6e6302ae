/*
 * Creates, shifts and formats Calendar dates by delegating to NativeDateUtility. Formatting copies
 * only the instant into a fresh Calendar of the wanted zone, local or zero-offset, before
 * formatting it. This leaves the caller's Calendar and its own zone untouched.
 */
package com.lorvotor.controls;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Months are 1-based in every argument here.
 */
public class DateUtility {
	public static Calendar now() {
		return NativeDateUtility.now();
	}

	public static Calendar createUtcDate(int month, int day, int year) {
		return NativeDateUtility.createUtcDateForMonth(month, day, year, 0, 0);
	}

	public static Calendar addToDate(Calendar date, int years, int months, int days, int hours, int minutes) {
		return NativeDateUtility.addToDate(date, years, months, days, hours, minutes);
	}

	/**
	 * Reads the year in the Calendar's own time zone, so a UTC date near New Year can give a
	 * different year than a local one.
	 */
	public static int getYearForDate(Calendar date) {
		return date.get(Calendar.YEAR);
	}

	public static String getRFC3339FormatString() {
		return "yyyy-MM-dd'T'HH:mm:ssXXX";
	}

	/**
	 * UTC time with a "Z" offset, e.g. "2024-03-01T10:00:00Z".
	 */
	public static String convertDateToISO8601(Calendar date) {
		return getStringForUTCDate(date, getRFC3339FormatString());
	}

	/**
	 * Formats the instant in the default (local) time zone.
	 */
	public static String getStringForLocalDate(Calendar date, String format) {
		return formatIn(date, format, TimeZone.getDefault());
	}

	public static String getStringForUTCDate(Calendar date, String format) {
		return formatIn(date, format, NativeDateUtility.getZeroOffsetTimeZone());
	}

	/**
	 * A new Calendar carries just the millisecond instant, so the zone set on the passed date is
	 * ignored and that date is never modified.
	 */
	private static String formatIn(Calendar date, String format, TimeZone zone) {
		Calendar c = Calendar.getInstance(zone);
		c.setTimeInMillis(date.getTimeInMillis());
		return NativeDateUtility.getStringForDate(c, format, true);
	}
}
