/*
 * Pins the behaviour of the NativeDataLayerUtility helpers. It covers null wrapping, number and
 * boolean conversion, calendar fields, truncation, zones and formatting, date-format matching,
 * stable sort mappings, and JSON text handling, including dates tagged inside object arrays. utc
 * builds every calendar used here, so inputs are fixed instants independent of the machine's zone.
 */
package com.lorvotor.reportplus.datalayer;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvotor.reportplus.datalayer.api.TimeValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

public class NativeDataLayerUtilityTest {

	/**
	 * Takes a month from 1 to 12 and subtracts one for Calendar's zero-based months; clear also
	 * zeroes the milliseconds.
	 */
	private static Calendar utc(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c;
	}

	@Test
	public void wrappedNullGoesThroughAStack() {
		// The expression evaluator keeps its values in an ArrayDeque, which refuses a plain null.
		ArrayDeque stack = new ArrayDeque();
		// A wrapped null is a non-null marker, so it can be pushed where a plain null is refused.
		stack.push(NativeDataLayerUtility.wrapNull(null));
		assertTrue(NativeDataLayerUtility.isNull(stack.peek()));
		assertNull(NativeDataLayerUtility.unwrapNull(stack.pop()));
		assertEquals("a", NativeDataLayerUtility.unwrapNull(NativeDataLayerUtility.wrapNull("a")));
		assertTrue(NativeDataLayerUtility.isEmptyValue(NativeDataLayerUtility.wrapNull(null)));
		// A wrapped null converts to a null string, not to text for the marker.
		assertNull(NativeDataLayerUtility.cellValueToString(NativeDataLayerUtility.wrapNull(null)));
	}

	@Test
	public void numberConversions() {
		assertEquals(3.5, NativeDataLayerUtility.toDouble("3.5"));
		assertEquals(1.0, NativeDataLayerUtility.toDouble(Boolean.TRUE));
		assertTrue(Double.isNaN(NativeDataLayerUtility.toDouble(null)));
		assertTrue(Double.isNaN(NativeDataLayerUtility.toDouble("abc")));
		// The decimal part is dropped, so "7.9" becomes 7; null returns the given default.
		assertEquals(7, NativeDataLayerUtility.toInt("7.9", -1));
		assertEquals(-1, NativeDataLayerUtility.toInt(null, -1));
		assertEquals(5000000000L, NativeDataLayerUtility.toLong(5000000000L, 0L));
		assertTrue(NativeDataLayerUtility.toBoolean("TRUE"));
		// Any nonzero number counts as true, not only 1.
		assertTrue(NativeDataLayerUtility.toBoolean(2));
		assertFalse(NativeDataLayerUtility.toBoolean("false"));
		assertFalse(NativeDataLayerUtility.toBoolean(null));
		assertTrue(Double.isNaN(NativeDataLayerUtility.unwrapDouble(null)));
		// Rounds at the maximum of two decimals: 2.345 becomes "2.35".
		assertEquals("2.35", NativeDataLayerUtility.formatDecimal(2.345, 0, 2));
		// Prints only the digits needed, up to four, with no grouping: "1234.5".
		assertEquals("1234.5", NativeDataLayerUtility.formatDecimal(1234.5, 0, 4));
		assertEquals("3", NativeDataLayerUtility.formatDecimal(3, 0, 2));
		// A whole double prints without a decimal part.
		assertEquals("3", NativeDataLayerUtility.cellValueToString(3.0));
	}

	@Test
	public void truncatedDateKeepsTheTimeOfDay() {
		Calendar c = utc(2024, 3, 5, 10, 20, 30);
		// Truncation changes c in place. The result equals the calendar that dateTimeFromTime
		// builds for 10:20:30, so only the time of day remains.
		NativeDataLayerUtility.truncateDate(c);
		assertEquals(NativeDataLayerUtility.dateTimeFromTime(new TimeValue(10, 20, 30, 0)).getTimeInMillis(), c.getTimeInMillis());
		TimeValue t = NativeDataLayerUtility.timeFromDateTime(c);
		assertEquals(10, t.hour);
		assertEquals(30, t.second);

		Calendar withMillis = utc(2024, 3, 5, 10, 20, 30);
		withMillis.set(Calendar.MILLISECOND, 750);
		// truncateMilliseconds returns a copy with zero milliseconds and leaves its argument
		// unchanged.
		assertEquals(0, NativeDataLayerUtility.truncateMilliseconds(withMillis).get(Calendar.MILLISECOND));
		assertEquals(750, withMillis.get(Calendar.MILLISECOND));
	}

	@Test
	public void datePartsAndComparison() {
		// These two instants straddle a year boundary; getMonth returns the 1-based 12.
		Calendar a = utc(2024, 12, 31, 23, 59, 0);
		Calendar b = utc(2025, 1, 1, 0, 0, 0);
		assertEquals(12, NativeDataLayerUtility.getMonth(a));
		assertEquals(31, NativeDataLayerUtility.getDay(a));
		assertEquals(23, NativeDataLayerUtility.getHour(a));
		assertTrue(NativeDataLayerUtility.compareDates(a, b) < 0);
		assertTrue(NativeDataLayerUtility.compareDates(b, a) > 0);
		// Equal instants compare as 0.
		assertEquals(0, NativeDataLayerUtility.compareDates(a, utc(2024, 12, 31, 23, 59, 0)));
		// As DateHelpers: a null date ranks above any date.
		assertTrue(NativeDataLayerUtility.compareDates(null, a) > 0);

		// 2024-07-01 12:00 UTC is 08:00 in New York (summer time).
		Calendar local = NativeDataLayerUtility.applyTimeZone(utc(2024, 7, 1, 12, 0, 0), "America/New_York");
		assertEquals(8, NativeDataLayerUtility.getHour(local));
		// Formatting uses the zone applied above and a 24-hour clock.
		assertEquals("2024-07-01 08:00:00", NativeDataLayerUtility.formatDateTime(local));
	}

	@Test
	public void matchesDateFormatNeedsTheWholeTextAndValidFields() {
		// Single-letter M and d accept one-digit values.
		assertTrue(NativeDataLayerUtility.matchesDateFormat("1/2/2020", "M/d/yyyy"));
		// tt matches the AM/PM marker after a 12-hour hh.
		assertTrue(NativeDataLayerUtility.matchesDateFormat("03/05/2024 10:20:30 PM", "MM/dd/yyyy hh:mm:ss tt"));
		// Month 13 fails even though the text's shape matches.
		assertFalse(NativeDataLayerUtility.matchesDateFormat("13/02/2020", "MM/dd/yyyy"));
		// Text left over after the pattern makes the match fail.
		assertFalse(NativeDataLayerUtility.matchesDateFormat("2020-01-02 10:00", "yyyy-MM-dd"));
	}

	@Test
	public void sortMappingIsStableWithNullsLowest() {
		// In ascending order, NaN (index 1) comes first, then the two 10s in index order (2, 4),
		// then 20 (3) and 30 (0). In descending order, NaN still comes last.
		double[] values = {30, Double.NaN, 10, 20, 10};
		assertArrayEquals(new int[] {1, 2, 4, 3, 0}, NativeDataLayerUtility.getDoubleArraySortMapping(values, true, 5));
		assertArrayEquals(new int[] {0, 3, 2, 4, 1}, NativeDataLayerUtility.getDoubleArraySortMapping(values, false, 5));
		// Only the first count rows take part.
		assertArrayEquals(new int[] {1, 2, 0}, NativeDataLayerUtility.getDoubleArraySortMapping(values, true, 3));

		Object[] labels = {"b", null, "B", "a"};
		int[] mapping = NativeDataLayerUtility.getStringArraySortMapping(labels, true, 4);
		// Null sorts first, then "a", then "B" ahead of "b".
		assertArrayEquals(new int[] {1, 3, 2, 0}, mapping);
		// The labels are rearranged in place by the mapping.
		NativeDataLayerUtility.sortObjectArrayWithMapping(labels, mapping, 4);
		assertArrayEquals(new Object[] {null, "a", "B", "b"}, labels);

		Object[] dates = {utc(2024, 1, 2, 0, 0, 0), NativeDataLayerUtility.wrapNull(null), utc(2023, 1, 1, 0, 0, 0)};
		// Descending dates put the newer one first and the wrapped null last.
		assertArrayEquals(new int[] {0, 2, 1}, NativeDataLayerUtility.getDateArraySortMapping(dates, false, 3));

		// Top values: NaN stays out of the front either way.
		assertArrayEquals(new double[] {30, 20, 10, 10, Double.NaN}, NativeDataLayerUtility.sortDoubleArray(values, false, 5));
	}

	@Test
	public void jsonRoundTrip() {
		// A whole number reads back as the Integer 1 and a decimal as the Double 2.5.
		HashMap json = NativeDataLayerUtility.deserializeFromJson("{\"b\": [1, 2.5, null, \"x\\\"y\"], \"a\": {\"c\": true}}", null);
		ArrayList list = NativeDataLayerUtility.getJsonList(json, "b");
		assertEquals(1, list.get(0));
		assertEquals(2.5, list.get(1));
		assertNull(list.get(2));
		assertEquals("x\"y", list.get(3));
		assertEquals(Boolean.TRUE, NativeDataLayerUtility.getJsonObject(json.get("a")).get("c"));

		String text = NativeDataLayerUtility.serializeToJson(json, null);
		// The text form parses back to an equal map.
		assertEquals(json, NativeDataLayerUtility.deserializeFromJson(text, null));
		// Canonical form sorts the keys and drops whitespace, so "a" comes before "b".
		assertEquals("{\"a\":{\"c\":true},\"b\":[1,2.5,null,\"x\\\"y\"]}", NativeDataLayerUtility.toCanonicalJson(text));

		final ReportPlusError[] error = new ReportPlusError[1];
		// Malformed text returns null and passes an error to the handler instead of throwing.
		assertNull(NativeDataLayerUtility.deserializeFromJson("{\"a\": ", e -> error[0] = e));
		assertNotNull(error[0]);
	}

	@Test
	public void datesSurviveTheTaggedJsonForm() {
		Calendar date = utc(2024, 3, 5, 10, 20, 30);
		date.set(Calendar.MILLISECOND, 125);
		// Written as ISO text with milliseconds and Z for UTC.
		assertEquals("2024-03-05T10:20:30.125Z", NativeDataLayerUtility.serializeXmlDateTime(date));

		Object[] labels = {date, NativeDataLayerUtility.wrapNull(null), "x"};
		HashMap json = new HashMap();
		// Passing true tags dates so that they read back as Calendar objects; a wrapped null reads
		// back as a plain null.
		json.put("Labels", NativeDataLayerUtility.objectArrayToJson(labels, true));
		HashMap read = NativeDataLayerUtility.deserializeFromJson(NativeDataLayerUtility.serializeToJson(json, null), null);
		Object[] back = NativeDataLayerUtility.getJsonObjectArray(read, "Labels", true);
		assertEquals(date.getTimeInMillis(), ((Calendar)back[0]).getTimeInMillis());
		assertNull(back[1]);
		assertEquals("x", back[2]);

		// A +02:00 offset is converted to the UTC instant two hours earlier.
		assertEquals(utc(2024, 3, 5, 8, 20, 30).getTimeInMillis(),
				NativeDataLayerUtility.deserializeXmlDateTime("2024-03-05T10:20:30+02:00").getTimeInMillis());
		// Text that is not a date gives null.
		assertNull(NativeDataLayerUtility.deserializeXmlDateTime("not a date"));
	}
}
