/*
 * Runs the children, schema, widget-data, quick-filter and widget-field-values calls of
 * ExampleHost on a JSON file that is reached through a LOCALFILE resource. The children call is
 * run first, and the DataSourceItem it prints for a table is serialized back into each widget
 * request. Those requests therefore carry the row path and column configuration the provider
 * found. The last test drives JSONEditorModel directly on the same file, without the host.
 */
package com.lorvotor.example;

import static com.lorvotor.example.ExcelJobsTest.column;
import static com.lorvotor.example.ExcelJobsTest.each;
import static com.lorvotor.example.ExcelJobsTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONEditorModel;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONPathExpression;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONTreeFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs on a local JSON file through the example host: the children are the tables the
 * provider finds in the file, each with the configuration (path to the rows, columns) that the
 * other jobs read back. Data: src/test/resources/com/lorvotor/example/json-sales.json.
 */
class JsonJobsTest
{
	/**
	 * Both sources go into SOURCES so that the host can resolve the "__JSON" id of FILE_ITEM and
	 * the "local-files" id of its ResourceItem.
	 */
	private static final String JSON_SOURCE = "{ \"_type\": \"DataSourceType\", \"Id\": \"__JSON\", \"Provider\": \"JSON\", \"Properties\": {}, \"Settings\": {} }";
	private static final String LOCAL_SOURCE = "{ \"_type\": \"DataSourceType\", \"Id\": \"local-files\", \"Provider\": \"LOCALFILE\", \"Properties\": {}, \"Settings\": {} }";
	private static final String SOURCES = "[ " + JSON_SOURCE + ", " + LOCAL_SOURCE + " ]";

	/**
	 * The resource that the JSON item reads. Its URI is a path relative to the working directory,
	 * so the tests must run from the project root.
	 */
	private static final String RESOURCE = """
		{ "_type": "DataSourceItemType", "Id": "f", "Title": "json-sales.json", "DataSourceId": "local-files",
		  "Properties": { "URI": "local:src/test/resources/com/lorvotor/example/json-sales.json" }, "Settings": {}, "Parameters": {} }""";

	/**
	 * A JSON item that names no table, so schema has to choose one; its Title and the URI both
	 * contain "json-sales.json", which one replace in a later test swaps together.
	 */
	private static final String FILE_ITEM = "{ \"_type\": \"DataSourceItemType\", \"Id\": \"f\", \"Title\": \"json-sales.json\", \"DataSourceId\": \"__JSON\","
			+ " \"HasTabularData\": true, \"Properties\": {}, \"Settings\": {}, \"Parameters\": {}, \"ResourceItem\": " + RESOURCE + " }";

	/**
	 * JUnit creates a fresh folder for each test, and every request file is written into it.
	 */
	@TempDir
	Path dir;

	private Object call(String call, String request) throws Exception
	{
		// Every call here is expected to exit with 0.
		return Jobs.run(dir, call, request, 0);
	}

	/** The tables found in the file, as the children job prints them. */
	private ArrayList tables() throws Exception
	{
		// Asks for the children of the file item, with LOCALFILE as the data source and the JSON
		// item as the metadata item.
		return (ArrayList) call("children", "{ \"dataSource\": " + LOCAL_SOURCE + ", \"dataSourceMetaDataItem\": { \"_type\": \"DataSourceItemMetadataType\","
				+ " \"Id\": \"f\", \"DisplayName\": \"json-sales.json\", \"DataSource\": " + JSON_SOURCE + ", \"DataSourceItem\": " + FILE_ITEM + " } }");
	}

	/** The data source item of the table with the given title, printed by children and read back. */
	private String table(String title) throws Exception
	{
		// Returns the first table whose DisplayName matches, serialized again so that it can be
		// pasted into a request as raw JSON.
		for (Object table : tables())
			if (title.equals(((HashMap) table).get("DisplayName")))
				return NativeJSONUtility.serialize(((HashMap) table).get("DataSourceItem"));
		// An unknown title fails the test with that title as the message.
		throw new AssertionError(title);
	}

	private static String widget(String item, String fields, String summarization, String extra)
	{
		// summarization null leaves out SummarizationSpec; extra is a raw top-level member such as
		// "quickFilter" or "filterName", appended after selectedWidget.
		return "{ \"dataSources\": " + SOURCES + ", \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"W\","
				+ " \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + item + ", \"Fields\": [" + fields + "]"
				+ (summarization == null ? "" : ", \"SummarizationSpec\": " + summarization) + " } }" + (extra == null ? "" : ", " + extra) + " }";
	}

	private static String sumBy(String row, String value)
	{
		// One row field and one summed value field, as used by every widget-data test here.
		return "{ \"Rows\": [ { \"_type\": \"SummarizationRegularFieldType\", \"FieldName\": \"" + row + "\" } ],"
				+ " \"Values\": [ { \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"" + value + "\", \"AggregationType\": \"Sum\" } ] }";
	}

	/**
	 * The field names are paths: "/customer/city" reads into each row's customer object, and
	 * "../../../meta/source" climbs out of the rows' array to a value beside it.
	 */
	private static final String FIELDS = """
		{ "FieldName": "region", "FieldType": "String" }, { "FieldName": "product", "FieldType": "String" },
		{ "FieldName": "amount", "FieldType": "Number" }, { "FieldName": "date", "FieldType": "Date" },
		{ "FieldName": "/customer/city", "FieldType": "String" }, { "FieldName": "../../../meta/source", "FieldType": "String" }""";

	@Test
	void childrenAreTheTablesFoundInTheFile() throws Exception
	{
		ArrayList tables = tables();

		assertEquals(Arrays.asList("sales", "customer", "SUGGESTION 2", "meta", "data"), each(tables, "DisplayName"));
		HashMap sales = (HashMap) tables.get(0);
		// The Description lists the columns in the same order that schema returns them.
		assertEquals("region, product, amount, date, /customer/city, ../../../meta/source, ~, ../~, ../../~", sales.get("Description"));
		assertEquals(4, ((HashMap) sales.get("Properties")).get("rowCount"));
		// the rows are the elements of data/sales
		HashMap config = (HashMap) ((HashMap) ((HashMap) sales.get("DataSourceItem")).get("Parameters")).get("config");
		// A depth of 2 matches the two level rules, data and then sales.
		assertEquals(2, config.get("iterationDepth"));
		assertEquals("[{include=data}, {include=sales}]", config.get("iterationLevelConfig").toString());
	}

	@Test
	void schemaGuessesTheBestTableAndItsTypes() throws Exception
	{
		Object fields = call("schema", "{ \"dataSources\": " + SOURCES + ", \"dataSourceItem\": " + FILE_ITEM + " }");

		// Without a chosen table, schema returns the columns of sales, the same list as the
		// Description asserted in the first test.
		assertEquals(Arrays.asList("region", "product", "amount", "date", "/customer/city", "../../../meta/source", "~", "../~", "../../~"),
				each(fields, "FieldName"));
		assertEquals(Arrays.asList("String", "String", "Number", "Date", "String", "String", "Number", "String", "String"),
				each(fields, "FieldType"));
	}

	@Test
	void aTextColumnWithLaterNumbersStaysText() throws Exception
	{
		// "n/a" comes first and the numeric texts after it: the column holds text, not numbers
		Object fields = call("schema", "{ \"dataSources\": " + SOURCES + ", \"dataSourceItem\": " + FILE_ITEM.replace("json-sales.json", "json-codes.json") + " }");

		// qty still reads as a Number, so the String type of code comes from its first value,
		// "n/a".
		assertEquals(Arrays.asList("code", "qty", "~"), each(fields, "FieldName"));
		assertEquals(Arrays.asList("String", "Number", "Number"), each(fields, "FieldType"));
	}

	@Test
	void widgetDataSumsTheAmountsByRegion() throws Exception
	{
		Object result = call("widget-data", widget(table("sales"), FIELDS, sumBy("region", "amount"), null));

		assertEquals(Arrays.asList("East", "North", "South", "Grand Total"), column(result, 0));
		// 100 + 200 + 100 = 400.
		assertEquals(Arrays.asList(100.0, 200.0, 100.0, 400.0), column(result, 1));
	}

	@Test
	void quickFilterListsTheDistinctRegions() throws Exception
	{
		Object result = call("quick-filter", widget(table("sales"), FIELDS, null, "\"quickFilter\": { \"FieldName\": \"region\" }"));

		assertEquals(Arrays.asList("East", "North", "South"), values(result));
	}

	@Test
	void widgetFieldValuesListTheDistinctProducts() throws Exception
	{
		Object result = call("widget-field-values", widget(table("sales"), FIELDS, null, "\"filterName\": \"product\""));

		assertEquals(Arrays.asList("Ink", "Paper", "Pen"), values(result));
	}

	@Test
	void pathsReachIntoObjectsAndUpToTheParents() throws Exception
	{
		// the path of a row object and the path up to a value beside the rows' array
		Object byCity = call("widget-data", widget(table("sales"), FIELDS, sumBy("/customer/city", "amount"), null));
		// Every row has a city, so the two cities together add up to the full 400.
		assertEquals(Arrays.asList("Oslo", "Rome", "Grand Total"), column(byCity, 0));
		assertEquals(Arrays.asList(200.0, 200.0, 400.0), column(byCity, 1));
		Object bySource = call("widget-data", widget(table("sales"), FIELDS, sumBy("../../../meta/source", "amount"), null));
		// One value sits beside the array, so every row gets "shop" and there is a single label.
		assertEquals(Arrays.asList("shop", "Grand Total"), column(bySource, 0));

		// rows one level down, in each element's "customer" object (a level without a rule on the
		// way, which the printed configuration must carry as null), with the parent's values
		String fields = "{ \"FieldName\": \"city\", \"FieldType\": \"String\" }, { \"FieldName\": \"../amount\", \"FieldType\": \"Number\" }";
		// In the customer table, "city" is read from the row object itself and "../amount" goes up
		// one level to the sales element that holds it.
		Object customers = call("widget-data", widget(table("customer"), fields, sumBy("city", "../amount"), null));
		assertEquals(Arrays.asList("Oslo", "Rome", "Grand Total"), column(customers, 0));
		// These are the same sums as by /customer/city, because each customer row belongs to
		// exactly one sales element.
		assertEquals(Arrays.asList(200.0, 200.0, 400.0), column(customers, 1));
	}

	@Test
	void theEditorNamesAColumnByItsPathBelowTheRows() throws Exception
	{
		// The tree is built from the classpath copy of the file, not from the local path the jobs
		// use.
		JSONEditorModel model = new JSONEditorModel(JSONTreeFactory.jsonTree(JsonJobsTest.class.getResourceAsStream("json-sales.json"), null));
		// a value of an element of data/sales makes those elements the rows, two levels down
		assertTrue(model.addColumnWithRowExpansion(JSONPathExpression.parse("$['data']['sales'][0]['region']")));

		// The path is taken relative to the rows chosen by the previous call: the
		// $['data']['sales'][0] prefix is dropped, and the rest is joined with dots.
		assertEquals("customer.city", model.columnRelativePathString(JSONPathExpression.parse("$['data']['sales'][0]['customer']['city']")));
	}
}
