/*
 * Checks the Oracle query builder's SQL text directly, with no database, and checks the error from
 * the connection test when nothing listens on the port. The first test adds a date-time field,
 * filtered to one selected instant, to the shared grouped fields. It then asserts on the SELECT
 * list, the filters, the sort and the ROWNUM cap wrapped around the inner query.
 */
package com.lorvotor.reportplus.datalayer.providers.oracle;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.datalayer.providers.GroupedRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Oracle aggregates in memory, so its query is the filtered, sorted rows, capped with ROWNUM. No
 * server can be had here.
 */
class OracleJobsTest {

	@TempDir
	Path dir;

	@Test
	void filteredQueryIsCappedWithRownumAndReadsDateTimesWithSeconds() {
		ArrayList<Field> fields = GroupedRequest.fields();
		GregorianCalendar ordered = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// clear() zeroes every calendar field, milliseconds included, so the value holds only the
		// UTC instant set next; month 0 is January.
		ordered.clear();
		ordered.set(2023, 0, 15, 10, 20, 30);
		DateTimeFilter filter = new DateTimeFilter();
		filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
		filter.getSelectedValues().add(new FilterValue("x", ordered));
		Field orderedField = new Field("Ordered", "Ordered", DashboardDataType.DATE_TIME);
		orderedField.setFilter(filter);
		fields.add(orderedField);
		OracleQueryBuilder builder = new OracleQueryBuilder("\"S\".\"T\"", fields, null, null);
		builder.setSelectedFields(fields);

		// The argument 10 becomes the ROWNUM bound of the outer SELECT.
		String sql = builder.getQuery(10);

		assertTrue(sql.startsWith("SELECT * FROM (SELECT \n\"Region\", \"OrderDate\", \"Amount\", \"Ordered\"\n FROM \"S\".\"T\" "), sql);
		// The single quote in O'Hare must come out doubled inside the SQL literal.
		assertTrue(sql.contains("\"Region\" IN ('North', 'O''Hare')"), sql);
		// The mask takes the seconds the value is written with.
		assertTrue(sql.contains("\"Ordered\" = CAST(TO_DATE('2023-01-15 10:20:30', 'YYYY-MM-DD HH24:MI:SS')"), sql);
		assertTrue(sql.contains("LOWER(\"Region\") DESC"), sql);
		assertTrue(sql.endsWith(") WHERE ROWNUM <= 10"), sql);
	}

	@Test
	void verifyConnectionBuildsTheThinUrlFromHostPortAndSid() throws Exception {
		HashMap properties = new HashMap();
		properties.put("SID", "ORCL");
		// The error map reports the port it tried, so the assertion reads the port back instead of
		// fixing a number.
		HashMap error = GroupedRequest.verifyAtClosedPort(dir, "ORACLE", properties, GroupedRequest.userPassword());

		assertTrue(((String) error.get("errorMessage")).contains("No listener at host localhost port " + error.get("port")), error.toString());
	}
}
