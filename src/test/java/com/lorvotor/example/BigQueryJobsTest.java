/*
 * Drives the example host's BigQuery jobs through Jobs.run against the services under stubs/, set
 * up by StandInJobs. Each test reads bigquery-jobs.json afresh, edits the map where needed and
 * passes the job name with the exit code it expects. Exit 0 returns the job's result and 1 an
 * error map. children() wraps a metadata item as the request's parent item to walk from projects
 * to datasets to tables, or from models to their columns.
 */
package com.lorvotor.example;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.controls.NativeJSONUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The BigQuery jobs through the example host against the stand-ins of stubs/ (BigQuery over
 * stubs/data/bigquery/, Google sign-in), with the host's token credentials in the request file
 * bigquery-jobs.json, which holds the keys of every request.
 */
class BigQueryJobsTest extends StandInJobs
{
	/**
	 * The path is relative, so the tests expect the project root as the working directory.
	 */
	private static final String REQUEST = "src/test/resources/com/lorvotor/example/bigquery-jobs.json";
	/**
	 * The data source's own root item; its children are the projects.
	 */
	private static final String DATA_SOURCE_ITEM = "{ \"Id\": \"bq\", \"ItemType\": \"METADATA-ITEM-TYPE-DATASOURCE\", \"IsContainer\": true }";

	private static HashMap spec(HashMap request)
	{
		// Reaches the DataSpec inside selectedWidget, which the edits below change in place.
		return (HashMap) ((HashMap) request.get("selectedWidget")).get("DataSpec");
	}

	private Object run(String call, HashMap request, int exitCode) throws Exception
	{
		// Sends the edited map as JSON text together with dir, where the calls given REQUEST pass
		// the file path instead.
		return Jobs.run(dir, call, NativeJSONUtility.serialize(request), exitCode);
	}

	/** The children of the item (JSON) in the request's data source. */
	private ArrayList children(HashMap request, String item) throws Exception
	{
		// The item is rebuilt from its JSON on each call and given the request's dataSource as
		// DataSource before it becomes dataSourceMetaDataItem.
		HashMap parent = NativeJSONUtility.deserialize(item);
		parent.put("DataSource", request.get("dataSource"));
		request.put("dataSourceMetaDataItem", parent);
		return (ArrayList) run("children", request, 0);
	}

	/** The items as "DisplayName ItemType". */
	private static ArrayList<Object> names(ArrayList items)
	{
		ArrayList<Object> names = new ArrayList<Object>();
		for (Object item : items)
			names.add(((HashMap) item).get("DisplayName") + " " + ((HashMap) item).get("ItemType"));
		return names;
	}

	@Test
	void childrenAreTheProjectsThenTheirDatasetsThenTheTablesOfADataset() throws Exception
	{
		assertEquals(asList("shop Project", "BigQuery Public Data Project", "Properati Public Data Project"), names(children(Jobs.read(REQUEST), DATA_SOURCE_ITEM)));
		assertEquals(asList("sales Datasets", "web Datasets"), names(children(Jobs.read(REQUEST), "{ \"Id\": \"shop\", \"ItemType\": \"Project\" }")));
		// Listing tables needs projectId and datasetId in the item's Properties.
		ArrayList tables = children(Jobs.read(REQUEST), "{ \"Id\": \"sales\", \"ItemType\": \"Datasets\", \"Properties\": { \"projectId\": \"shop\", \"datasetId\": \"sales\" } }");
		assertEquals(asList("customers Table", "orders Table"), names(tables));
	}

	@Test
	void theModelsHaveTheModelTypeAndTheirColumnsAsChildren() throws Exception
	{
		ArrayList models = children(Jobs.read(REQUEST), "{ \"Id\": \"models\", \"ItemType\": \"Models\" }");
		assertEquals(asList("price (shop.sales) Model"), names(models));

		// The model item returned by the previous call is passed back serialized to list its
		// columns, and GroupId tells input columns from output ones.
		ArrayList columns = children(Jobs.read(REQUEST), NativeJSONUtility.serialize(models.get(0)));
		assertEquals(asList("Region ModelColumn", "Amount ModelColumn", "Returned ModelColumn"), names(columns));
		assertEquals(asList("input", "input", "output"), Jobs.values(columns, "GroupId"));
	}

	@Test
	void schemaIsTheColumnsOfTheTableWithTheirTypes() throws Exception
	{
		Object fields = Jobs.run("schema", REQUEST, 0);

		assertEquals(asList("Id", "Region", "OrderDate", "Amount"), Jobs.values(fields, "FieldName"));
		assertEquals(asList("Number", "String", "Date", "Number"), Jobs.values(fields, "FieldType"));
	}

	@Test
	void widgetDataSumsTheFilteredRegionsByYearOnTheServer() throws Exception
	{
		// The five sums come in three pages of the stand-in; the order without a region is filtered out.
		ArrayList columns = Jobs.columns(Jobs.run("widget-data", REQUEST, 0));

		assertEquals(asList("South", "North", "East", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals("2023", ((HashMap) columns.get(1)).get("Name"));
		// The 2023 total is 200 + 150 + 300 = 650. In the next column East has no value, so its
		// cell is null and the total is 400 + 25.5 = 425.5.
		assertEquals(asList(200.0, 150.0, 300.0, 650.0), ((HashMap) columns.get(1)).get("Values"));
		assertEquals(asList(400.0, 25.5, null, 425.5), ((HashMap) columns.get(2)).get("Values"));
	}

	@Test
	void quickFilterListsTheRegionsLeftByTheOtherFilters() throws Exception
	{
		HashMap request = Jobs.read(REQUEST);
		((HashMap) ((ArrayList) spec(request).get("Fields")).get(2)).put("Filter",
			NativeJSONUtility.deserialize("{ \"_type\": \"NumberFilterType\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"AboveValue\", \"Value\": 120 }"));

		HashMap result = (HashMap) run("quick-filter", request, 0);

		assertEquals(asList("East", "South"), Jobs.values(result.get("Values"), "Value"));
	}

	@Test
	void verifyConnectionListsTheProjects() throws Exception
	{
		// A successful check returns an empty map.
		assertEquals(new HashMap(), Jobs.run("verify-connection", REQUEST, 0));
	}

	@Test
	void aQueryOnAMissingTableGivesTheServicesError() throws Exception
	{
		HashMap request = Jobs.read(REQUEST);
		((HashMap) ((HashMap) spec(request).get("DataSourceItem")).get("Properties")).put("tableId", "refunds");

		HashMap error = (HashMap) run("widget-data", request, 1);

		assertEquals("Not found: Table shop:sales.refunds was not found in location US", error.get("errorDetail"));
	}

	@Test
	void anExpiredTokenOfTheHostIsRefreshedAtTheSignInFirst() throws Exception
	{
		HashMap request = Jobs.read(REQUEST);
		HashMap token = (HashMap) ((HashMap) ((HashMap) ((HashMap) request.get("credentials")).get("bq")).get("Token")).get("token");
		// An expirationTime of 1000 is long past, so the host must refresh the token at the
		// sign-in service before listing, and the listing still succeeds.
		token.put("expirationTime", 1000);
		assertEquals("shop", ((HashMap) children(request, DATA_SOURCE_ITEM).get(0)).get("Id"));

		// The sign-in refuses a refresh without a refresh token: the host gets the authentication error.
		token.put("refresh_token", "");
		HashMap error = (HashMap) run("verify-connection", request, 1);
		assertEquals("{\"error\":\"invalid_request\",\"error_description\":\"Missing required parameter: refresh_token\"}", error.get("errorMessage"));
		assertEquals("bq", ((HashMap) error.get("additionalInfo")).get("ds-id"));
	}
}
