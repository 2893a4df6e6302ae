/*
 * Checks how the V3 and V4 OData serializers turn values of each dashboard type into filter
 * literals. A null value gives null with no report. A value of the wrong type gives null and is
 * reported through the error callback. Errors collect in a list that each test checks at its end.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

class ODataValueSerializerTest {

	private static Calendar utc(int y, int m, int d, int h, int mi, int s) {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// clear() drops the current time's milliseconds, so only the given fields are set; m is
		// 1-based and shifted for Calendar's 0-based months.
		c.clear();
		c.set(y, m - 1, d, h, mi, s);
		return c;
	}

	private final ArrayList<ReportPlusError> errors = new ArrayList<>();

	private String literal(ODataValueSerializer serializer, Object value, DashboardDataType type) {
		return serializer.serializeValue(value, type, errors::add);
	}

	@Test
	void literalsOfEachTypeInVersion3() {
		ODataValueSerializer v3 = new ODataValueSerializerV3();
		assertEquals("'O''Brien'", literal(v3, "O'Brien", DashboardDataType.STRING1));
		assertEquals("12.5", literal(v3, 12.5, DashboardDataType.NUMBER));
		// The string " 7.0 " is trimmed and parsed, giving 7 with no decimal part.
		assertEquals("7", literal(v3, " 7.0 ", DashboardDataType.NUMBER));
		assertEquals("true", literal(v3, true, DashboardDataType.BOOLEAN1));
		assertEquals("datetime'2024-01-31T00:00:00'", literal(v3, utc(2024, 1, 31, 0, 0, 0), DashboardDataType.DATE));
		assertEquals("datetime'2024-01-31T10:20:30'", literal(v3, utc(2024, 1, 31, 10, 20, 30), DashboardDataType.DATE_TIME));
		// V3 writes a time as a duration, so 13:00:05 becomes PT13H0M5S with the zero minutes
		// kept.
		assertEquals("time'PT13H0M5S'", literal(v3, utc(1970, 1, 1, 13, 0, 5), DashboardDataType.TIME));
		assertTrue(errors.isEmpty());
	}

	@Test
	void literalsOfEachTypeInVersion4() {
		ODataValueSerializer v4 = new ODataValueSerializerV4();
		assertEquals("'a''b'", literal(v4, "a'b", DashboardDataType.STRING1));
		// A small number is written in plain decimals, not exponent form.
		assertEquals("0.0000001", literal(v4, 1e-7, DashboardDataType.NUMBER));
		assertEquals("false", literal(v4, false, DashboardDataType.BOOLEAN1));
		// In V4 a date has no time part, a date-time ends in Z, and a time has no date or zone.
		assertEquals("2024-01-31", literal(v4, utc(2024, 1, 31, 0, 0, 0), DashboardDataType.DATE));
		assertEquals("2024-01-31T10:20:30Z", literal(v4, utc(2024, 1, 31, 10, 20, 30), DashboardDataType.DATE_TIME));
		assertEquals("13:00:05", literal(v4, utc(1970, 1, 1, 13, 0, 5), DashboardDataType.TIME));
		assertTrue(errors.isEmpty());
	}

	@Test
	void nullIsLeftOutAndAValueOfTheWrongTypeIsReported() {
		ODataValueSerializer v4 = new ODataValueSerializerV4();
		assertNull(literal(v4, null, DashboardDataType.STRING1));
		assertTrue(errors.isEmpty());
		// A non-numeric string and a text date each give null and one error, making two after the
		// silent null.
		assertNull(literal(v4, "abc", DashboardDataType.NUMBER));
		assertNull(literal(v4, "2024-01-31", DashboardDataType.DATE));
		assertEquals(2, errors.size());
	}
}
