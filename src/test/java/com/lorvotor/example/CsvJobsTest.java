/*
 * Drives the example host's jobs end to end: each test builds a JSON request as a string, passes
 * it with a job name to Jobs.run through call, and picks apart the returned maps and lists. The
 * string helpers compose one widget request around the shared SOURCES, ITEM and FIELDS texts,
 * while table, column, formatted and names read results back by key and index. Several tests point
 * the request at a CSV they write into the temporary directory by replacing the orders file's path
 * in the text, so the shared constants must keep their exact spelling. The only instance state is
 * that directory, which JUnit injects before each test runs.
 */
package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs on a local CSV file through the example host, and the pivot rules they rest on
 * (aggregations, totals, date grouping, filters, sorting, calculated fields).
 * Data: src/test/resources/com/lorvotor/example/csv-orders.csv and csv-types.csv.
 */
class CsvJobsTest
{
	/**
	 * A path relative to the working directory; it is substituted into ITEM's URI and also
	 * searched for by tests that swap in their own files, so both uses must stay the same text.
	 */
	private static final String FOLDER = "src/test/resources/com/lorvotor/example";

	/**
	 * Both sources are listed because ITEM names "csv" as its own DataSourceId and "local-files"
	 * as the DataSourceId of its ResourceItem; leaving either out would leave one of those ids
	 * with no match in dataSources.
	 */
	private static final String SOURCES = """
		[ { "_type": "DataSourceType", "Id": "csv", "Provider": "CSVLOCALFILEPROVIDER", "Properties": {}, "Settings": {} },
		  { "_type": "DataSourceType", "Id": "local-files", "Provider": "LOCALFILE", "Properties": {}, "Settings": {} } ]""";

	/**
	 * The replace swaps the placeholder for FOLDER, giving the URI
	 * "local:src/test/resources/com/lorvotor/example/csv-orders.csv"; the placeholder occurs only
	 * in that URI, while the titles keep "csv-orders.csv", which typedTable later replaces along
	 * with the URI.
	 */
	private static final String ITEM = """
		{ "_type": "DataSourceItemType", "Id": "orders", "Title": "csv-orders.csv", "DataSourceId": "csv", "HasTabularData": true,
		  "Properties": {}, "Settings": {}, "Parameters": {},
		  "ResourceItem": { "_type": "DataSourceItemType", "Id": "orders-file", "Title": "csv-orders.csv", "DataSourceId": "local-files",
		    "Properties": { "URI": "local:FOLDER/csv-orders.csv" }, "Settings": {}, "Parameters": {} } }""".replace("FOLDER", FOLDER);

	/**
	 * The five entries follow the CSV's column order. Tests alter this text by exact substring
	 * replacement (withFilter, the fiscal-year Settings, Sorting on Region), so changing its
	 * spacing or key order makes those replacements silently stop matching.
	 */
	private static final String FIELDS = """
		{ "FieldName": "Date", "FieldType": "Date" }, { "FieldName": "Region", "FieldType": "String" },
		{ "FieldName": "Product", "FieldType": "String" }, { "FieldName": "Amount", "FieldType": "Number" },
		{ "FieldName": "Qty", "FieldType": "Number" }""";

	/**
	 * JUnit gives each test a fresh directory; it is handed to every job and receives the CSV
	 * files some tests generate.
	 */
	@TempDir
	Path dir;

	/**
	 * The result is untyped; each caller casts it to HashMap or ArrayList according to the job it
	 * asked for.
	 */
	private Object call(String call, String request) throws Exception
	{
		return Jobs.run(dir, call, request, 0);
	}

	/**
	 * A null summarization leaves the SummarizationSpec key out entirely. The three closing braces
	 * end DataSpec, selectedWidget and the request, in that order, and every widget carries a
	 * quick filter on Product.
	 */
	private static String widget(String fields, String summarization)
	{
		return "{ \"dataSources\": " + SOURCES + ", \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"W\","
			+ " \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + ITEM + ", \"Fields\": [" + fields + "],"
			+ " \"QuickFilters\": [ { \"FieldName\": \"Product\" } ]"
			+ (summarization == null ? "" : ", \"SummarizationSpec\": " + summarization) + " } } }";
	}

	/** The widget request with more top-level entries, e.g. "quickFilterName": "Product". */
	private static String widgetWith(String fields, String entries)
	{
		// Built without a summarization, so the text ends in the request's own closing brace.
		String request = widget(fields, null);
		// Dropping only the last character reopens the outer object, so the entries land beside
		// dataSources and selectedWidget: "... } } }" becomes "... } } , "maxRows": 50 }". The
		// text must therefore end in "}" with nothing after it, as widget produces.
		return request.substring(0, request.length() - 1) + ", " + entries + " }";
	}

	private static String withFilter(String fields, String fieldName, String filter)
	{
		// Inserts the Filter as the first key of the matching field object. The match needs the
		// exact form { "FieldName": "X", and if it is absent, for an unknown field or different
		// spacing, fields come back unchanged and the request carries no filter.
		return fields.replace("{ \"FieldName\": \"" + fieldName + "\",", "{ \"Filter\": " + filter + ", \"FieldName\": \"" + fieldName + "\",");
	}

	private static String rule(String type, String rule, Object value)
	{
		// String values are wrapped in quotes without escaping, so they must not contain a quote
		// or backslash; numbers are concatenated as they are, so 2 stays 2 and 25 stays 25.
		return "{ \"_type\": \"" + type + "\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"" + rule + "\", \"Value\": "
			+ (value instanceof String ? "\"" + value + "\"" : value) + " }";
	}

	private static String row(String fieldName)
	{
		// A plain grouping by the field's distinct values, used for both Rows and Columns.
		return "{ \"_type\": \"SummarizationRegularFieldType\", \"FieldName\": \"" + fieldName + "\" }";
	}

	private static String dateRow(String fieldName, String aggregation)
	{
		// Groups a date field by period; these tests use Year, Quarter and Month.
		return "{ \"_type\": \"SummarizationDateFieldType\", \"FieldName\": \"" + fieldName + "\", \"DateAggregationType\": \"" + aggregation + "\" }";
	}

	private static String value(String fieldName, String aggregation)
	{
		// A measure whose AggregationType names the aggregation, from Sum through CountDistinct,
		// StDev and Variance in these tests.
		return "{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"" + fieldName + "\", \"AggregationType\": \"" + aggregation + "\" }";
	}

	private static String pivot(String rows, String values)
	{
		// rows and values are comma-joined fragments; an empty rows string gives a single
		// ungrouped total, as in aFileListedInALocalFolderLoadsAsCsv.
		return "{ \"Rows\": [" + rows + "], \"Values\": [" + values + "] }";
	}

	private HashMap table(String fields, String summarization) throws Exception
	{
		// Runs widget-data on the orders file and keeps only the Table entry of the result.
		return (HashMap) ((HashMap) call("widget-data", widget(fields, summarization))).get("Table");
	}

	private static ArrayList columns(HashMap table)
	{
		// The columns come in the order the assertions index them: the label column at 0, then the
		// data columns.
		return (ArrayList) table.get("DataColumns");
	}

	/** Labels or values of the data column at index. */
	private static List column(HashMap table, int index)
	{
		// Whichever list the column carries is returned, Values taking precedence over Labels; a
		// column with neither key gives null.
		HashMap column = (HashMap) columns(table).get(index);
		return (List) (column.containsKey("Values") ? column.get("Values") : column.get("Labels"));
	}

	private static List<Object> formatted(HashMap table, int index)
	{
		// Reads display text rather than raw values, which is what date groups, date measures and
		// times are checked against.
		List<Object> texts = new ArrayList<>();
		for (Object cell : (ArrayList) ((HashMap) columns(table).get(index)).get("Cells"))
			texts.add(((HashMap) cell).get("FormattedValue"));
		return texts;
	}

	private static List<Object> names(Object values, String key)
	{
		// Collects one key from each map in order; a map lacking the key contributes null.
		List<Object> names = new ArrayList<>();
		for (Object item : (ArrayList) values)
			names.add(((HashMap) item).get(key));
		return names;
	}

	// --- one test a job ---

	@Test
	void quickFilterListsTheProducts() throws Exception
	{
		// Each distinct product appears once, and the expected list is alphabetical.
		HashMap result = (HashMap) call("quick-filter", widgetWith(FIELDS, "\"quickFilterName\": \"Product\""));

		assertEquals(Arrays.asList("Apples", "Pears", "Plums"), names(result.get("Values"), "Name"));
	}

	@Test
	void globalFilterListsTheRegionsMatchingTheSearch() throws Exception
	{
		// The global filter carries its own DataSpec with the same item and fields, independent of
		// any widget.
		String filter = "{ \"_type\": \"TabularGlobalFilterType\", \"Id\": \"region\", \"Title\": \"Region\", \"SelectedFieldName\": \"Region\","
			+ " \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + ITEM + ", \"Fields\": [" + FIELDS + "] } }";
		// "th" occurs in North and South but not in East, so only those two labels come back.
		HashMap result = (HashMap) call("global-filter", "{ \"dataSources\": " + SOURCES + ", \"globalFilters\": [" + filter + "],"
			+ " \"globalFilterId\": \"region\", \"searchTerm\": \"th\" }");

		assertEquals(Arrays.asList("North", "South"), names(result.get("Values"), "Label"));
	}

	@Test
	void widgetFieldValuesTakeTheSearchTerm() throws Exception
	{
		// Of Apples, Pears and Plums only Pears contains "ea".
		HashMap result = (HashMap) call("widget-field-values", widgetWith(FIELDS, "\"filterName\": \"Product\", \"searchTerm\": \"ea\""));

		assertEquals(Arrays.asList("Pears"), names(result.get("Values"), "Name"));
	}

	@Test
	void schemaInfersTheColumnTypes() throws Exception
	{
		// schema needs only the sources and the item, no widget; FieldType is what the host
		// inferred from the file, in column order.
		ArrayList fields = (ArrayList) call("schema", "{ \"dataSources\": " + SOURCES + ", \"dataSourceItem\": " + ITEM + " }");

		assertEquals(Arrays.asList("Date", "Region", "Product", "Amount", "Qty"), names(fields, "FieldName"));
		assertEquals(Arrays.asList("Date", "String", "String", "Number", "Number"), names(fields, "FieldType"));
	}

	@Test
	void dataStatsCountRowsAndColumns() throws Exception
	{
		// data-stats takes the source on its own beside the list, which here sits under the key
		// DataSources.
		String csv = "{ \"_type\": \"DataSourceType\", \"Id\": \"csv\", \"Provider\": \"CSVLOCALFILEPROVIDER\", \"Properties\": {}, \"Settings\": {} }";
		HashMap stats = (HashMap) call("data-stats", "{ \"DataSources\": " + SOURCES + ", \"dataSource\": " + csv + ", \"dataSourceItem\": " + ITEM + " }");

		// Six data rows, the amounts 120, 80, 30, 55, 20 and 45, so the header line is not
		// counted; five columns as in FIELDS.
		assertEquals(6.0, ((Number) stats.get("RowCount")).doubleValue());
		assertEquals(5.0, ((Number) stats.get("ColumnCount")).doubleValue());
	}

	@Test
	void createWidgetStartsWithEveryFieldHidden() throws Exception
	{
		// create-widget builds a widget from the item alone, and every field found in the file is
		// expected with IsHidden true.
		HashMap widget = (HashMap) call("create-widget", "{ \"dataSources\": " + SOURCES + ", \"dataSourceItem\": " + ITEM + " }");
		ArrayList fields = (ArrayList) ((HashMap) widget.get("DataSpec")).get("Fields");

		assertEquals(Arrays.asList("Date", "Region", "Product", "Amount", "Qty"), names(fields, "FieldName"));
		assertEquals(Arrays.asList(true, true, true, true, true), names(fields, "IsHidden"));
	}

	@Test
	void rootOfTheLocalFilesIsAContainer() throws Exception
	{
		// Only the local-files source is given; its root comes back as a data-source item that can
		// be opened as a container.
		HashMap root = (HashMap) call("root", "{ \"dataSource\": { \"_type\": \"DataSourceType\", \"Id\": \"local-files\", \"Provider\": \"LOCALFILE\","
			+ " \"Properties\": {}, \"Settings\": {} } }");

		assertEquals("METADATA-ITEM-TYPE-DATASOURCE", root.get("ItemType"));
		assertEquals(true, root.get("IsContainer"));
	}

	@Test
	void aFileListedInALocalFolderLoadsAsCsv() throws Exception
	{
		// Unlike the other tests, the item here is not ITEM but whatever the children job returns
		// for the folder.
		String localFiles = "{ \"_type\": \"DataSourceType\", \"Id\": \"local-files\", \"Provider\": \"LOCALFILE\", \"Properties\": {}, \"Settings\": {} }";
		// The folder is addressed by "local:/" followed by FOLDER.
		ArrayList children = (ArrayList) call("children", "{ \"dataSource\": " + localFiles + ", \"dataSourceMetaDataItem\": { \"_type\": \"MetadataItemType\","
			+ " \"Id\": \"local:/" + FOLDER + "\", \"ItemType\": \"METADATA-ITEM-TYPE-FOLDER\", \"IsContainer\": true, \"DataSource\": " + localFiles + " } }");
		// If no child has that DisplayName, file stays null and the serialize call below throws a
		// NullPointerException; with several matches the last one wins.
		HashMap file = null;
		for (Object child : children)
			if ("csv-orders.csv".equals(((HashMap) child).get("DisplayName")))
				file = (HashMap) child;

		// The listed item must load from the folder it was listed in
		String item = NativeJSONUtility.serialize(file.get("DataSourceItem"));
		// The request lists local-files together with the data source the listing attached to the
		// file, in place of SOURCES.
		String request = "{ \"dataSources\": [" + localFiles + ", " + NativeJSONUtility.serialize(file.get("DataSource")) + "],"
			+ " \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + item + ","
			+ " \"Fields\": [" + FIELDS + "], \"SummarizationSpec\": " + pivot("", value("Amount", "Sum")) + " } } }";
		HashMap table = (HashMap) ((HashMap) call("widget-data", request)).get("Table");

		// With no rows the pivot gives one cell: 120 + 80 + 30 + 55 + 20 + 45 = 350.
		assertEquals(Arrays.asList(350.0), column(table, 0));
	}

	// --- the rules those jobs rest on ---

	@Test
	void everyAggregationPerGroupAndForTheGrandTotal() throws Exception
	{
		// East has Qty 5 and an empty Qty; count rows and count non-empty share the name "Count of Qty"
		HashMap table = table(FIELDS, pivot(row("Region"), String.join(",", value("Qty", "Sum"), value("Qty", "Avg"), value("Qty", "Min"),
			value("Qty", "Max"), value("Qty", "CountRows"), value("Qty", "CountNonEmpty"), value("Qty", "CountDistinct"))));

		// Index 3 of each value column is the Grand Total row, after the three regions.
		assertEquals(Arrays.asList("East", "North", "South", "Grand Total"), column(table, 0));
		List<Object> east = new ArrayList<>();
		List<Object> total = new ArrayList<>();
		// Columns 1 to 7 are the seven measures in the order given to String.join; index 0 of each
		// is East.
		for (int c = 1; c <= 7; c++)
		{
			east.add(column(table, c).get(0));
			total.add(column(table, c).get(3));
		}
		// East's one non-empty Qty is 5, so sum, average, min and max are all 5, while CountRows
		// is 2 and CountNonEmpty 1.
		assertEquals(Arrays.asList(5.0, 5.0, 5.0, 5.0, 2.0, 1.0, 1.0), east);
		// Over all rows: sum 15, average 15 / 5 non-empty = 3, min 1, max 5, six rows, five
		// non-empty and five distinct values.
		assertEquals(Arrays.asList(15.0, 3.0, 1.0, 5.0, 6.0, 5.0, 5.0), total);
		// Amounts 120, 80, 30, 55, 20, 45: sample deviation and variance
		table = table(FIELDS, pivot(row("Region"), String.join(",", value("Amount", "StDev"), value("Amount", "Variance"))));
		// Mean 350 / 6 ≈ 58.33; the squared deviations add up to about 6733.33, dividing by n − 1
		// = 5 gives the variance 1346.67, and its square root is 36.697.
		assertEquals(36.69696, (Double) column(table, 1).get(3), 1e-5);
		assertEquals(1346.66667, (Double) column(table, 2).get(3), 1e-5);
	}

	@Test
	void columnsGetATotalColumnAndTotalsCanBeHidden() throws Exception
	{
		// Products become columns: index 1 Apples, 2 Pears, 3 Plums and 4 the total column.
		String columns = "\"Columns\": [" + row("Product") + "], ";
		HashMap table = table(FIELDS, "{ " + columns + "\"Rows\": [" + row("Region") + "], \"Values\": [" + value("Amount", "Sum") + "] }");

		// Apples: East 45 + North 120 + South 80 = 245 in the Grand Total row.
		assertEquals(Arrays.asList(45.0, 120.0, 80.0, 245.0), column(table, 1));
		// South sold no Pears, so its cell is null rather than 0.
		assertEquals(Arrays.asList(55.0, 30.0, null, 85.0), column(table, 2));
		// Row totals: East 45 + 55 = 100, North 120 + 30 = 150, South 80 + 20 = 100.
		assertEquals(Arrays.asList(100.0, 150.0, 100.0, 350.0), column(table, 4));
		assertEquals(true, ((HashMap) columns(table).get(4)).get("IsTotalColumn"));

		// With both flags the label column and the three product columns make four, and the rows
		// lose Grand Total.
		table = table(FIELDS, "{ \"HideGrandTotalRow\": true, \"HideGrandTotalCol\": true, " + columns
			+ "\"Rows\": [" + row("Region") + "], \"Values\": [" + value("Amount", "Sum") + "] }");

		assertEquals(4, columns(table).size());
		assertEquals(Arrays.asList("East", "North", "South"), column(table, 0));
	}

	@Test
	void datesGroupByYearQuarterMonthAndFiscalYear() throws Exception
	{
		// The 2023 rows add up to 285 and the 2024 rows to 20 + 45 = 65.
		HashMap table = table(FIELDS, pivot(dateRow("Date", "Year"), value("Amount", "Sum")));
		assertEquals(Arrays.asList("2023", "2024", "Grand Total"), formatted(table, 0));
		assertEquals(Arrays.asList(285.0, 65.0, 350.0), column(table, 1));

		// 2023-Q1 holds January's 120 and March's 80; a quarter with no rows, such as 2023-Q3,
		// does not appear.
		table = table(FIELDS, pivot(dateRow("Date", "Quarter"), value("Amount", "Sum")));
		assertEquals(Arrays.asList("2023-Q1", "2023-Q2", "2023-Q4", "2024-Q1", "2024-Q2", "Grand Total"), formatted(table, 0));
		assertEquals(Arrays.asList(200.0, 30.0, 55.0, 20.0, 45.0, 350.0), column(table, 1));

		// Months likewise appear only when they have rows, ordered by date rather than by name.
		table = table(FIELDS, pivot(dateRow("Date", "Month"), value("Amount", "Sum")));
		assertEquals(Arrays.asList("Jan-2023", "Mar-2023", "Apr-2023", "Dec-2023", "Mar-2024", "Jun-2024", "Grand Total"), formatted(table, 0));

		// Fiscal year from July: March 31 is in the third quarter, December 31 in the second
		String fiscal = FIELDS.replace("\"FieldType\": \"Date\" }",
			"\"FieldType\": \"Date\", \"Settings\": { \"_type\": \"DateTimeFieldSettingsType\", \"DateFiscalYearStartMonth\": 7 } }");
		// A year starting in July is labelled by the calendar year it ends in: January to March
		// 2023 fall in FY2023 Q3, April 2023 in FY2023 Q4 and December 2023 in FY2024 Q2.
		table = table(fiscal, pivot(dateRow("Date", "Quarter"), value("Amount", "Sum")));
		assertEquals(Arrays.asList("FY2023 Q3", "FY2023 Q4", "FY2024 Q2", "FY2024 Q3", "FY2024 Q4", "Grand Total"), formatted(table, 0));
		assertEquals(Arrays.asList(200.0, 30.0, 55.0, 20.0, 45.0, 350.0), column(table, 1));

		// FY2023 = 200 + 30 = 230 and FY2024 = 55 + 20 + 45 = 120.
		table = table(fiscal, pivot(dateRow("Date", "Year"), value("Amount", "Sum")));
		assertEquals(Arrays.asList("FY2023", "FY2024", "Grand Total"), formatted(table, 0));
		assertEquals(Arrays.asList(230.0, 120.0, 350.0), column(table, 1));
	}

	@Test
	@Timeout(60)
	void aDrilledDownQuarterShowsItsMonths() throws Exception
	{
		// dateRow contains " }" only at its end, so the replace appends DrillDownElements to that
		// one object.
		String quarter = dateRow("Date", "Quarter").replace(" }", ", \"DrillDownElements\": [ \"Date.QuarterLevel&2023-01-01\" ] }");
		HashMap table = table(FIELDS, pivot(quarter, value("Amount", "Sum")));

		// The drilled group is expected to open into January 120 and March 80, totalling 200,
		// while no other quarter is listed.
		assertEquals(Arrays.asList("Jan-2023", "Mar-2023", "Grand Total"), formatted(table, 0));
		assertEquals(Arrays.asList(120.0, 80.0, 200.0), column(table, 1));
	}

	@Test
	void fieldFiltersOnStringsNumbersAndDates() throws Exception
	{
		String byRegion = pivot(row("Region"), value("Amount", "Sum"));

		// Only South starts with "So".
		HashMap table = table(withFilter(FIELDS, "Region", rule("StringFilterType", "StartsWith", "So")), byRegion);
		assertEquals(Arrays.asList("South", "Grand Total"), column(table, 0));

		// The result lists East before North though the filter names North first: East 100 + North
		// 150 = 250.
		table = table(withFilter(FIELDS, "Region", "{ \"_type\": \"StringFilterType\", \"FilterType\": \"SelectedValues\","
			+ " \"SelectedValues\": [ { \"Value\": \"North\" }, { \"Value\": \"East\" } ] }"), byRegion);
		assertEquals(Arrays.asList(100.0, 150.0, 250.0), column(table, 1));

		// The two largest rows, 120 and 80
		table = table(withFilter(FIELDS, "Amount", rule("NumberFilterType", "TopItems", 2)), byRegion);
		// East loses both its rows, 45 and 55, and drops out.
		assertEquals(Arrays.asList("North", "South", "Grand Total"), column(table, 0));
		assertEquals(Arrays.asList(120.0, 80.0, 200.0), column(table, 1));

		// 1 February to 31 December 2023 keeps March's 80, April's 30 and December's 55, and drops
		// January and all of 2024.
		table = table(withFilter(FIELDS, "Date", "{ \"_type\": \"DateTimeFilterType\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"CustomRange\","
			+ " \"CustomDateRange\": { \"From\": { \"_type\": \"date\", \"value\": \"2023-02-01T00:00:00.000Z\" },"
			+ " \"To\": { \"_type\": \"date\", \"value\": \"2023-12-31T00:00:00.000Z\" } } }"), byRegion);
		// Those fall to East 55, North 30 and South 80, 165 in all.
		assertEquals(Arrays.asList(55.0, 30.0, 80.0, 165.0), column(table, 1));
	}

	@Test
	void valueFiltersAndSorting() throws Exception
	{
		// A Filter on the value field acts on each group's Sum: the product sums are Apples 245,
		// Pears 85 and Plums 20.
		String top = "{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"Amount\", \"AggregationType\": \"Sum\","
			+ " \"Filter\": " + rule("NumberFilterType", "TopItems", 1) + " }";
		HashMap table = table(FIELDS, pivot(row("Product"), top));
		// Only Apples remains, and the expected labels hold no Grand Total row.
		assertEquals(Arrays.asList("Apples"), column(table, 0));
		assertEquals(Arrays.asList(245.0), column(table, 1));

		// Sorting on the measure orders groups by their sums, 20 < 85 < 245, and keeps Grand Total
		// last.
		String ascending = "{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"Amount\", \"AggregationType\": \"Sum\", \"Sorting\": \"Asc\" }";
		table = table(FIELDS, pivot(row("Product"), ascending));
		assertEquals(Arrays.asList("Plums", "Pears", "Apples", "Grand Total"), column(table, 0));

		// The Sorting key goes onto the Region field by exact replacement; descending by name
		// gives South, North, East.
		table = table(FIELDS.replace("\"Region\", \"FieldType\": \"String\"", "\"Region\", \"FieldType\": \"String\", \"Sorting\": \"Desc\""),
			pivot(row("Region"), value("Amount", "Sum")));
		assertEquals(Arrays.asList("South", "North", "East", "Grand Total"), column(table, 0));
	}

	@Test
	void topPercentKeepsTheTopOfTheRangeBesideColumns() throws Exception
	{
		// Product totals 245, 85 and 20: the top 25 percent of that range starts at 188.75
		String top = "{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"Amount\", \"AggregationType\": \"Sum\","
			+ " \"Filter\": " + rule("NumberFilterType", "TopPercent", 25) + " }";
		// Splitting the amounts into Region columns leaves the same single row: 85 and 20 both lie
		// below the 188.75 cut.
		HashMap table = table(FIELDS, "{ \"Columns\": [" + row("Region") + "], \"Rows\": [" + row("Product") + "], \"Values\": [" + top + "] }");

		assertEquals(Arrays.asList("Apples"), column(table, 0));
	}

	@Test
	void calculatedAndPostCalculatedFields() throws Exception
	{
		// In the Java text \\\" becomes \" in the JSON and " in the expression, so Size compares
		// [Amount] with 100 and yields the text big or small.
		String calculated = FIELDS
			+ ", { \"FieldName\": \"Double\", \"FieldType\": \"Number\", \"IsCalculated\": true, \"Expression\": \"[Amount] * 2\" }"
			+ ", { \"FieldName\": \"Size\", \"FieldType\": \"String\", \"IsCalculated\": true, \"Expression\": \"IF([Amount] > 100, \\\"big\\\", \\\"small\\\")\" }";

		// Double doubles each row: East 200, North 300, South 200, 700 in all.
		HashMap table = table(calculated, pivot(row("Region"), value("Double", "Sum")));
		assertEquals(Arrays.asList(200.0, 300.0, 200.0, 700.0), column(table, 1));

		// Only the 120 row is above 100, so big holds 120 and small the other 230.
		table = table(calculated, pivot(row("Size"), value("Amount", "Sum")));
		assertEquals(Arrays.asList("big", "small", "Grand Total"), column(table, 0));
		assertEquals(Arrays.asList(120.0, 230.0, 350.0), column(table, 1));

		// Quick filter values of a calculated field, searched
		HashMap values = (HashMap) call("quick-filter", widgetWith(calculated, "\"quickFilter\": { \"FieldName\": \"Size\" }, \"searchTerm\": \"bi\""));
		assertEquals(Arrays.asList("big"), names(values.get("Values"), "Name"));

		// PerUnit refers to the other measures by their display names, Sum of Amount and Sum of
		// Qty, both of which are in Values here.
		String perUnit = "{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"PerUnit\", \"IsCalculated\": true,"
			+ " \"Expression\": \"[Sum of Amount] / [Sum of Qty]\" }";
		table = table(FIELDS, pivot(row("Region"), String.join(",", value("Amount", "Sum"), value("Qty", "Sum"), perUnit)));
		// Column 3 is PerUnit: East 100 / 5 = 20, North 150 / 4 = 37.5, South 100 / 6 and the
		// total 350 / 15.
		assertEquals(Arrays.asList(20.0, 37.5, 100.0 / 6, 350.0 / 15), column(table, 3));
	}

	@Test
	void stDevOfEqualValuesIsZeroAndOfOneValueEmpty() throws Exception
	{
		// The constant expression gives every row the value 1.
		String one = FIELDS + ", { \"FieldName\": \"One\", \"FieldType\": \"Number\", \"IsCalculated\": true, \"Expression\": \"1\" }";
		HashMap table = table(one, pivot(row("Region"), String.join(",", value("One", "StDev"), value("Qty", "StDev"))));
		// Each region and the total hold only equal values, so the deviation is 0 rather than
		// empty.
		assertEquals(Arrays.asList(0.0, 0.0, 0.0, 0.0), column(table, 1));
		// East has a single non-empty Qty; a sample deviation would divide by n − 1 = 0, and the
		// cell is expected to be null.
		assertEquals(null, column(table, 2).get(0));
	}

	@Test
	void everyPostCalculatedMeasureStartsAfreshInEachColumn() throws Exception
	{
		String twice = "{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"Twice\", \"IsCalculated\": true, \"Expression\": \"[Sum of Amount] * 2\" }";
		// SUM over [Sum of Amount] adds up the Pears column only, 55 + 30 = 85, so East gets 55 /
		// 85 and North 30 / 85.
		String share = "{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"Share\", \"IsCalculated\": true,"
			+ " \"Expression\": \"[Sum of Amount] / SUM([Sum of Amount])\" }";
		// Each product gets three columns after the Region label, Sum, Twice and Share: Apples at
		// 1 to 3, Pears at 4 to 6.
		HashMap table = table(FIELDS, "{ \"Columns\": [" + row("Product") + "], \"Rows\": [" + row("Region") + "], \"Values\": ["
			+ String.join(",", value("Amount", "Sum"), twice, share) + "] }");
		// South has no Pears, so its share is null; the total row divides 85 by 85.
		assertEquals(Arrays.asList(55.0 / 85, 30.0 / 85, null, 1.0), column(table, 6));
	}

	@Test
	void linearRegressionFitsEverySeriesOverItsValidPoints() throws Exception
	{
		// The text replaces the widget's "Title": "W", entry, so it begins with that same entry to
		// keep the title and then adds one LinearRegressionTransformationType.
		String regression = "\"Title\": \"W\", \"PostTransformations\": [ { \"_type\": \"LinearRegressionTransformationType\" } ],";
		// Scatter of Qty against Amount, a series per product
		String scatter = regression + " \"VisualizationSettings\": { \"_type\": \"ChartVisualizationSettingsType\", \"VisualizationType\": \"CHART\","
			+ " \"ChartType\": \"Scatter\" }, \"VisualizationDataSpec\": { \"_type\": \"ScatterVisualizationDataSpecType\","
			+ " \"Rows\": [ { \"_type\": \"DimensionColumnSpecType\", \"SummarizationField\": " + row("Region") + " } ],"
			+ " \"Category\": { \"_type\": \"DimensionColumnSpecType\", \"SummarizationField\": " + row("Product") + " },"
			+ " \"XAxis\": [ { \"_type\": \"MeasureColumnSpecType\", \"SummarizationField\": " + value("Qty", "Sum") + " } ],"
			+ " \"YAxis\": [ { \"_type\": \"MeasureColumnSpecType\", \"SummarizationField\": " + value("Amount", "Sum") + " } ] },";
		// The widget text contains "Title": "W", once, so the replace puts the regression and the
		// scatter settings into selectedWidget.
		HashMap table = (HashMap) ((HashMap) call("widget-data", widget(FIELDS, null).replace("\"Title\": \"W\",", scatter))).get("Table");
		// Sorted by Apples' Qty: East has no Qty, so its point is left out of the Apples line
		assertEquals(Arrays.asList(null, 80.0, 120.0), column(table, 3));
		assertEquals(Arrays.asList(55.0, null, 30.0), column(table, 6));
		// Line over the rows: Pears has 55 and 30, and no amount in South
		table = (HashMap) ((HashMap) call("widget-data", widget(FIELDS, "{ \"Columns\": [" + row("Product") + "], \"Rows\": [" + row("Region")
			+ "], \"Values\": [" + value("Amount", "Sum") + "] }").replace("\"Title\": \"W\",", regression))).get("Table");
		// A straight line through East 55 and North 30 falls 25 a row, so South's fitted value is
		// 30 − 25 = 5.
		assertEquals(Arrays.asList(55.0, 30.0, 5.0), column(table, 4));
	}

	@Test
	void lastQuartersIndicatorGivesAPointAQuarter() throws Exception
	{
		// Amounts in two months of each of the last two whole quarters
		LocalDate quarter = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(10);
		// Moves back to the first month of the current quarter: in August, (8 − 1) % 3 = 1 month
		// back gives 10 July. Day 10 exists in every month, so the later minusMonths calls never
		// clamp a day.
		quarter = quarter.minusMonths((quarter.getMonthValue() - 1) % 3);
		// LocalDate prints as yyyy-MM-dd. From July the rows land on January and February (10 + 20
		// = 30) and on April and May (30 + 40 = 70), the two whole quarters before the current
		// one. The path is made relative to match the relative URI it replaces.
		Path file = Paths.get("").toAbsolutePath().relativize(Files.writeString(dir.resolve("recent.csv"), "Date,Amount\n" + quarter.minusMonths(6) + ",10\n"
			+ quarter.minusMonths(5) + ",20\n" + quarter.minusMonths(3) + ",30\n" + quarter.minusMonths(2) + ",40\n"));
		// The indicator's Date uses a Year grouping, yet the expected result has one column per
		// quarter.
		String indicator = "\"Title\": \"W\", \"VisualizationDataSpec\": { \"_type\": \"IndicatorVisualizationDataSpecType\", \"IndicatorType\": \"LastQuarters\","
			+ " \"Date\": { \"_type\": \"DimensionColumnSpecType\", \"SummarizationField\": " + dateRow("Date", "Year") + " },"
			+ " \"Value\": [ { \"_type\": \"MeasureColumnSpecType\", \"SummarizationField\": " + value("Amount", "Sum") + " } ] },";
		// The replace swaps the orders file's path in ITEM's URI for the new file; the titles
		// still read csv-orders.csv.
		String request = widget("{ \"FieldName\": \"Date\", \"FieldType\": \"Date\" }, { \"FieldName\": \"Amount\", \"FieldType\": \"Number\" }", null)
			.replace("\"Title\": \"W\",", indicator).replace(FOLDER + "/csv-orders.csv", file.toString());
		HashMap table = (HashMap) ((HashMap) call("widget-data", request)).get("Table");

		// Each column holds a single value: the older quarter first, 30, then 70.
		assertEquals(Arrays.asList(Arrays.asList(30.0), Arrays.asList(70.0)), names(columns(table), "Values"));
	}

	@Test
	void aCharacterAcrossTheReadersTwoMegabyteChunkStaysWhole() throws Exception
	{
		// 14 + 13 + 299589 * 7 bytes before a "Süd" line put its "ü" at bytes 2,097,151 and 2,097,152;
		// the build puts the temporary folder under target/, inside the local files' root (the working directory)
		Path file = Paths.get("").toAbsolutePath().relativize(Files.writeString(dir.resolve("big.csv"), "Region,Amount\nNord,1234567\n" + "Süd,1\n".repeat(449389)));
		String request = widget("{ \"FieldName\": \"Region\", \"FieldType\": \"String\" }, { \"FieldName\": \"Amount\", \"FieldType\": \"Number\" }",
			pivot(row("Region"), value("Amount", "Sum"))).replace(FOLDER + "/csv-orders.csv", file.toString());
		HashMap table = (HashMap) ((HashMap) call("widget-data", request)).get("Table");

		assertEquals(Arrays.asList("Nord", "Süd", "Grand Total"), column(table, 0));
		// 449389 Süd rows of 1 each; the total is 1234567 + 449389 = 1683956.
		assertEquals(Arrays.asList(1234567.0, 449389.0, 1683956.0), column(table, 1));
	}

	@Test
	void aRowLimitEndsTheReadInTheFirstChunk() throws Exception
	{
		// 13 + 262142 * 8 + 3 bytes fill the reader's first 2 MB chunk, ending in "5,N": a read past the
		// limit of 50 rows took the rest, "orth", for an amount and made Amount a text column
		Path file = Paths.get("").toAbsolutePath().relativize(Files.writeString(dir.resolve("long.csv"), "Amount,Place\n" + "5,North\n".repeat(300000)));
		// With no summarization the Table holds raw rows; maxRows sits at the request's top level
		// through widgetWith.
		String request = widgetWith("{ \"FieldName\": \"Amount\", \"FieldType\": \"Number\" }, { \"FieldName\": \"Place\", \"FieldType\": \"String\" }",
			"\"maxRows\": 50").replace(FOLDER + "/csv-orders.csv", file.toString());
		HashMap table = (HashMap) ((HashMap) call("widget-data", request)).get("Table");

		// Exactly 50 rows, each read as the number 5.
		assertEquals(Collections.nCopies(50, 5.0), column(table, 0));
	}

	@Test
	void eachBackslashEscapesTheCharacterAfterIt() throws Exception
	{
		// The file holds Say \"hi\",1: each quote inside the field is preceded by a backslash.
		Path file = Paths.get("").toAbsolutePath().relativize(Files.writeString(dir.resolve("quotes.csv"), "Quote,Amount\nSay \\\"hi\\\",1\n"));
		String request = widget("{ \"FieldName\": \"Quote\", \"FieldType\": \"String\" }, { \"FieldName\": \"Amount\", \"FieldType\": \"Number\" }", null)
			.replace(FOLDER + "/csv-orders.csv", file.toString());
		HashMap table = (HashMap) ((HashMap) call("widget-data", request)).get("Table");

		// The backslashes are dropped and the quotes kept, and the comma after the last quote
		// still ends the field.
		assertEquals(Arrays.asList("Say \"hi\""), column(table, 0));
	}

	// --- field types on csv-types.csv: Code is inferred Number but declared String, Start is a time of day ---

	private static final String TYPED_FIELDS = """
		{ "FieldName": "Date", "FieldType": "Date" }, { "FieldName": "Region", "FieldType": "String" },
		{ "FieldName": "Code", "FieldType": "String" }, { "FieldName": "Start", "FieldType": "Time" },
		{ "FieldName": "Amount", "FieldType": "Number" }""";

	private HashMap typedTable(String summarization) throws Exception
	{
		// The replace hits every "csv-orders.csv" in the request, the URI and both titles, so the
		// whole item points at csv-types.csv.
		String request = widget(TYPED_FIELDS, summarization).replace("csv-orders.csv", "csv-types.csv");
		return (HashMap) ((HashMap) call("widget-data", request)).get("Table");
	}

	@Test
	void minAndMaxOfADateAreDates() throws Exception
	{
		// Column 1 is Max and column 2 Min; the third entry of each is the Grand Total row.
		HashMap table = typedTable(pivot(row("Region"), String.join(",", value("Date", "Max"), value("Date", "Min"))));

		// The column type follows the measured field, Date, not the aggregation.
		assertEquals("Date", ((HashMap) columns(table).get(1)).get("Type"));
		assertEquals(Arrays.asList("10-Feb-2025", "01-Mar-2025", "01-Mar-2025"), formatted(table, 1));
		assertEquals(Arrays.asList("15-Jan-2025", "01-Mar-2025", "15-Jan-2025"), formatted(table, 2));
	}

	@Test
	void numberFormattingOnADateMeasureGivesWayToTheDateFormat() throws Exception
	{
		// The number formatting asks for two decimal digits on a date measure.
		String max = "{ \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"Date\", \"AggregationType\": \"Max\","
			+ " \"Formatting\": { \"_type\": \"NumberFormattingSpecType\", \"FormatType\": \"Number\", \"DecimalDigits\": 2 } }";
		HashMap table = typedTable(pivot(dateRow("Date", "Month"), max));

		assertEquals(Arrays.asList("Jan-2025", "Feb-2025", "Mar-2025", "Grand Total"), formatted(table, 0));
		// The cells still show dd-MMM-yyyy dates: the monthly maxima and, last, the overall latest
		// 01-Mar-2025.
		assertEquals(Arrays.asList("15-Jan-2025", "10-Feb-2025", "01-Mar-2025", "01-Mar-2025"), formatted(table, 1));
	}

	@Test
	void aStringFieldOverNumbersShowsThemAsWritten() throws Exception
	{
		// Code is declared String while its values look numeric.
		HashMap table = typedTable(pivot(row("Code"), value("Amount", "Sum")));

		// Labels stay as written, without a decimal part, and run 1, 2, 10, although a plain text
		// order would put "10" before "2".
		assertEquals(Arrays.asList("1", "2", "10", "Grand Total"), formatted(table, 0));
	}

	@Test
	@Timeout(60)
	void aTimeFieldGroupsAsARegularRowByItsTimes() throws Exception
	{
		// The time field is grouped through row() like any other value, not through a date
		// grouping.
		HashMap table = typedTable(pivot(row("Start"), value("Amount", "Sum")));

		assertEquals(Arrays.asList("08:30:00", "09:15:00", "Grand Total"), formatted(table, 0));
		// 150 + 80 = 230.
		assertEquals(Arrays.asList(150.0, 80.0, 230.0), column(table, 1));
	}

	@Test
	void dateAndTimeFieldsAsRegularColumnsGetAColumnPerValue() throws Exception
	{
		// Each distinct date becomes a column named by its formatted value, between the Region
		// label and the Amount Total column.
		HashMap table = typedTable("{ \"Columns\": [" + row("Date") + "], \"Rows\": [" + row("Region") + "], \"Values\": [" + value("Amount", "Sum") + "] }");
		assertEquals(Arrays.asList("Region", "15-Jan-2025", "10-Feb-2025", "01-Mar-2025", "Amount Total"), names(columns(table), "Name"));
		// Column 3 is 01-Mar-2025: the first region has no amount on that day, the second 80, and
		// the total 80.
		assertEquals(Arrays.asList(null, 80.0, 80.0), column(table, 3));

		// Times become columns the same way, named as HH:mm:ss.
		table = typedTable("{ \"Columns\": [" + row("Start") + "], \"Rows\": [" + row("Region") + "], \"Values\": [" + value("Amount", "Sum") + "] }");
		assertEquals(Arrays.asList("Region", "08:30:00", "09:15:00", "Amount Total"), names(columns(table), "Name"));
	}
}
