/*
 * Runs the Redshift provider's connection check, metadata and widget-data jobs against a local
 * PostgreSQL. They use a table of the shared order rows that the class recreates once before the
 * tests. The connection test also rewrites the request without its port, to see which port the
 * provider falls back to.
 */
package com.lorvotor.reportplus.datalayer.providers.redshift;

import static com.lorvotor.example.Jobs.columns;
import static com.lorvotor.example.Jobs.run;
import static com.lorvotor.example.Jobs.values;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.datalayer.providers.SqlOrdersJobs;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The Redshift provider speaks the PostgreSQL protocol through the PostgreSQL driver, so its jobs
 * run through the example host against the PostgreSQL on localhost that .ci/run starts (database,
 * user and password "rptest"). jobs.json holds the keys of every request.
 */
class RedshiftJobsTest {
	private static final String REQUEST = "src/test/resources/com/lorvotor/reportplus/datalayer/providers/redshift/jobs.json";

	@TempDir
	Path dir;

	@BeforeAll
	static void createTable() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/rptest", "rptest", "rptest");
				Statement statement = connection.createStatement()) {
			// Dropping first lets the setup rerun on a database left over from an earlier run.
			statement.execute("DROP TABLE IF EXISTS redshift_orders");
			statement.execute("CREATE TABLE redshift_orders (\"Id\" INT, \"Region\" VARCHAR(40), \"OrderDate\" DATE, \"Amount\" DOUBLE PRECISION)");
			statement.execute("INSERT INTO redshift_orders VALUES " + SqlOrdersJobs.ORDERS);
		}
	}

	@Test
	void verifyConnectionTakesTheHostAndPortAndDefaultsToPort5439() throws Exception {
		run("verify-connection", REQUEST, 0);

		HashMap request = Jobs.read(REQUEST);
		((HashMap) ((HashMap) request.get("dataSource")).get("Properties")).remove("Port");
		HashMap error = (HashMap) run("verify-connection", Jobs.write(dir, request), 1);
		assertTrue(((String) error.get("errorMessage")).contains("localhost:5439"), error.toString());
	}

	@Test
	void childrenListTheTableAndSchemaItsColumns() throws Exception {
		ArrayList<Object> items = SqlOrdersJobs.children(REQUEST);
		assertTrue(items.contains("redshift_orders TYPE-TABLE"), items.toString());

		Object fields = run("schema", REQUEST, 0);
		// Column types map as INT and DOUBLE PRECISION to Number, VARCHAR to String and DATE to
		// Date.
		assertEquals(Arrays.asList("Id", "Region", "OrderDate", "Amount"), values(fields, "FieldName"));
		assertEquals(Arrays.asList("Number", "String", "Date", "Number"), values(fields, "FieldType"));
	}

	@Test
	void widgetDataAggregatesByRegionAndYearOnTheServer() throws Exception {
		ArrayList columns = columns(run("widget-data", REQUEST, 0));

		// The filter keeps North, O'Hare and South (not the row without a region); Region sorts descending.
		assertEquals(Arrays.asList("South", "O'Hare", "North", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals("2023\nSum of Amount", ((HashMap) columns.get(1)).get("Name"));
		// The Grand Total of 650 is 200 + 300 + 150.
		assertEquals(Arrays.asList(200.0, 300.0, 150.0, 650.0), ((HashMap) columns.get(1)).get("Values"));
		// These values fit an average per row: North's 150 over two rows is 75, and the total 650
		// over four rows is 162.5.
		assertEquals(Arrays.asList(200.0, 300.0, 75.0, 162.5), ((HashMap) columns.get(2)).get("Values"));
		// Column 7 spans all years: 600 + 300 + 175 = 1075.
		assertEquals(Arrays.asList(600.0, 300.0, 175.0, 1075.0), ((HashMap) columns.get(7)).get("Values"));
	}
}
