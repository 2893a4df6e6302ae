/*
 * Formats and parses with a pattern fixed at construction. Edm.DateTime has no java.time formatter
 * and uses the "/Date(ms)/" form both ways. The three ISO type names format through fixed patterns
 * but parse through ISO8601DateParser. Any other text is compiled as a java.time pattern. Parsed
 * results are Calendars in UTC.
 */
package com.lorvotor.controls;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats and parses dates with one pattern (java.time letters, Locale.US). Besides plain
 * patterns it takes "Edm.DateTime" (OData "/Date(ms)/" text) and the ISO 8601 type names of
 * ISO8601DateParser. Parsed text without an offset is read as UTC.
 */
public class CPDateTimeFormatter
{
	private static final String EDM_DATE_TIME = "Edm.DateTime";
	private static final Pattern EDM_PATTERN = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private final String _pattern;
	private final DateTimeFormatter _formatter;

	public CPDateTimeFormatter(String pattern)
	{
		_pattern = pattern;
		// _formatter stays null for Edm.DateTime, so format and tryParse must test for that
		// pattern before using it.
		if (isSpecial(pattern))
			_formatter = null;
		else if (ISO8601DateParser.DATE_TYPE.equals(pattern))
			_formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
		else if (ISO8601DateParser.DATE_TIME_TYPE.equals(pattern))
			_formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
		else if (ISO8601DateParser.TIME_TYPE.equals(pattern))
			_formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.US);
		else
			_formatter = DateTimeFormatter.ofPattern(pattern, Locale.US);
	}

	private static boolean isSpecial(String pattern)
	{
		return EDM_DATE_TIME.equals(pattern);
	}

	private static boolean isIso(String pattern)
	{
		return ISO8601DateParser.DATE_TYPE.equals(pattern) || ISO8601DateParser.DATE_TIME_TYPE.equals(pattern) || ISO8601DateParser.TIME_TYPE.equals(pattern);
	}

	public String getPattern()
	{
		return _pattern;
	}

	/**
	 * Formats the date as its wall time in its own time zone.
	 */
	public String format(Calendar date)
	{
		if (EDM_DATE_TIME.equals(_pattern))
			return "/Date(" + date.getTimeInMillis() + ")/";
		ZoneId zone = date.getTimeZone().toZoneId();
		// The Calendar's own time zone decides the wall time written, e.g. 12:00 UTC in a UTC+2
		// calendar prints 14:00.
		return _formatter.format(Instant.ofEpochMilli(date.getTimeInMillis()).atZone(zone));
	}

	/**
	 * The date for the whole text, or null when it does not match the pattern.
	 */
	public Calendar tryParse(String text)
	{
		if (text == null)
			return null;
		if (EDM_DATE_TIME.equals(_pattern))
		{
			Matcher m = EDM_PATTERN.matcher(text);
			// Only group 1 is read, so "/Date(1000+0100)/" gives 1000 ms and the offset is matched
			// but not applied; text that does not match gives null.
			return m.matches() ? calendar(Long.parseLong(m.group(1))) : null;
		}
		if (isIso(_pattern))
			return (Calendar)ISO8601DateParser.tryParse(text, ISO8601ParseReturnType.DATE);
		try
		{
			TemporalAccessor parsed = _formatter.parse(text);
			LocalDate date = parsed.query(TemporalQueries.localDate());
			LocalTime time = parsed.query(TemporalQueries.localTime());
			ZoneId zone = parsed.query(TemporalQueries.zone());
			// Missing fields take defaults, e.g. pattern "HH:mm" on "09:30" gives 1970-01-01 09:30
			// UTC, and a date-only pattern gives midnight.
			if (date == null)
				date = LocalDate.of(1970, 1, 1);
			if (time == null)
				time = LocalTime.MIDNIGHT;
			if (zone == null)
				zone = ZoneOffset.UTC;
			return calendar(date.atTime(time).atZone(zone).toInstant().toEpochMilli());
		}
		catch (RuntimeException ex)
		{
			return null;
		}
	}

	private static Calendar calendar(long millis)
	{
		// The instant is kept but the zone is not: the Calendar always reports UTC.
		Calendar calendar = Calendar.getInstance(UTC);
		calendar.setTimeInMillis(millis);
		return calendar;
	}
}
