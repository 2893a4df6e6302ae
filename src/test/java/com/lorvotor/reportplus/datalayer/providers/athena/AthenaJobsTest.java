/*
 * Runs Athena jobs through the example host against the inherited local server. There, handle
 * plays Athena, logging each X-Amz-Target operation and its JSON body in arrival order and
 * answering from fixed JSON. Query ids depend on whether the SQL groups, and each
 * GetQueryExecution takes the next state a test has queued in states. Tests then compare the
 * logged calls and the job's result. The endpoint property is set after the superclass's
 * BeforeEach has started the server, because JUnit runs superclass BeforeEach methods first, so
 * port() is known by then.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.datalayer.providers.LocalServerJobs;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Athena jobs through ExampleHost against a small Athena on localhost (JSON 1.1 protocol: one
 * POST, the operation in X-Amz-Target), which the AWS endpoint setting (aws.endpointUrl) points
 * the client at.
 */
class AthenaJobsTest extends LocalServerJobs
{
	/**
	 * operations and bodies grow in step, so the same index gives an operation and its request
	 * body.
	 */
	private final List<String> operations = new ArrayList<String>();
	private final List<HashMap> bodies = new ArrayList<HashMap>();
	/**
	 * Each entry is a Status JSON object. A poll beyond the queued entries makes remove(0) throw
	 * IndexOutOfBoundsException inside the handler.
	 */
	private final List<String> states = new ArrayList<String>();

	@BeforeEach
	void start() throws IOException
	{
		System.setProperty("aws.endpointUrl", "http://localhost:" + port());
	}

	@AfterEach
	void stop()
	{
		// Clearing the property keeps the endpoint from leaking into other tests in the same JVM.
		System.clearProperty("aws.endpointUrl");
	}

	/**
	 * A page of results; the first page starts with the header row, a page before another ends
	 * with NextToken.
	 */
	private static String resultSet(boolean firstPage, String nextToken, String columns, String... rows)
	{
		// NextToken is written only when another page follows. A first page with one row gives
		// Rows [header row, that row].
		StringBuilder json = new StringBuilder((nextToken != null ? "{\"NextToken\":\"" + nextToken + "\"," : "{")
			+ "\"ResultSet\":{\"ResultSetMetadata\":{\"ColumnInfo\":[" + columns + "]},\"Rows\":[" + (firstPage ? "{\"Data\":[{\"VarCharValue\":\"header\"}]}" : ""));
		for (String row : rows)
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"Data\":[").append(row).append("]}");
		return json.append("]}}").toString();
	}

	protected void handle(HttpExchange exchange) throws IOException
	{
		String operation = exchange.getRequestHeaders().getFirst("X-Amz-Target");
		HashMap body = NativeJSONUtility.deserialize(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		operations.add(operation);
		bodies.add(body);
		String answer;
		// The "logs" database answers with a table that has no TableType; every other database
		// gets a table and a view.
		if (operation.equals("AmazonAthena.ListTableMetadata") && body.get("DatabaseName").equals("logs"))
			answer = "{\"TableMetadataList\":[{\"Name\":\"events\"}]}";
		else if (operation.equals("AmazonAthena.ListTableMetadata"))
			answer = "{\"TableMetadataList\":[{\"Name\":\"orders\",\"TableType\":\"EXTERNAL_TABLE\"},{\"Name\":\"v_orders\",\"TableType\":\"VIRTUAL_VIEW\"}]}";
		else if (operation.equals("AmazonAthena.StartQueryExecution"))
			answer = "{\"QueryExecutionId\":\"" + (((String) body.get("QueryString")).contains("GROUP BY") ? "q-agg" : "q-tot") + "\"}";
		else if (operation.equals("AmazonAthena.GetQueryExecution"))
			answer = "{\"QueryExecution\":{\"QueryExecutionId\":\"" + body.get("QueryExecutionId") + "\",\"Status\":" + states.remove(0) + "}}";
		else if (operation.equals("AmazonAthena.GetQueryResults") && body.get("QueryExecutionId").equals("q-agg"))
		{
			String columns = "{\"Name\":\"product\",\"Label\":\"product\",\"Type\":\"varchar\"},{\"Name\":\"_rp_aggvalue_1\",\"Label\":\"_rp_aggvalue_1\",\"Type\":\"double\"}";
			// With no NextToken the first page returns Bread 3.5 and the token page-2, and the
			// request carrying the token returns O'Brien 2.
			answer = body.get("NextToken") == null ? resultSet(true, "page-2", columns, "{\"VarCharValue\":\"Bread\"},{\"VarCharValue\":\"3.5\"}")
				: resultSet(false, null, columns, "{\"VarCharValue\":\"O'Brien\"},{\"VarCharValue\":\"2\"}");
		}
		else if (operation.equals("AmazonAthena.GetQueryResults"))
			answer = resultSet(true, null, "{\"Name\":\"_col0\",\"Label\":\"_col0\",\"Type\":\"double\"}", "{\"VarCharValue\":\"5.5\"}");
		else
			answer = "{}";
		// The reply is labelled with the JSON 1.1 content type.
		exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
		Jobs.answer(exchange, 200, answer);
	}

	private Object run(String call, String template, int expectedExitCode) throws Exception
	{
		// Loads the named template from this class's resources and runs it from the temp
		// directory.
		return Jobs.run(dir, call, Jobs.resource(getClass(), template), expectedExitCode);
	}

	@Test
	void widgetDataRunsTheQueriesOnTheItemsDatabaseWaitsForThemAndReadsEveryPage() throws Exception
	{
		// The grouped query is polled twice (RUNNING, then SUCCEEDED) and the totals query once,
		// which uses all three queued states.
		states.addAll(Arrays.asList("{\"State\":\"RUNNING\"}", "{\"State\":\"SUCCEEDED\"}", "{\"State\":\"SUCCEEDED\"}"));
		HashMap result = (HashMap) run("widget-data", "widget-data.json", 0);

		assertEquals(Arrays.asList("AmazonAthena.StartQueryExecution", "AmazonAthena.GetQueryExecution", "AmazonAthena.GetQueryExecution", "AmazonAthena.GetQueryResults",
			"AmazonAthena.GetQueryResults", "AmazonAthena.StartQueryExecution", "AmazonAthena.GetQueryExecution", "AmazonAthena.GetQueryResults"), operations);
		// The fifth request is the second GetQueryResults, which carries the token from the first
		// page.
		assertEquals("page-2", bodies.get(4).get("NextToken"));
		String sql = (String) bodies.get(0).get("QueryString");
		assertTrue(sql.contains(" FROM \"shop\".\"orders\" "), sql);
		// O'Brien's apostrophe is doubled in the SQL literal.
		assertTrue(sql.contains("WHERE \"product\" IN ('Bread', 'O''Brien')"), sql);
		assertEquals("{Catalog=AwsDataCatalog, Database=shop}", String.valueOf(bodies.get(0).get("QueryExecutionContext")));
		assertEquals("{OutputLocation=s3://results/}", String.valueOf(bodies.get(0).get("ResultConfiguration")));
		ArrayList columns = Jobs.columns(result);
		assertEquals(Arrays.asList("Bread", "O'Brien", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		// 3.5 and 2 come from the two pages of q-agg, and the Grand Total 5.5 is the single value
		// of q-tot.
		assertEquals(Arrays.asList(3.5, 2.0, 5.5), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	@Timeout(30)
	void aFailedOrCancelledQueryIsReportedWithItsReason() throws Exception
	{
		// A single FAILED state ends polling on the first check, and its StateChangeReason becomes
		// errorMessage with exit code 1.
		states.add("{\"State\":\"FAILED\",\"StateChangeReason\":\"TABLE_NOT_FOUND: line 3:7: Table 'awsdatacatalog.shop.orders' does not exist\"}");
		HashMap failed = (HashMap) run("widget-data", "widget-data.json", 1);
		// Athena cancels a query over the workgroup's data usage limit
		states.add("{\"State\":\"CANCELLED\",\"StateChangeReason\":\"Query cancelled: it exceeded the data usage limit of the workgroup\"}");
		HashMap cancelled = (HashMap) run("widget-data", "widget-data.json", 1);

		assertEquals("TABLE_NOT_FOUND: line 3:7: Table 'awsdatacatalog.shop.orders' does not exist", failed.get("errorMessage"));
		assertEquals("Query cancelled: it exceeded the data usage limit of the workgroup", cancelled.get("errorMessage"));
	}

	@Test
	@Timeout(30)
	void anUnreachableServerIsReportedAsTheConnectionError() throws Exception
	{
		// Stopping the server before the run leaves nothing listening on the endpoint port.
		server.stop(0);
		HashMap result = (HashMap) run("widget-data", "widget-data.json", 1);

		assertTrue(String.valueOf(result.get("errorMessage")).contains("Failed to connect"), String.valueOf(result));
	}

	@Test
	void childrenOfTheDataSourceAreTheTablesAndViewsOfItsDatabase() throws Exception
	{
		List<String> seen = new ArrayList<String>();
		for (Object item : (ArrayList) run("children", "children.json", 0))
			seen.add(((HashMap) item).get("DisplayName") + " " + ((HashMap) item).get("ItemType") + " " + ((HashMap) ((HashMap) ((HashMap) item).get("DataSourceItem")).get("Properties")));

		assertEquals(Arrays.asList("orders TYPE-TABLE {Table=orders, Schema=shop}", "v_orders TYPE-VIEW {Table=v_orders, Schema=shop}"), seen);
		// Listing the children takes one ListTableMetadata call for the database named in
		// children.json.
		assertEquals("{CatalogName=AwsDataCatalog, DatabaseName=shop, MaxResults=50}", String.valueOf(bodies.get(0)));
	}

	@Test
	@Timeout(30)
	void aTableWhoseMetadataHasNoTypeIsListedAsATable() throws Exception
	{
		// Replacing "shop" with "logs" in the template sends the request to the handler's logs
		// branch, whose table has no TableType.
		HashMap item = (HashMap) ((ArrayList) Jobs.run(dir, "children", Jobs.resource(getClass(), "children.json").replace("shop", "logs"), 0)).get(0);

		assertEquals("events TYPE-TABLE", item.get("DisplayName") + " " + item.get("ItemType"));
	}
}
