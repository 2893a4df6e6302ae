package com.lorvotor.reportplus.datalayer.providers.redshift;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.ExampleHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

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
			statement.execute("DROP TABLE IF EXISTS redshift_orders");
			statement.execute("CREATE TABLE redshift_orders (\"Id\" INT, \"Region\" VARCHAR(40), \"OrderDate\" DATE, \"Amount\" DOUBLE PRECISION)");
			statement.execute("INSERT INTO redshift_orders VALUES (1, 'North', '2023-01-15', 100), (2, 'North', '2023-02-10', 50), (3, 'South', '2023-01-20', 200),"
					+ " (4, 'O''Hare', '2023-02-05', 300), (5, 'South', '2024-03-01', 400), (6, 'North', '2024-03-15', 25), (7, NULL, '2024-04-01', 10)");
		}
	}

	private static Object call(String call, String requestFile, int expectedExitCode) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int exitCode = ExampleHost.run(call, requestFile, new PrintStream(out, true, "UTF-8"));
		assertEquals(expectedExitCode, exitCode, out.toString("UTF-8"));
		return NativeJSONUtility.parse(out.toString("UTF-8"));
	}

	private static ArrayList<Object> values(Object items, String key) {
		ArrayList<Object> values = new ArrayList<Object>();
		for (Object item : (ArrayList) items)
			values.add(((HashMap) item).get(key));
		return values;
	}

	@Test
	void verifyConnectionTakesTheHostAndPortAndDefaultsToPort5439() throws Exception {
		call("verify-connection", REQUEST, 0);

		HashMap request = NativeJSONUtility.deserialize(new String(Files.readAllBytes(Paths.get(REQUEST)), StandardCharsets.UTF_8));
		((HashMap) ((HashMap) request.get("dataSource")).get("Properties")).remove("Port");
		Path file = Files.createTempFile(dir, "request", ".json");
		Files.write(file, NativeJSONUtility.serialize(request).getBytes(StandardCharsets.UTF_8));
		HashMap error = (HashMap) call("verify-connection", file.toString(), 1);
		assertTrue(((String) error.get("errorMessage")).contains("localhost:5439"), error.toString());
	}

	@Test
	void childrenListTheTableAndSchemaItsColumns() throws Exception {
		ArrayList<Object> items = new ArrayList<Object>();
		for (Object child : (ArrayList) call("children", REQUEST, 0))
			items.add(((HashMap) child).get("DisplayName") + " " + ((HashMap) child).get("ItemType"));
		assertTrue(items.contains("redshift_orders TYPE-TABLE"), items.toString());

		Object fields = call("schema", REQUEST, 0);
		assertEquals(Arrays.asList("Id", "Region", "OrderDate", "Amount"), values(fields, "FieldName"));
		assertEquals(Arrays.asList("Number", "String", "Date", "Number"), values(fields, "FieldType"));
	}

	@Test
	void widgetDataAggregatesByRegionAndYearOnTheServer() throws Exception {
		ArrayList columns = (ArrayList) ((HashMap) ((HashMap) call("widget-data", REQUEST, 0)).get("Table")).get("DataColumns");

		// The filter keeps North, O'Hare and South (not the row without a region); Region sorts descending.
		assertEquals(Arrays.asList("South", "O'Hare", "North", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals("2023\nSum of Amount", ((HashMap) columns.get(1)).get("Name"));
		assertEquals(Arrays.asList(200.0, 300.0, 150.0, 650.0), ((HashMap) columns.get(1)).get("Values"));
		assertEquals(Arrays.asList(200.0, 300.0, 75.0, 162.5), ((HashMap) columns.get(2)).get("Values"));
		assertEquals(Arrays.asList(600.0, 300.0, 175.0, 1075.0), ((HashMap) columns.get(7)).get("Values"));
	}
}
