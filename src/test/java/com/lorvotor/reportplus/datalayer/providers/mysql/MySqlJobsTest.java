package com.lorvotor.reportplus.datalayer.providers.mysql;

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
 * The jobs of the MySQL provider through the example host, against the MariaDB on localhost that
 * .ci/run starts (database, user and password "rptest"). jobs.json holds the keys of every request.
 */
class MySqlJobsTest {
	private static final String REQUEST = "src/test/resources/com/lorvotor/reportplus/datalayer/providers/mysql/jobs.json";

	@TempDir
	Path dir;

	@BeforeAll
	static void createTables() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/rptest", "rptest", "rptest");
				Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS jobs_orders");
			statement.execute("CREATE TABLE jobs_orders (Id INT, Region VARCHAR(40), OrderDate DATE, Amount DOUBLE)");
			statement.execute("INSERT INTO jobs_orders VALUES (1, 'North', '2023-01-15', 100), (2, 'North', '2023-02-10', 50), (3, 'South', '2023-01-20', 200),"
					+ " (4, 'O''Hare', '2023-02-05', 300), (5, 'South', '2024-03-01', 400), (6, 'North', '2024-03-15', 25), (7, NULL, '2024-04-01', 10)");
			statement.execute("CREATE OR REPLACE VIEW jobs_big_orders AS SELECT Id, Region, Amount FROM jobs_orders WHERE Amount >= 100");
			statement.execute("DROP PROCEDURE IF EXISTS jobs_orders_by_region");
			statement.execute("CREATE PROCEDURE jobs_orders_by_region(IN reg VARCHAR(40)) SELECT Id, Region, Amount FROM jobs_orders WHERE Region = reg");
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
		assertTrue(((String) error.get("errorMessage")).contains("Access denied"), error.toString());
	}

	@Test
	void rootIsTheDatabaseAndItsChildrenAreTablesViewsAndProcedures() throws Exception {
		assertEquals("rptest", ((HashMap) call("root", REQUEST, 0)).get("Id"));

		ArrayList children = (ArrayList) call("children", REQUEST, 0);
		ArrayList<Object> items = new ArrayList<Object>();
		for (Object child : children)
			items.add(((HashMap) child).get("DisplayName") + " " + ((HashMap) child).get("ItemType"));
		assertTrue(items.containsAll(Arrays.asList("jobs_orders TYPE-TABLE", "jobs_big_orders TYPE-VIEW", "jobs_orders_by_region TYPE-PROC")), items.toString());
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
	void widgetDataKeepsTheTopTwoRegionsOfTheFilteredSums() throws Exception {
		// The top-items filter reads the filtered aggregate query again, so its values are bound twice.
		HashMap request = request();
		HashMap summarization = (HashMap) spec(request).get("SummarizationSpec");
		summarization.remove("Columns");
		HashMap sum = (HashMap) ((ArrayList) summarization.get("Values")).get(0);
		sum.put("Filter", NativeJSONUtility.deserialize("{ \"_type\": \"NumberFilterType\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"TopItems\", \"Value\": 2 }"));
		summarization.put("Values", new ArrayList(Arrays.asList(sum)));

		ArrayList columns = columns(call("widget-data", write(request), 0));

		assertEquals(Arrays.asList("South", "O'Hare"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(600.0, 300.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void widgetDataGivesTheLatestDateOfEachRegionAsADate() throws Exception {
		HashMap request = request();
		HashMap summarization = (HashMap) spec(request).get("SummarizationSpec");
		summarization.remove("Columns");
		summarization.put("Values", new ArrayList(Arrays.asList(NativeJSONUtility.deserialize("{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"OrderDate\", \"AggregationType\": \"Max\" }"))));

		HashMap max = (HashMap) columns(call("widget-data", write(request), 0)).get(1);

		assertEquals("Date", max.get("Type"));
		// South, O'Hare, North and the total, as the local storage gives them.
		assertEquals(Arrays.asList("2024-03-01T00:00:00.000Z", "2023-02-05T00:00:00.000Z", "2024-03-15T00:00:00.000Z", "2024-03-15T00:00:00.000Z"), values(max.get("Labels"), "value"));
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
		((HashMap) item.get("Parameters")).put("RPCustomQuery", "SELECT * FROM jobs_orders WHERE Amount > 40");

		ArrayList columns = columns(call("widget-data", write(request), 0));

		// North's 25 of 2024 is left out by the query.
		assertEquals(Arrays.asList(400.0, null, null, 400.0), ((HashMap) columns.get(4)).get("Values"));
		assertEquals(Arrays.asList(600.0, 300.0, 150.0, 1050.0), ((HashMap) columns.get(7)).get("Values"));
	}
}
