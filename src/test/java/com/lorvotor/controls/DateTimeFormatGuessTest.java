/*
 * Checks that the format name guessed from a sample string both classifies the column as
 * date-time, date or time and, handed to CPDateTimeFormatter, reads that same sample back to the
 * expected epoch milliseconds. Text that matches no format gets a null name.
 */
package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.providers.json.DateTimeFormatMatcher;

public class DateTimeFormatGuessTest {
	// The JSON source guesses a column's format from a sample, then reads values with a
	// CPDateTimeFormatter built from that same format name.
	private static long guessAndRead(String sample) {
		String format = DateTimeFormatMatcher.formatForDateTime(sample);
		// tryParse is expected to succeed here; a null Calendar would surface as a
		// NullPointerException rather than as an assertion failure.
		return new CPDateTimeFormatter(format).tryParse(sample).getTimeInMillis();
	}

	@Test
	public void guessedFormatsReadTheirOwnSamples() {
		assertEquals(DashboardDataType.DATE_TIME, DateTimeFormatMatcher.dashboardTypeTypeForDateTimeFormat(DateTimeFormatMatcher.formatForDateTime("2024-03-01T10:30:00Z")));
		assertEquals(DashboardDataType.DATE, DateTimeFormatMatcher.dashboardTypeTypeForDateTimeFormat(DateTimeFormatMatcher.formatForDateTime("2024-03-01")));
		assertEquals(DashboardDataType.TIME, DateTimeFormatMatcher.dashboardTypeTypeForDateTimeFormat(DateTimeFormatMatcher.formatForDateTime("10:30:00")));
		assertEquals(1709289000000L, guessAndRead("2024-03-01T10:30:00Z"));
		assertEquals(1709251200000L, guessAndRead("01-Mar-2024"));
		// 1709289015123 − 1709289000000 = 15123 ms, so the slashed month/day/year form is read as
		// 10:30:15.123 on the same day as the ISO sample.
		assertEquals(1709289015123L, guessAndRead("03/01/2024 10:30:15.123"));
		// The /Date(ms)/ form and "01-Mar-2024" land on the same value, midnight UTC of that day,
		// so the day-name pattern is read in UTC.
		assertEquals(1709251200000L, guessAndRead("/Date(1709251200000)/"));
		assertNull(DateTimeFormatMatcher.formatForDateTime("hello world, not a date"));
	}
}
