/*
 * Runs the PostgreSQL provider's jobs against a live local database whose tables the class
 * rebuilds once before the tests. The inherited order jobs cover the common cases. The tests here
 * check the metadata tree of database, table, view and function, and an above-average rule on a
 * summed value.
 */
package com.lorvotor.reportplus.datalayer.providers.postgres;

import static com.lorvotor.example.Jobs.columns;
import static com.lorvotor.example.Jobs.run;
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
 * The jobs of the PostgreSQL provider through the example host, against the PostgreSQL on localhost
 * that .ci/run starts (database, user and password "rptest"). jobs.json holds the keys of every
 * request.
 */
class PostgresJobsTest extends SqlOrdersJobs {
	private static final String REQUEST = "src/test/resources/com/lorvotor/reportplus/datalayer/providers/postgres/jobs.json";

	PostgresJobsTest() {
		// Hands the inherited order jobs the request file plus two PostgreSQL-specific strings:
		// the text of a failed-password error and the quoted Amount column.
		super(REQUEST, "password authentication failed", "\"Amount\"");
	}

	@BeforeAll
	static void createTables() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/rptest", "rptest", "rptest");
				Statement statement = connection.createStatement()) {
			// The view depends on the table, so it is dropped first; PostgreSQL refuses to drop a
			// table that a view still uses.
			statement.execute("DROP VIEW IF EXISTS jobs_big_orders");
			statement.execute("DROP TABLE IF EXISTS jobs_orders");
			statement.execute("CREATE TABLE jobs_orders (\"Id\" INT, \"Region\" VARCHAR(40), \"OrderDate\" DATE, \"Amount\" DOUBLE PRECISION)");
			statement.execute("INSERT INTO jobs_orders VALUES " + ORDERS);
			statement.execute("CREATE VIEW jobs_big_orders AS SELECT \"Id\", \"Region\", \"Amount\" FROM jobs_orders WHERE \"Amount\" >= 100");
			// CREATE OR REPLACE lets the setup run again on a database that already has the
			// function.
			statement.execute("CREATE OR REPLACE FUNCTION jobs_orders_by_region(reg VARCHAR) RETURNS TABLE(\"Id\" INT, \"Region\" VARCHAR, \"Amount\" DOUBLE PRECISION)"
					+ " AS 'SELECT \"Id\", \"Region\", \"Amount\" FROM jobs_orders WHERE \"Region\" = reg' LANGUAGE SQL");
		}
	}

	@Test
	void rootIsTheDatabaseAndItsChildrenAreTablesViewsAndFunctions() throws Exception {
		assertEquals("rptest", ((HashMap) run("root", REQUEST, 0)).get("Id"));

		ArrayList<Object> items = children(REQUEST);
		// containsAll is used rather than equality, since the database may hold other objects
		// besides these three.
		assertTrue(items.containsAll(Arrays.asList("jobs_orders TYPE-TABLE", "jobs_big_orders TYPE-VIEW", "jobs_orders_by_region TYPE-FUNC")), items.toString());
	}

	@Test
	void widgetDataKeepsTheRegionsWhoseSumIsAboveTheAverage() throws Exception {
		// The query filters the sums against their average; memory must not filter the survivors again.
		HashMap request = request();
		HashMap summarization = (HashMap) spec(request).get("SummarizationSpec");
		// Dropping the column grouping leaves one sum per region for the rule to compare.
		summarization.remove("Columns");
		HashMap sum = (HashMap) ((ArrayList) summarization.get("Values")).get(0);
		sum.put("Filter", NativeJSONUtility.deserialize("{ \"_type\": \"NumberFilterType\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"AboveAverage\" }"));
		// The values list is replaced with just the filtered sum.
		summarization.put("Values", new ArrayList(Arrays.asList(sum)));

		// write stores the altered request so the job reads it instead of the original file.
		ArrayList columns = columns(run("widget-data", write(request), 0));

		// Sums 600, 300 and 175 average 358.33.
		assertEquals(Arrays.asList("South"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(600.0), ((HashMap) columns.get(1)).get("Values"));
	}
}
