/*
 * A SQL provider test extends this class and passes its request file, its wrong-password error
 * text and its SQL spelling of Amount. Every test runs an example-host command through Jobs.run
 * with an expected exit code and checks the JSON that comes back. Variant tests read the request
 * with request(), edit its maps, and write a copy into the temp directory with write(), so the
 * shared file stays untouched. The expected numbers all come from the seven ORDERS rows.
 */
package com.lorvotor.reportplus.datalayer.providers;

import static com.lorvotor.example.Jobs.columns;
import static com.lorvotor.example.Jobs.run;
import static com.lorvotor.example.Jobs.values;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.Jobs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs a SQL provider shares over the table jobs_orders (Id, Region, OrderDate, Amount), with the
 * rows of ORDERS, through the example host; the request file holds the keys of every request.
 */
public abstract class SqlOrdersJobs
{
	/**
	 * The two quotes in O''Hare store a single apostrophe, and row 7 has a NULL region. Per year:
	 * North 150 in 2023 and 25 in 2024, South 200 and 400, O'Hare 300 in 2023 only.
	 */
	public static final String ORDERS = "(1, 'North', '2023-01-15', 100), (2, 'North', '2023-02-10', 50), (3, 'South', '2023-01-20', 200),"
		+ " (4, 'O''Hare', '2023-02-05', 300), (5, 'South', '2024-03-01', 400), (6, 'North', '2024-03-15', 25), (7, NULL, '2024-04-01', 10)";

	/**
	 * Path of the request file that tests run unchanged and that request() reads for edits.
	 */
	private final String requestFile;
	private final String wrongPassword;
	private final String amount;
	@TempDir
	protected Path dir;

	/** The request file, the words of the error for a wrong password and the Amount column as SQL names it. */
	protected SqlOrdersJobs(String request, String wrongPassword, String amount)
	{
		this.requestFile = request;
		this.wrongPassword = wrongPassword;
		this.amount = amount;
	}

	protected HashMap request() throws Exception
	{
		return Jobs.read(requestFile);
	}

	protected String write(HashMap request) throws Exception
	{
		return Jobs.write(dir, request);
	}

	protected static HashMap spec(HashMap request)
	{
		// The data spec sits under selectedWidget, then DataSpec, and the tests edit its Fields,
		// SummarizationSpec and DataSourceItem in place.
		return (HashMap) ((HashMap) request.get("selectedWidget")).get("DataSpec");
	}

	/** The children of the database as "name item-type". */
	public static ArrayList<Object> children(String requestFile) throws Exception
	{
		ArrayList<Object> items = new ArrayList<Object>();
		// The call must exit with 0, and its result is taken as a list of items, each with
		// DisplayName and ItemType.
		for (Object child : (ArrayList) run("children", requestFile, 0))
			items.add(((HashMap) child).get("DisplayName") + " " + ((HashMap) child).get("ItemType"));
		return items;
	}

	@Test
	void verifyConnectionTakesTheAccountAndReportsAWrongPassword() throws Exception
	{
		// The unchanged request must verify with exit code 0. Only the password differs in the
		// second run, which must exit with 1 and mention the dialect's own words.
		run("verify-connection", requestFile, 0);

		HashMap request = request();
		request.put("accountPassword", "wrong");
		HashMap error = (HashMap) run("verify-connection", write(request), 1);
		assertTrue(((String) error.get("errorMessage")).contains(wrongPassword), error.toString());
	}

	@Test
	void schemaListsTheColumnsWithTheirTypes() throws Exception
	{
		Object fields = run("schema", requestFile, 0);

		// Fields come back in table column order, with the types named as the schema job reports
		// them.
		assertEquals(Arrays.asList("Id", "Region", "OrderDate", "Amount"), values(fields, "FieldName"));
		assertEquals(Arrays.asList("Number", "String", "Date", "Number"), values(fields, "FieldType"));
	}

	@Test
	void widgetDataAggregatesByRegionAndYearOnTheServer() throws Exception
	{
		// Column 0 holds the Region labels. Columns 1 to 3 are the sum, average and count for
		// 2023, columns 4 to 6 the same for 2024, and column 7 starts the totals over both years.
		ArrayList columns = columns(run("widget-data", requestFile, 0));

		// The filter keeps North, O'Hare and South (not the row without a region); Region sorts descending.
		assertEquals(Arrays.asList("South", "O'Hare", "North", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals("2023\nSum of Amount", ((HashMap) columns.get(1)).get("Name"));
		// North's 2023 sum is 100 + 50 = 150, and the year's total is 200 + 300 + 150 = 650.
		assertEquals(Arrays.asList(200.0, 300.0, 150.0, 650.0), ((HashMap) columns.get(1)).get("Values"));
		// North averages 150 / 2 = 75, and the total row averages 650 over 4 orders = 162.5.
		assertEquals(Arrays.asList(200.0, 300.0, 75.0, 162.5), ((HashMap) columns.get(2)).get("Values"));
		assertEquals(Arrays.asList(1.0, 1.0, 2.0, 4.0), ((HashMap) columns.get(3)).get("Values"));
		// Row totals over both years.
		assertEquals(Arrays.asList(600.0, 300.0, 175.0, 1075.0), ((HashMap) columns.get(7)).get("Values"));
	}

	@Test
	void widgetDataTotalsEachYearWhenTheTotalColumnIsHidden() throws Exception
	{
		// An empty visualization leaves the data spec's own summarization in force.
		HashMap request = request();
		((HashMap) spec(request).get("SummarizationSpec")).put("HideGrandTotalCol", true);
		((HashMap) request.get("selectedWidget")).put("VisualizationDataSpec", NativeJSONUtility.deserialize("{ \"_type\": \"PivotVisualizationDataSpecType\" }"));

		// With the total column hidden, only Region and three columns per year remain, which gives
		// 7.
		ArrayList columns = columns(run("widget-data", write(request), 0));

		// Column 4, the 2024 sum, is null for O'Hare, which had no 2024 order. Its total is 400 +
		// 25 = 425.
		assertEquals(Arrays.asList(200.0, 300.0, 150.0, 650.0), ((HashMap) columns.get(1)).get("Values"));
		assertEquals(Arrays.asList(400.0, null, 25.0, 425.0), ((HashMap) columns.get(4)).get("Values"));
		assertEquals(7, columns.size());
	}

	@Test
	void quickFilterListsTheRegionsLeftByTheOtherFilters() throws Exception
	{
		HashMap request = request();
		// The third field is Amount. Keeping amounts above 120 leaves only 200, 300 and 400, so
		// North (100, 50, 25) drops out of the Region list.
		HashMap amountField = (HashMap) ((ArrayList) spec(request).get("Fields")).get(2);
		amountField.put("Filter", NativeJSONUtility.deserialize("{ \"_type\": \"NumberFilterType\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"AboveValue\", \"Value\": 120 }"));

		HashMap result = (HashMap) run("quick-filter", write(request), 0);

		assertEquals(Arrays.asList("O'Hare", "South"), values(result.get("Values"), "Value"));
	}

	@Test
	void widgetDataKeepsTheRowWithoutARegionWhenBothBlankRegionsAreSelected() throws Exception
	{
		HashMap request = request();
		HashMap region = (HashMap) ((ArrayList) spec(request).get("Fields")).get(0);
		// One selected value is an empty string and the other null, and with both selected the row
		// whose region is NULL matches.
		region.put("Filter", NativeJSONUtility.deserialize("{ \"_type\": \"StringFilterType\", \"FilterType\": \"SelectedValues\", \"SelectedValues\": [ { \"Name\": \"\", \"Value\": \"\" }, { \"Name\": \"\", \"Value\": null } ] }"));

		ArrayList columns = columns(run("widget-data", write(request), 0));

		// Only order 7, of 2024, has no region.
		assertEquals("2024\nSum of Amount", ((HashMap) columns.get(1)).get("Name"));
		// One region row plus the total row, both holding order 7's amount of 10.
		assertEquals(Arrays.asList(10.0, 10.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void widgetDataReadsACustomQuery() throws Exception
	{
		HashMap request = request();
		// The custom query goes under Parameters as RPCustomQuery and uses the subclass's SQL name
		// for Amount, so one query text serves every dialect.
		HashMap item = (HashMap) spec(request).get("DataSourceItem");
		((HashMap) item.get("Parameters")).put("RPCustomQuery", "SELECT * FROM jobs_orders WHERE " + amount + " > 40");

		ArrayList columns = columns(run("widget-data", write(request), 0));

		// North's 25 of 2024 is left out by the query.
		assertEquals(Arrays.asList(400.0, null, null, 400.0), ((HashMap) columns.get(4)).get("Values"));
		// The query drops rows 6 (25) and 7 (10). North keeps 100 + 50 = 150, and the grand total
		// falls from 1075 to 1050.
		assertEquals(Arrays.asList(600.0, 300.0, 150.0, 1050.0), ((HashMap) columns.get(7)).get("Values"));
	}
}
