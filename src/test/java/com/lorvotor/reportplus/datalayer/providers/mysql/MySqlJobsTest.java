/*
 * Runs the MySQL provider's jobs end to end against a real database. A one-time static setup
 * builds a table, a view over it and a stored procedure. Each test loads the shared request, edits
 * its widget spec or global-filter keys in memory, writes it back and runs one job by name, then
 * checks the columns or values returned. The constructor hands the inherited suite its settings.
 * The request, spec, write and children helpers also come from that suite.
 */
package com.lorvotor.reportplus.datalayer.providers.mysql;

import static com.lorvotor.example.Jobs.columns;
import static com.lorvotor.example.Jobs.run;
import static com.lorvotor.example.Jobs.values;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.datalayer.providers.SqlOrdersJobs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the MySQL provider through the example host, against the MariaDB on localhost that
 * .ci/run starts (database, user and password "rptest"). jobs.json holds the keys of every request.
 */
class MySqlJobsTest extends SqlOrdersJobs {
	/**
	 * Relative path, so the tests must start from the project root; the root job below receives
	 * this path as is.
	 */
	private static final String REQUEST = "src/test/resources/com/lorvotor/reportplus/datalayer/providers/mysql/jobs.json";

	MySqlJobsTest() {
		// Passes the request file, the text MariaDB puts in a login refusal, and the numeric
		// column Amount of jobs_orders to the inherited suite.
		super(REQUEST, "Access denied", "Amount");
	}

	/**
	 * Static and run once before any test; each step drops or replaces first, because the objects
	 * outlive a run and a rerun must start from the same rows.
	 */
	@BeforeAll
	static void createTables() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/rptest", "rptest", "rptest");
				Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS jobs_orders");
			statement.execute("CREATE TABLE jobs_orders (Id INT, Region VARCHAR(40), OrderDate DATE, Amount DOUBLE)");
			statement.execute("INSERT INTO jobs_orders VALUES " + ORDERS);
			// The view keeps only orders with Amount of 100 or more, so it is not a plain copy of
			// the table.
			statement.execute("CREATE OR REPLACE VIEW jobs_big_orders AS SELECT Id, Region, Amount FROM jobs_orders WHERE Amount >= 100");
			// CREATE PROCEDURE fails if the name exists, so the old one is dropped first.
			statement.execute("DROP PROCEDURE IF EXISTS jobs_orders_by_region");
			// A one-statement body needs no BEGIN/END or delimiter change, so a single JDBC
			// execute can create it.
			statement.execute("CREATE PROCEDURE jobs_orders_by_region(IN reg VARCHAR(40)) SELECT Id, Region, Amount FROM jobs_orders WHERE Region = reg");
		}
	}

	@Test
	void rootIsTheDatabaseAndItsChildrenAreTablesViewsAndProcedures() throws Exception {
		// The root item's Id is the database name, the same rptest as in the JDBC URL.
		assertEquals("rptest", ((HashMap) run("root", REQUEST, 0)).get("Id"));

		// containsAll tolerates other objects in rptest, such as the sales table that
		// MySqlPreparedStatementTest creates.
		ArrayList<Object> items = children(REQUEST);
		assertTrue(items.containsAll(Arrays.asList("jobs_orders TYPE-TABLE", "jobs_big_orders TYPE-VIEW", "jobs_orders_by_region TYPE-PROC")), items.toString());
	}

	@Test
	void widgetDataKeepsTheTopTwoRegionsOfTheFilteredSums() throws Exception {
		// The top-items filter reads the filtered aggregate query again, so its values are bound twice.
		HashMap request = request();
		// Dropping Columns leaves Region rows alone; the Values list is then rebuilt with only the
		// first value field, now carrying a top-2 rule.
		HashMap summarization = (HashMap) spec(request).get("SummarizationSpec");
		summarization.remove("Columns");
		HashMap sum = (HashMap) ((ArrayList) summarization.get("Values")).get(0);
		sum.put("Filter", NativeJSONUtility.deserialize("{ \"_type\": \"NumberFilterType\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"TopItems\", \"Value\": 2 }"));
		summarization.put("Values", new ArrayList(Arrays.asList(sum)));

		ArrayList columns = columns(run("widget-data", write(request), 0));

		// North is cut by the rule; the two kept labels come back in descending order of their
		// sums, 600 before 300.
		assertEquals(Arrays.asList("South", "O'Hare"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(600.0, 300.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void widgetDataGivesTheLatestDateOfEachRegionAsADate() throws Exception {
		HashMap request = request();
		HashMap summarization = (HashMap) spec(request).get("SummarizationSpec");
		summarization.remove("Columns");
		// One Max over OrderDate per region row, with no column grouping.
		summarization.put("Values", new ArrayList(Arrays.asList(NativeJSONUtility.deserialize("{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"OrderDate\", \"AggregationType\": \"Max\" }"))));

		HashMap max = (HashMap) columns(run("widget-data", write(request), 0)).get(1);

		// The column stays typed Date, so its labels carry ISO timestamps at midnight UTC rather
		// than numbers.
		assertEquals("Date", max.get("Type"));
		// South, O'Hare, North and the total, as the local storage gives them.
		assertEquals(Arrays.asList("2024-03-01T00:00:00.000Z", "2023-02-05T00:00:00.000Z", "2024-03-15T00:00:00.000Z", "2024-03-15T00:00:00.000Z"), values(max.get("Labels"), "value"));
	}

	@Test
	void globalFilterValuesLeaveOutAnEmptyRegion() throws Exception {
		HashMap request = request();
		// The filter reads the widget's own data source item and lists Id and Region, selecting
		// Id.
		request.put("globalFilters", new ArrayList(Arrays.asList(NativeJSONUtility.deserialize("{ \"_type\": \"TabularGlobalFilterType\", \"Id\": \"id\", \"Title\": \"Id\","
			+ " \"SelectedFieldName\": \"Id\", \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + NativeJSONUtility.serialize(spec(request).get("DataSourceItem")) + ","
			+ " \"Fields\": [ { \"FieldName\": \"Id\", \"FieldType\": \"Number\" }, { \"FieldName\": \"Region\", \"FieldType\": \"String\" } ] } }"))));
		// globalFilterId picks the filter just added; requiredFields asks for Region next to each
		// value.
		request.put("globalFilterId", "id");
		request.put("requiredFields", new ArrayList(Arrays.asList("Region")));

		ArrayList<Object> rows = values(((HashMap) run("global-filter", write(request), 0)).get("Values"), "Values");

		// Order 7 has no region; it must not keep North from order 6.
		assertEquals("North", ((HashMap) rows.get(5)).get("Region"));
		// Indexes 5 and 6 are orders 6 and 7. A missing key, not a carried-over North, shows that
		// the empty region was skipped.
		assertFalse(((HashMap) rows.get(6)).containsKey("Region"), rows.toString());
	}
}
