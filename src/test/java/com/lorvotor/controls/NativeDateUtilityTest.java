/*
 * Checks NativeDateUtility's calendar helpers: arithmetic in UTC with one-based months, weekdays
 * counted from Sunday as zero, translation of .NET-style format strings into Java date patterns,
 * and strict parsing. Each result is read back as text through DateUtility.getStringForUTCDate, so
 * every check compares plain strings.
 */
package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

public class NativeDateUtilityTest {
	@Test
	public void addsInUtcWithOneBasedMonthsAndLeavesTheDateAlone() {
		Calendar jan31 = NativeDateUtility.createUtcDateForMonth(1, 31, 2024, 10, 0);
		// The second argument adds one month. Adding it to the last day of January in a leap year
		// clamps to the 29th instead of rolling into March, and the next assertion shows the input
		// Calendar keeps its value.
		Calendar result = NativeDateUtility.addToUTCDate(jan31, 0, 1, 0, 0, 0, 0);
		assertEquals("2024-02-29 10:00", DateUtility.getStringForUTCDate(result, "yyyy-MM-dd HH:mm"));
		assertEquals("2024-01-31 10:00", DateUtility.getStringForUTCDate(jan31, "yyyy-MM-dd HH:mm"));
		// One day forward and a final argument of -1 (one minute back) move 10:00 on the 29th to
		// 09:59 on the first of March, so negative amounts work alongside positive ones.
		assertEquals("2024-03-01 09:59", DateUtility.getStringForUTCDate(NativeDateUtility.addToUTCDate(result, 0, 0, 1, 0, 0, -1), "yyyy-MM-dd HH:mm"));
	}

	@Test
	public void dayOfWeekCountsFromSundayAsZero() {
		// 2024-06-02 was a Sunday, 2024-06-03 a Monday.
		assertEquals(0, NativeDateUtility.getDayOfWeek(NativeDateUtility.createUtcDateForMonth(6, 2, 2024, 0, 0)));
		assertEquals(1, NativeDateUtility.getDayOfWeek(NativeDateUtility.createUtcDateForMonth(6, 3, 2024, 0, 0)));
	}

	@Test
	public void readsDotNetFormats() {
		assertEquals("EEEE, dd MMM yyyy hh:mm a", NativeDateUtility.convertFormatString("dddd, dd MMM yyyy hh:mm tt"));
		// A bare T in the source pattern is quoted as a literal and fff becomes SSS. The next line
		// shows that text already quoted passes through unchanged.
		assertEquals("yyyy-MM-dd'T'HH:mm:ss.SSS", NativeDateUtility.convertFormatString("yyyy-MM-ddTHH:mm:ss.fff"));
		assertEquals("yyyy-MM-dd'T'HH:mm:ssXXX", NativeDateUtility.convertFormatString("yyyy-MM-dd'T'HH:mm:ssXXX"));
		Calendar parsed = NativeDateUtility.parseString("05-Mar-2023", "dd-MMM-yyyy");
		assertEquals("2023-03-05", DateUtility.getStringForUTCDate(parsed, "yyyy-MM-dd"));
		// Text left over after a full match makes parseString return null rather than a partial
		// date.
		assertNull(NativeDateUtility.parseString("05-Mar-2023 x", "dd-MMM-yyyy"));
	}
}
