package com.lorvotor.reportplus.datalayer.providers.postgres;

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
 * The jobs of the PostgreSQL provider through the example host, against the PostgreSQL on localhost
 * that .ci/run starts (database, user and password "rptest"). jobs.json holds the keys of every
 * request.
 */
class PostgresJobsTest {
	private static final String REQUEST = "src/test/resources/com/lorvotor/reportplus/datalayer/providers/postgres/jobs.json";

	@TempDir
	Path dir;

	@BeforeAll
	static void createTables() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/rptest", "rptest", "rptest");
				Statement statement = connection.createStatement()) {
			statement.execute("DROP VIEW IF EXISTS jobs_big_orders");
			statement.execute("DROP TABLE IF EXISTS jobs_orders");
			statement.execute("CREATE TABLE jobs_orders (\"Id\" INT, \"Region\" VARCHAR(40), \"OrderDate\" DATE, \"Amount\" DOUBLE PRECISION)");
			statement.execute("INSERT INTO jobs_orders VALUES (1, 'North', '2023-01-15', 100), (2, 'North', '2023-02-10', 50), (3, 'South', '2023-01-20', 200),"
					+ " (4, 'O''Hare', '2023-02-05', 300), (5, 'South', '2024-03-01', 400), (6, 'North', '2024-03-15', 25), (7, NULL, '2024-04-01', 10)");
			statement.execute("CREATE VIEW jobs_big_orders AS SELECT \"Id\", \"Region\", \"Amount\" FROM jobs_orders WHERE \"Amount\" >= 100");
			statement.execute("CREATE OR REPLACE FUNCTION jobs_orders_by_region(reg VARCHAR) RETURNS TABLE(\"Id\" INT, \"Region\" VARCHAR, \"Amount\" DOUBLE PRECISION)"
					+ " AS 'SELECT \"Id\", \"Region\", \"Amount\" FROM jobs_orders WHERE \"Region\" = reg' LANGUAGE SQL");
		}
	}

	private static Object call(String call, String requestFile, int expectedExitCode) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int exitCode = ExampleHost.run(call, requestFile, new PrintStream(out, true, "UTF-8"));
		assertEquals(expectedExitCode, exitCode, out.toString("UTF-8"));
		return NativeJSONUtility.parse(out.toString("UTF-8"));
	}

	private static HashMap request() throws Exception {
		return NativeJSONUtility.deserialize(new String(Files.readAllBytes(Paths.get(REQUEST)), StandardCharsets.UTF_8));
	}

	private String write(HashMap request) throws Exception {
		Path file = Files.createTempFile(dir, "request", ".json");
		Files.write(file, NativeJSONUtility.serialize(request).getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	private static HashMap spec(HashMap request) {
		return (HashMap) ((HashMap) request.get("selectedWidget")).get("DataSpec");
	}

	private static ArrayList columns(Object result) {
		return (ArrayList) ((HashMap) ((HashMap) result).get("Table")).get("DataColumns");
	}

	private static ArrayList<Object> values(Object items, String key) {
		ArrayList<Object> values = new ArrayList<Object>();
		for (Object item : (ArrayList) items)
			values.add(((HashMap) item).get(key));
		return values;
	}

	@Test
	void verifyConnectionTakesTheAccountAndReportsAWrongPassword() throws Exception {
		call("verify-connection", REQUEST, 0);

		HashMap request = request();
		request.put("accountPassword", "wrong");
		HashMap error = (HashMap) call("verify-connection", write(request), 1);
		assertTrue(((String) error.get("errorMessage")).contains("password authentication failed"), error.toString());
	}

	@Test
	void rootIsTheDatabaseAndItsChildrenAreTablesViewsAndFunctions() throws Exception {
		assertEquals("rptest", ((HashMap) call("root", REQUEST, 0)).get("Id"));

		ArrayList children = (ArrayList) call("children", REQUEST, 0);
		ArrayList<Object> items = new ArrayList<Object>();
		for (Object child : children)
			items.add(((HashMap) child).get("DisplayName") + " " + ((HashMap) child).get("ItemType"));
		assertTrue(items.containsAll(Arrays.asList("jobs_orders TYPE-TABLE", "jobs_big_orders TYPE-VIEW", "jobs_orders_by_region TYPE-FUNC")), items.toString());
	}

	@Test
	void schemaListsTheColumnsWithTheirTypes() throws Exception {
		Object fields = call("schema", REQUEST, 0);

		assertEquals(Arrays.asList("Id", "Region", "OrderDate", "Amount"), values(fields, "FieldName"));
		assertEquals(Arrays.asList("Number", "String", "Date", "Number"), values(fields, "FieldType"));
	}

	@Test
	void widgetDataAggregatesByRegionAndYearOnTheServer() throws Exception {
		ArrayList columns = columns(call("widget-data", REQUEST, 0));

		// The filter keeps North, O'Hare and South (not the row without a region); Region sorts descending.
		assertEquals(Arrays.asList("South", "O'Hare", "North", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals("2023\nSum of Amount", ((HashMap) columns.get(1)).get("Name"));
		assertEquals(Arrays.asList(200.0, 300.0, 150.0, 650.0), ((HashMap) columns.get(1)).get("Values"));
		assertEquals(Arrays.asList(200.0, 300.0, 75.0, 162.5), ((HashMap) columns.get(2)).get("Values"));
		assertEquals(Arrays.asList(1.0, 1.0, 2.0, 4.0), ((HashMap) columns.get(3)).get("Values"));
		// Row totals over both years.
		assertEquals(Arrays.asList(600.0, 300.0, 175.0, 1075.0), ((HashMap) columns.get(7)).get("Values"));
	}

	@Test
	void widgetDataKeepsTheRegionsWhoseSumIsAboveTheAverage() throws Exception {
		// The query filters the sums against their average; memory must not filter the survivors again.
		HashMap request = request();
		HashMap summarization = (HashMap) spec(request).get("SummarizationSpec");
		summarization.remove("Columns");
		HashMap sum = (HashMap) ((ArrayList) summarization.get("Values")).get(0);
		sum.put("Filter", NativeJSONUtility.deserialize("{ \"_type\": \"NumberFilterType\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"AboveAverage\" }"));
		summarization.put("Values", new ArrayList(Arrays.asList(sum)));

		ArrayList columns = columns(call("widget-data", write(request), 0));

		// Sums 600, 300 and 175 average 358.33.
		assertEquals(Arrays.asList("South"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(600.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void quickFilterListsTheRegionsLeftByTheOtherFilters() throws Exception {
		HashMap request = request();
		HashMap amount = (HashMap) ((ArrayList) spec(request).get("Fields")).get(2);
		amount.put("Filter", NativeJSONUtility.deserialize("{ \"_type\": \"NumberFilterType\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"AboveValue\", \"Value\": 120 }"));

		HashMap result = (HashMap) call("quick-filter", write(request), 0);

		assertEquals(Arrays.asList("O'Hare", "South"), values(result.get("Values"), "Value"));
	}

	@Test
	void widgetDataReadsACustomQuery() throws Exception {
		HashMap request = request();
		HashMap item = (HashMap) spec(request).get("DataSourceItem");
		((HashMap) item.get("Parameters")).put("RPCustomQuery", "SELECT * FROM jobs_orders WHERE \"Amount\" > 40");

		ArrayList columns = columns(call("widget-data", write(request), 0));

		// North's 25 of 2024 is left out by the query.
		assertEquals(Arrays.asList(400.0, null, null, 400.0), ((HashMap) columns.get(4)).get("Values"));
		assertEquals(Arrays.asList(600.0, 300.0, 150.0, 1050.0), ((HashMap) columns.get(7)).get("Values"));
	}
}
