package com.lorvotor.controls;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates are Calendars. Months are 1-based in every argument here. Date arithmetic returns a new
 * Calendar and leaves the given one unchanged.
 */
public class NativeDateUtility {
	private static final TimeZone utc = TimeZone.getTimeZone("UTC");

	public static TimeZone getZeroOffsetTimeZone() {
		return utc;
	}

	public static Calendar now() {
		return Calendar.getInstance();
	}

	public static Calendar utcNow() {
		return Calendar.getInstance(utc);
	}

	/**
	 * Midnight of the current UTC day.
	 */
	public static Calendar utcToday() {
		Calendar c = utcNow();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static long currentTimeMilliseconds() {
		return System.currentTimeMillis();
	}

	/**
	 * Milliseconds since the epoch, the start mark for getElapsedMilliseconds.
	 */
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static long getElapsedMilliseconds(long startTime) {
		return getCurrentTime() - startTime;
	}

	public static long getCurrentTimeInNativeTimeSpan() {
		return System.currentTimeMillis();
	}

	public static boolean dateIsNull(Calendar date) {
		return date == null;
	}

	public static long toUnixTimeMillis(Calendar date) {
		return date.getTimeInMillis();
	}

	public static long toUnixTimeSeconds(Calendar date) {
		return date.getTimeInMillis() / 1000L;
	}

	public static Calendar convertTimeInSecondsToDate(long seconds) {
		Calendar c = Calendar.getInstance(utc);
		c.setTimeInMillis(seconds * 1000L);
		return c;
	}

	/**
	 * Sunday is 0, Monday 1, ..., Saturday 6, in the Calendar's own time zone.
	 */
	public static int getDayOfWeek(Calendar date) {
		return date.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	public static Calendar createDateForMonth(int month, int day, int year, int hour, int minute) {
		return create(TimeZone.getDefault(), year, month, day, hour, minute, 0, 0);
	}

	public static Calendar createUtcDateForMonth(int month, int day, int year, int hour, int minute) {
		return create(utc, year, month, day, hour, minute, 0, 0);
	}

	/**
	 * kind is accepted for the callers' signature; the date is always UTC.
	 */
	public static Calendar createUTCDateForYear(int year, int month, int day, int hour, int minute, int second, double millisecond, int kind) {
		return create(utc, year, month, day, hour, minute, second, (int)millisecond);
	}

	static Calendar create(TimeZone zone, int year, int month, int day, int hour, int minute, int second, int millisecond) {
		Calendar c = Calendar.getInstance(zone);
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, millisecond);
		return c;
	}

	/**
	 * Adds in the Calendar's own time zone.
	 */
	public static Calendar addToDate(Calendar date, int years, int months, int days, int hours, int minutes) {
		return add(date, years, months, days, hours, minutes, 0);
	}

	/**
	 * Adds in UTC, so a daylight-saving change never shifts the time of day.
	 */
	public static Calendar addToUTCDate(Calendar date, int years, int months, int days, int hours, int minutes, int seconds) {
		Calendar c = Calendar.getInstance(utc);
		c.setTimeInMillis(date.getTimeInMillis());
		return add(c, years, months, days, hours, minutes, seconds);
	}

	private static Calendar add(Calendar date, int years, int months, int days, int hours, int minutes, int seconds) {
		Calendar c = (Calendar)date.clone();
		c.add(Calendar.YEAR, years);
		c.add(Calendar.MONTH, months);
		c.add(Calendar.DAY_OF_MONTH, days);
		c.add(Calendar.HOUR_OF_DAY, hours);
		c.add(Calendar.MINUTE, minutes);
		c.add(Calendar.SECOND, seconds);
		return c;
	}

	/**
	 * Formats in the Calendar's own time zone. The format is a .NET-style custom format (see
	 * convertFormatString); invariant picks Locale.US over the default locale.
	 */
	public static String getStringForDate(Calendar date, String format, boolean invariant) {
		SimpleDateFormat formatter = new SimpleDateFormat(convertFormatString(format), invariant ? Locale.US : Locale.getDefault());
		formatter.setTimeZone(date.getTimeZone());
		return formatter.format(date.getTime());
	}

	/**
	 * Parses the whole text as UTC with Locale.US; returns null when it does not match.
	 */
	public static Calendar parseString(String str, String format) {
		if (str == null)
			return null;
		SimpleDateFormat parser = new SimpleDateFormat(convertFormatString(format), Locale.US);
		parser.setTimeZone(utc);
		parser.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = parser.parse(str, pos);
		if (date == null || pos.getIndex() != str.length())
			return null;
		Calendar c = Calendar.getInstance(utc);
		c.setTime(date);
		return c;
	}

	/**
	 * Turns a .NET custom date format into a SimpleDateFormat pattern: "dddd"/"ddd" become
	 * "EEEE"/"EEE", "tt" becomes "a", "f"/"F" fractions become "S", "K" and "z".."zzz" become
	 * offsets, "g" the era; quoted text ('..' or "..") and backslash escapes stay literal, and any
	 * other letter that is no pattern letter in Java is quoted. Patterns already written for
	 * SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS") come through unchanged.
	 */
	public static String convertFormatString(String format) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		int n = format.length();
		while (i < n) {
			char c = format.charAt(i);
			int run = 1;
			while (i + run < n && format.charAt(i + run) == c)
				run++;
			if (c == '\'' || c == '"') {
				int end = format.indexOf(c, i + 1);
				if (end < 0)
					end = n;
				appendLiteral(out, format.substring(i + 1, end));
				i = end + 1;
				continue;
			}
			if (c == '\\' && i + 1 < n) {
				appendLiteral(out, format.substring(i + 1, i + 2));
				i += 2;
				continue;
			}
			if (c == '%') {
				i++;
				continue;
			}
			String rep;
			switch (c) {
			case 'd':
				rep = run >= 4 ? "EEEE" : run == 3 ? "EEE" : repeat('d', run);
				break;
			case 't':
				rep = "a";
				break;
			case 'f':
			case 'F':
				rep = repeat('S', run);
				break;
			case 'g':
				rep = "G";
				break;
			case 'K':
				rep = "XXX";
				break;
			case 'z':
				rep = run >= 3 ? "XXX" : "X";
				break;
			default:
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
					if ("GyYMLwWDdFEuaHkKhmsSzZX".indexOf(c) >= 0)
						rep = repeat(c, run);
					else {
						appendLiteral(out, repeat(c, run));
						rep = "";
					}
				} else {
					rep = repeat(c, run);
				}
				break;
			}
			out.append(rep);
			i += run;
		}
		return out.toString();
	}

	private static void appendLiteral(StringBuilder out, String text) {
		if (text.isEmpty())
			return;
		out.append('\'').append(text.replace("'", "''")).append('\'');
	}

	private static String repeat(char c, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(c);
		return sb.toString();
	}
}
