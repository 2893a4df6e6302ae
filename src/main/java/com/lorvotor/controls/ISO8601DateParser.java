package com.lorvotor.controls;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses ISO 8601 text: a date ("2024-03-01"), a date and time ("2024-03-01T10:30",
 * "2024-03-01 10:30:15.123456+02:00") or a time ("10:30:15Z"). The result is a UTC calendar; an
 * offset in the text is applied, text without one is read as UTC. Time-only values fall on
 * 1970-01-01.
 */
public class ISO8601DateParser
{
	public static final String DATE_TIME_TYPE = "ISO8601DateTime";
	public static final String DATE_TYPE = "ISO8601Date";
	public static final String TIME_TYPE = "ISO8601Time";

	private static final String DATE = "(\\d{4})-(\\d{2})-(\\d{2})";
	private static final String TIME = "(\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?";
	private static final String ZONE = "(Z|z|[+-]\\d{2}(?::?\\d{2})?)?";

	private static final Pattern DATE_PATTERN = Pattern.compile(DATE);
	private static final Pattern DATE_TIME_PATTERN = Pattern.compile(DATE + "[T ]" + TIME + ZONE);
	private static final Pattern TIME_PATTERN = Pattern.compile(TIME + ZONE);

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * DATE returns the Calendar, FORMAT one of the *_TYPE names; null when the text is not ISO
	 * 8601 or names a date that does not exist.
	 */
	public static Object tryParse(String text, ISO8601ParseReturnType returnType)
	{
		if (text == null)
			return null;
		try
		{
			Matcher m;
			if ((m = DATE_PATTERN.matcher(text)).matches())
			{
				LocalDate date = date(m, 1);
				return returnType == ISO8601ParseReturnType.FORMAT ? DATE_TYPE : toCalendar(date.atStartOfDay(), 0);
			}
			if ((m = DATE_TIME_PATTERN.matcher(text)).matches())
			{
				LocalDateTime dateTime = LocalDateTime.of(date(m, 1), time(m, 4));
				int offset = offsetSeconds(m.group(8));
				return returnType == ISO8601ParseReturnType.FORMAT ? DATE_TIME_TYPE : toCalendar(dateTime, offset);
			}
			if ((m = TIME_PATTERN.matcher(text)).matches())
			{
				LocalDateTime dateTime = LocalDateTime.of(LocalDate.of(1970, 1, 1), time(m, 1));
				int offset = offsetSeconds(m.group(5));
				return returnType == ISO8601ParseReturnType.FORMAT ? TIME_TYPE : toCalendar(dateTime, offset);
			}
		}
		catch (DateTimeException ex)
		{
			// a field out of range, e.g. month 13 or February 30
		}
		return null;
	}

	private static LocalDate date(Matcher m, int group)
	{
		return LocalDate.of(Integer.parseInt(m.group(group)), Integer.parseInt(m.group(group + 1)), Integer.parseInt(m.group(group + 2)));
	}

	private static LocalTime time(Matcher m, int group)
	{
		int second = m.group(group + 2) != null ? Integer.parseInt(m.group(group + 2)) : 0;
		int nanos = 0;
		String fraction = m.group(group + 3);
		if (fraction != null)
			nanos = Integer.parseInt((fraction + "00000000").substring(0, 9));
		return LocalTime.of(Integer.parseInt(m.group(group)), Integer.parseInt(m.group(group + 1)), second, nanos);
	}

	private static int offsetSeconds(String zone)
	{
		if (zone == null || zone.equalsIgnoreCase("Z"))
			return 0;
		String digits = zone.substring(1).replace(":", "");
		int hours = Integer.parseInt(digits.substring(0, 2));
		int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2, 4)) : 0;
		return ZoneOffset.ofHoursMinutes(zone.charAt(0) == '-' ? -hours : hours, zone.charAt(0) == '-' ? -minutes : minutes).getTotalSeconds();
	}

	private static Calendar toCalendar(LocalDateTime dateTime, int offsetSeconds)
	{
		Calendar calendar = Calendar.getInstance(UTC);
		calendar.setTimeInMillis(dateTime.toInstant(ZoneOffset.ofTotalSeconds(offsetSeconds)).toEpochMilli());
		return calendar;
	}
}
