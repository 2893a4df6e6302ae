/*
 * Pins what ISO8601DateParser gives, as UTC epoch milliseconds, for dates, date-times with
 * fractions and offsets, and bare times, along with the type names it returns in FORMAT mode.
 * Impossible or malformed text gives null. It also checks that CPDateTimeFormatter accepts date
 * patterns, the Edm.DateTime name and the parser's own type names.
 */
package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

public class ISO8601DateParserTest {
	private static long millis(String text) {
		// DATE mode returns a Calendar, so the cast holds for every input these tests expect to
		// parse.
		return ((Calendar) ISO8601DateParser.tryParse(text, ISO8601ParseReturnType.DATE)).getTimeInMillis();
	}

	@Test
	public void readsDatesDateTimesAndTimes() {
		assertEquals(1709251200000L, millis("2024-03-01"));
		// 1709289000000 − 1709251200000 = 37800000 ms, which is 10.5 hours, so this is 10:30 on
		// the same day, with the missing seconds taken as zero.
		assertEquals(1709289000000L, millis("2024-03-01T10:30"));
		// Only milliseconds are kept: .123456 becomes 123 ms, hence the 15123 ms past 10:30.
		assertEquals(1709289015123L, millis("2024-03-01 10:30:15.123456"));
		// the offset is applied: 10:30+02:00 is 08:30 UTC
		assertEquals(1709281800000L, millis("2024-03-01T10:30:00+02:00"));
		assertEquals(1709281800000L, millis("2024-03-01T10:30:00+0200"));
		assertEquals(1709289000000L, millis("2024-03-01T10:30:00Z"));
		// A bare time is counted from the epoch day: 10 h 30 min 15 s = 37815000 ms.
		assertEquals(37815000L, millis("10:30:15"));

		assertEquals(ISO8601DateParser.DATE_TYPE, ISO8601DateParser.tryParse("2024-03-01", ISO8601ParseReturnType.FORMAT));
		assertEquals(ISO8601DateParser.DATE_TIME_TYPE, ISO8601DateParser.tryParse("2024-03-01T10:30:00Z", ISO8601ParseReturnType.FORMAT));
		assertEquals(ISO8601DateParser.TIME_TYPE, ISO8601DateParser.tryParse("10:30", ISO8601ParseReturnType.FORMAT));
	}

	@Test
	public void rejectsOtherTextAndImpossibleDates() {
		// 2023 is not a leap year, so February 29 is rejected rather than rolled over to March 1.
		assertNull(ISO8601DateParser.tryParse("2023-02-29", ISO8601ParseReturnType.DATE));
		assertNull(ISO8601DateParser.tryParse("2024-13-01", ISO8601ParseReturnType.DATE));
		assertNull(ISO8601DateParser.tryParse("25:00", ISO8601ParseReturnType.FORMAT));
		assertNull(ISO8601DateParser.tryParse("03/01/2024", ISO8601ParseReturnType.FORMAT));
		assertNull(ISO8601DateParser.tryParse("2024-03-01T10:30:00 garbage", ISO8601ParseReturnType.DATE));
	}

	@Test
	public void formatterReadsPatternsEdmAndIsoTypeNames() {
		CPDateTimeFormatter micro = new CPDateTimeFormatter("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
		Calendar date = micro.tryParse("2024-03-01T10:30:15.123456");
		assertEquals(1709289015123L, date.getTimeInMillis());
		// Formatting pads the kept milliseconds back to six digits, so the dropped microseconds
		// come out as 000.
		assertEquals("2024-03-01T10:30:15.123000", micro.format(date));
		assertNull(micro.tryParse("2024-03-01"));
		assertEquals(1709251200000L, new CPDateTimeFormatter("dd-MMM-yyyy").tryParse("01-Mar-2024").getTimeInMillis());
		assertEquals(1709251200000L, new CPDateTimeFormatter("Edm.DateTime").tryParse("/Date(1709251200000)/").getTimeInMillis());
		assertEquals(1709281800000L, new CPDateTimeFormatter(ISO8601DateParser.DATE_TIME_TYPE).tryParse("2024-03-01T10:30:00+02:00").getTimeInMillis());
	}
}
