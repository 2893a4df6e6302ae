/*
 * Runs the schema, children, widget-data, quick-filter and verify-connection calls of ExampleHost
 * for the HUBSPOT, QUICK_BOOKS, APPFIGURES and DATA_DOT_WORLD providers. It builds each request as
 * JSON text with a token credential keyed by the data source id. Small builders compose the data
 * source, item, credential and widget text. rows reduces a widget-data answer to its labels and
 * values, so that one assertEquals checks a whole summary. Failures are checked by running
 * Jobs.run with exit code 1 and reading errorMessage; a successful verify-connection answers with
 * an empty object.
 */
package com.lorvotor.example;

import static com.lorvotor.example.ExcelJobsTest.column;
import static com.lorvotor.example.ExcelJobsTest.each;
import static com.lorvotor.example.ExcelJobsTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.controls.NativeJSONUtility;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The HubSpot, QuickBooks, Appfigures and data.world jobs through the example host, against the
 * stand-ins of stubs/ with token credentials: each answer is computed from stubs/data/.
 */
@Timeout(60)
class SaasJobsTest extends StandInJobs
{
	private Object call(String call, String request) throws Exception
	{
		// Writes the request into dir and requires exit code 0; the tests that expect failure call
		// Jobs.run with 1 themselves.
		return Jobs.run(dir, call, request, 0);
	}

	private static String source(String id, String provider, String properties)
	{
		// The Description repeats the id, and properties is pasted raw inside Properties, so an
		// empty string gives an empty object.
		return "{ \"_type\": \"DataSourceType\", \"Id\": \"" + id + "\", \"Provider\": \"" + provider + "\", \"Description\": \"" + id + "\","
				+ " \"Properties\": { " + properties + " }, \"Settings\": {} }";
	}

	/** Token credentials of the data source (no expiry), with more token state JSON. */
	private static String credentials(String id, String more)
	{
		// more is appended right after the token object, so it must begin with a comma, as in ",
		// \"userInfo\": {...}". The id must equal the Id of the source it goes with.
		return "\"credentials\": { \"" + id + "\": { \"type\": \"token\", \"Token\": { \"_type\": \"TokenState\", \"token\": { \"access_token\": \"t\" }" + more + " } } }";
	}

	private static String item(String id, String properties, String parameters)
	{
		// Every item gets the Id "i"; DataSourceId ties the item to the source, and properties and
		// parameters are pasted raw.
		return "{ \"_type\": \"DataSourceItemType\", \"Id\": \"i\", \"DataSourceId\": \"" + id + "\", \"HasTabularData\": true, \"Properties\": { " + properties + " },"
				+ " \"Settings\": {}, \"Parameters\": { " + parameters + " } }";
	}

	/** The widget summing (or so) the value field by the row field, both of the given types. */
	private Object widget(String source, String item, String row, String value, String valueType, String aggregation, String credentials) throws Exception
	{
		// The row field is always typed String and the value field takes the given type. refresh
		// is set, and credentials is appended as a top-level member.
		return call("widget-data", "{ \"refresh\": true, \"dataSources\": [ " + source + " ], \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\","
				+ " \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + item + ", \"Fields\": [ { \"FieldName\": \"" + row + "\", \"FieldType\": \"String\" },"
				+ " { \"FieldName\": \"" + value + "\", \"FieldType\": \"" + valueType + "\" } ], \"SummarizationSpec\": { \"Rows\": [ { \"_type\": \"SummarizationRegularFieldType\","
				+ " \"FieldName\": \"" + row + "\" } ], \"Values\": [ { \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"" + value + "\", \"AggregationType\": \""
				+ aggregation + "\" } ] } } }, " + credentials + " }");
	}

	private Object children(String source, String parent, String credentials) throws Exception
	{
		// parent is the raw JSON of the metadata item whose children are wanted: a root from root,
		// or a child printed earlier and serialized back.
		return call("children", "{ \"dataSource\": " + source + ", \"dataSourceMetaDataItem\": " + parent + ", " + credentials + " }");
	}

	private static String root(String id, String source)
	{
		// A container item that stands for the data source itself, so its children are the
		// provider's top-level entries.
		return "{ \"Id\": \"" + id + "\", \"ItemType\": \"METADATA-ITEM-TYPE-DATASOURCE\", \"IsContainer\": true, \"DataSource\": " + source + " }";
	}

	private static List<Object> rows(Object result)
	{
		// The first list holds the labels, ending with "Grand Total"; the second holds the
		// matching aggregated values.
		return Arrays.asList(column(result, 0), column(result, 1));
	}

	// ---- HubSpot

	private static final String HUBSPOT = source("hs", "HUBSPOT", "");
	private static final String HUBSPOT_TOKEN = credentials("hs", "");

	private static String entity(String name)
	{
		// A HubSpot item is chosen only by its Entity property, with no parameters.
		return item("hs", "\"Entity\": \"" + name + "\"", "");
	}

	@Test
	void hubSpotSchemaListsThePropertiesByLabel() throws Exception
	{
		Object fields = call("schema", "{ \"dataSources\": [ " + HUBSPOT + " ], \"dataSourceItem\": " + entity("COMPANIES") + ", " + HUBSPOT_TOKEN + " }");

		// The names and the types come back in matching order, one type per field.
		assertEquals(Arrays.asList("domain", "createdate", "industry", "name", "numberofemployees"), each(fields, "FieldName"));
		assertEquals(Arrays.asList("String", "DateTime", "String", "String", "Number"), each(fields, "FieldType"));
	}

	@Test
	void hubSpotWidgetDataOfCompaniesContactsAndDeals() throws Exception
	{
		// Employees by industry: 45 + 120 + 30 = 195.
		assertEquals(Arrays.asList(Arrays.asList("Energy", "Manufacturing", "Software", "Grand Total"), Arrays.asList(45.0, 120.0, 30.0, 195.0)),
				rows(widget(HUBSPOT, entity("COMPANIES"), "industry", "numberofemployees", "Number", "Sum", HUBSPOT_TOKEN)));
		// the 103 contacts come in two pages (count 100, vidOffset)
		assertEquals(Arrays.asList(Arrays.asList("customer", "lead", "subscriber", "Grand Total"), Arrays.asList(44.0, 30.0, 29.0, 103.0)),
				rows(widget(HUBSPOT, entity("CONTACTS"), "lifecyclestage", "email", "String", "CountRows", HUBSPOT_TOKEN)));
		// Deal amounts: 800 + 2000 + 1650.5 = 4450.5.
		assertEquals(Arrays.asList(Arrays.asList("appointmentscheduled", "closedlost", "closedwon", "Grand Total"), Arrays.asList(800.0, 2000.0, 1650.5, 4450.5)),
				rows(widget(HUBSPOT, entity("DEALS"), "dealstage", "amount", "Number", "Sum", HUBSPOT_TOKEN)));
	}

	@Test
	void hubSpotWidgetDataOfMarketingEmails() throws Exception
	{
		// Counts the emails by state: 1 + 2 = 3.
		assertEquals(Arrays.asList(Arrays.asList("DRAFT", "PUBLISHED", "Grand Total"), Arrays.asList(1.0, 2.0, 3.0)),
				rows(widget(HUBSPOT, entity("MARKETING_EMAILS"), "state", "id", "String", "CountRows", HUBSPOT_TOKEN)));
	}

	@Test
	void hubSpotVerifyConnection() throws Exception
	{
		// An empty object is the answer when the connection succeeds.
		assertEquals(new HashMap(), call("verify-connection", "{ \"dataSource\": " + HUBSPOT + ", " + HUBSPOT_TOKEN + " }"));
	}

	/**
	 * Every entity that children offers besides the ones above, and the engagements (which the
	 * provider loads though children does not offer them): its schema, then its rows by a text
	 * field, summing a number or counting.
	 */
	@Test
	void hubSpotEveryEntityLoadsItsRows() throws Exception
	{
		// Each value reads "row value aggregation expected". A split limited to four parts keeps
		// the spaces inside the expected text; for example, "name price Sum [[Gadget, …]]" gives
		// c[0] "name", c[1] "price", c[2] "Sum" and the rest in c[3].
		HashMap<String, String> loads = new HashMap<String, String>();
		loads.put("TICKETS", "hs_ticket_priority time_to_close Sum [[HIGH, LOW, Grand Total], [540000.0, 720000.0, 1260000.0]]");
		loads.put("PRODUCTS", "name price Sum [[Gadget, Gizmo, Widget, Grand Total], [20.0, 12.0, 9.5, 41.5]]");
		loads.put("LINE_ITEMS", "name quantity Sum [[Gadget, Widget, Grand Total], [1.0, 5.0, 6.0]]");
		loads.put("ENGAGEMENTS", "type timestamp CountRows [[CALL, NOTE, Grand Total], [2.0, 1.0, 3.0]]");
		loads.put("QUOTES", "hs_status hs_quote_amount Sum [[APPROVED, DRAFT, Grand Total], [1500.0, 800.0, 2300.0]]");
		loads.put("CALLS", "hs_call_direction hs_call_duration Sum [[INBOUND, OUTBOUND, Grand Total], [120000.0, 360000.0, 480000.0]]");
		loads.put("MEETINGS", "hs_meeting_outcome hs_meeting_title CountRows [[COMPLETED, SCHEDULED, Grand Total], [2.0, 1.0, 3.0]]");
		loads.put("NOTES", "hs_note_body hs_timestamp CountRows [[Called back, Sent pricing, Grand Total], [1.0, 1.0, 2.0]]");
		loads.put("SALES_EMAILS", "hs_email_direction hs_email_subject CountRows [[EMAIL, INCOMING_EMAIL, Grand Total], [2.0, 1.0, 3.0]]");
		loads.put("TASKS", "hs_task_status hs_task_subject CountRows [[COMPLETED, NOT_STARTED, Grand Total], [1.0, 2.0, 3.0]]");
		loads.put("DEAL_COMPANY_ASSOCIATIONS", "companyId dealId CountRows [[1, 2, 3, Grand Total], [2.0, 1.0, 1.0, 4.0]]");
		loads.put("DEAL_CONTACT_ASSOCIATIONS", "dealId contactId CountRows [[11, 12, Grand Total], [1.0, 2.0, 3.0]]");
		loads.put("CALL_ASSOCIATIONS", "contactId callId CountRows [[1, 4, Grand Total], [2.0, 1.0, 3.0]]");
		loads.put("MEETING_ASSOCIATIONS", "meetingId contactId CountRows [[91, 93, Grand Total], [1.0, 1.0, 2.0]]");
		loads.put("NOTE_ASSOCIATIONS", "associationType noteId CountRows [[note_to_contact, Grand Total], [1.0, 1.0]]");
		loads.put("SALES_EMAIL_ASSOCIATIONS", "contactId emailId CountRows [[1, Grand Total], [2.0, 2.0]]");
		loads.put("TASK_ASSOCIATIONS", "taskId contactId CountRows [[121, Grand Total], [1.0, 1.0]]");
		loads.put("QUOTE_ASSOCIATIONS", "dealId quoteId CountRows [[11, 12, Grand Total], [2.0, 1.0, 3.0]]");
		loads.put("BLOG_POSTS", "state id CountRows [[DRAFT, PUBLISHED, Grand Total], [1.0, 2.0, 3.0]]");
		loads.put("SITE_PAGES", "name publishDate CountRows [[About, Home, Grand Total], [1.0, 1.0, 2.0]]");
		loads.put("LANDING_PAGES", "state id CountRows [[DRAFT, PUBLISHED, Grand Total], [1.0, 1.0, 2.0]]");
		loads.put("OWNERS", "type createdAt CountRows [[PERSON, QUEUE, Grand Total], [2.0, 1.0, 3.0]]");
		loads.put("DEAL_PIPELINE", "label createdAt CountRows [[Renewals, Sales Pipeline, Grand Total], [1.0, 1.0, 2.0]]");
		loads.put("TICKET_PIPELINE", "label pipelineId CountRows [[Support Pipeline, Grand Total], [1.0, 1.0]]");
		loads.put("DEAL_PIPELINE_STAGES", "pipelineId stageId CountRows [[default, renewals, Grand Total], [3.0, 1.0, 4.0]]");
		loads.put("TICKET_PIPELINE_STAGES", "stageLabel stageId CountRows [[Closed, New, Waiting on contact, Grand Total], [1.0, 1.0, 1.0, 3.0]]");
		// The entities that children offers, plus ENGAGEMENTS, which children does not list.
		List<Object> entities = each(children(HUBSPOT, root("hs", HUBSPOT), HUBSPOT_TOKEN), "Id");
		entities.add("ENGAGEMENTS");
		for (Object entity : entities)
		{
			// Removing each entry means it is checked at most once, and entities that have no
			// entry are skipped.
			String load = loads.remove(entity);
			if (load == null)
				continue;
			String[] c = load.split(" ", 4);
			Object fields = call("schema", "{ \"dataSources\": [ " + HUBSPOT + " ], \"dataSourceItem\": " + entity((String) entity) + ", " + HUBSPOT_TOKEN + " }");
			// The schema must contain both fields before their rows are summed; load is used as
			// the failure message.
			assertEquals(true, each(fields, "FieldName").containsAll(Arrays.asList(c[0], c[1])), load);
			// A Sum needs a Number field, and CountRows is given a String field; the result is
			// compared as the text of the nested lists.
			assertEquals(c[3], rows(widget(HUBSPOT, entity((String) entity), c[0], c[1], c[2].equals("Sum") ? "Number" : "String", c[2], HUBSPOT_TOKEN)).toString(), load);
		}
		// An empty map proves that every expected entity was offered by children or was
		// ENGAGEMENTS.
		assertEquals(new HashMap<String, String>(), loads);
	}

	// ---- QuickBooks

	private static final String QUICKBOOKS = source("qb", "QUICK_BOOKS", "\"realm-id\": \"4620816365\"");

	/**
	 * The invoices are summed by CustomerRef: 5480 + 5290 + 4985 = 15755.
	 */
	@Test
	void quickBooksWidgetDataOfInvoicesInTwoPages() throws Exception
	{
		// 105 invoices: STARTPOSITION 1 and 101, MAXRESULTS 100
		assertEquals(Arrays.asList(Arrays.asList("1", "2", "3", "Grand Total"), Arrays.asList(5480.0, 5290.0, 4985.0, 15755.0)),
				rows(widget(QUICKBOOKS, item("qb", "\"entity\": \"Invoice\"", ""), "CustomerRef", "TotalAmt", "Number", "Sum", credentials("qb", ""))));
	}

	/** The report's {realmId} is the realm of the token's user info, or without one the data source's. */
	@Test
	void quickBooksProfitAndLossOverADateRangeOfTheTokensOrTheDataSourcesRealm() throws Exception
	{
		// A report item whose date range is given as Parameters.
		String report = item("qb", "\"entity\": \"ProfitAndLoss\"", "\"start_date\": \"2024-01-01\", \"end_date\": \"2024-03-31\"");
		// 5160.75 + 2700 + 6346 + 1635 + 120.25 = 15962.
		List<Object> expected = Arrays.asList(Arrays.asList("Net Income", "Rent", "Sales", "Services", "Supplies", "Grand Total"),
				Arrays.asList(5160.75, 2700.0, 6346.0, 1635.0, 120.25, 15962.0));

		// The source has no realm-id, so the realm must come from the token's userInfo.
		assertEquals(expected, rows(widget(source("qb", "QUICK_BOOKS", ""), report, "account", "amount", "Number", "Sum",
				credentials("qb", ", \"userInfo\": { \"realmid\": \"4620816365\" }"))));
		// Here there is no userInfo, and the realm-id of QUICKBOOKS gives the same lines.
		assertEquals(expected, rows(widget(QUICKBOOKS, report, "account", "amount", "Number", "Sum", credentials("qb", ""))));
	}

	@Test
	void quickBooksVerifyConnectionAsksTheRealmsPreferences() throws Exception
	{
		// The realm of QUICKBOOKS answers, so the check succeeds.
		assertEquals(new HashMap(), call("verify-connection", "{ \"dataSource\": " + QUICKBOOKS + ", " + credentials("qb", "") + " }"));

		// With realm-id "1" the call fails and exits with 1.
		HashMap error = (HashMap) Jobs.run(dir, "verify-connection", "{ \"dataSource\": " + source("qb", "QUICK_BOOKS", "\"realm-id\": \"1\"") + ", "
				+ credentials("qb", "") + " }", 1);
		// Keeps only the word between "message=" and ";". If the pattern does not match,
		// replaceAll returns the whole message and the assertion fails.
		assertEquals("ApplicationAuthorizationFailed", ((String) error.get("errorMessage")).replaceAll(".*message=(\\w+);.*", "$1"));
	}

	/** The widget summing the number field by the text field, with the filter on the field named. */
	private List<Object> quickBooksFiltered(String item, String row, String value, String filtered, String filter) throws Exception
	{
		// The filter is inserted by a text replace at the start of the field's object, so filtered
		// must equal row or value exactly, or no filter is added; for example, "CurrentBalance"
		// becomes { "Filter": {…}, "FieldName": "CurrentBalance".
		String fields = ("{ \"FieldName\": \"" + row + "\", \"FieldType\": \"String\" }, { \"FieldName\": \"" + value + "\", \"FieldType\": \"Number\" }")
				.replace("{ \"FieldName\": \"" + filtered + "\"", "{ \"Filter\": " + filter + ", \"FieldName\": \"" + filtered + "\"");
		// The same widget as widget(), with the value typed Number and summed.
		return rows(call("widget-data", "{ \"refresh\": true, \"dataSources\": [ " + QUICKBOOKS + " ], \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\","
				+ " \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + item + ", \"Fields\": [ " + fields + " ], \"SummarizationSpec\": {"
				+ " \"Rows\": [ { \"_type\": \"SummarizationRegularFieldType\", \"FieldName\": \"" + row + "\" } ], \"Values\": [ { \"_type\": \"SummarizationValueFieldType\","
				+ " \"FieldName\": \"" + value + "\", \"AggregationType\": \"Sum\" } ] } } }, " + credentials("qb", "") + " }"));
	}

	private static String quickBooksRule(String type, String rule, String value)
	{
		// value is pasted as raw JSON, so a text needs its own quotes, as in "\"Inventory\"".
		return "{ \"_type\": \"" + type + "\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"" + rule + "\", \"Value\": " + value + " }";
	}

	/** A filter on a filterable field goes to the service as the query's WHERE. */
	@Test
	void quickBooksWidgetDataOfEntitiesFilteredByTheService() throws Exception
	{
		// A balance above 100 leaves only the Checking account.
		assertEquals(Arrays.asList(Arrays.asList("Checking", "Grand Total"), Arrays.asList(5200.5, 5200.5)),
				quickBooksFiltered(item("qb", "\"entity\": \"Account\"", ""), "Name", "CurrentBalance", "CurrentBalance", quickBooksRule("NumberFilterType", "AboveValue", "100")));
		// Only the Inventory items pass the Equals rule, with unit prices summing to 292.
		assertEquals(Arrays.asList(Arrays.asList("Inventory", "Grand Total"), Arrays.asList(292.0, 292.0)),
				quickBooksFiltered(item("qb", "\"entity\": \"Item\"", ""), "Type", "UnitPrice", "Type", quickBooksRule("StringFilterType", "Equals", "\"Inventory\"")));
	}

	@Test
	void quickBooksChildrenOfferTheEntitiesAndTheReportsEachOfWhichLoads() throws Exception
	{
		// The root offers 15 children, and each of the eight reports is looked up among them by
		// DisplayName.
		ArrayList children = (ArrayList) children(QUICKBOOKS, root("qb", QUICKBOOKS), credentials("qb", ""));
		List<String> reports = Arrays.asList("AccountListDetail", "BalanceSheet", "CashFlow", "GeneralLedger", "InventoryValuationSummary", "ProfitAndLoss",
				"TransactionList", "TrialBalance");
		assertEquals(15, children.size());

		// each report offered gives the lines of its file; InventoryValuationSummary's each once, the top ones and
		// the one in a section (its TOTAL line dropped)
		List<Object> lines = new ArrayList<>();
		for (String report : reports)
		{
			// A report that is missing gives index -1, and get then throws, which fails the test.
			HashMap child = (HashMap) children.get(each(children, "DisplayName").indexOf(report));
			String item = NativeJSONUtility.serialize(child.get("DataSourceItem"));
			Object widget = widget(QUICKBOOKS, item, "account", "amount", "Number", "Sum", credentials("qb", ""));
			// Each report records its line count, which is the labels minus Grand Total, except
			// InventoryValuationSummary, which records all of its rows.
			lines.add(report.equals("InventoryValuationSummary") ? rows(widget) : column(widget, 0).size() - 1);
		}
		// The results are in the order of reports, so the summary sits fifth: 250 + 250 + 18.75 =
		// 518.75.
		assertEquals(Arrays.asList(5, 5, 3, 4, Arrays.asList(Arrays.asList("Garden Pump", "Rock Fountain", "Sprinkler Heads", "Grand Total"),
				Arrays.asList(250.0, 250.0, 18.75, 518.75)), 5, 5, 7), lines);
	}

	/** A report is asked for without a filter, so its filters are applied to the rows it gives. */
	@Test
	void quickBooksWidgetDataOfAReportFilteredOnItsRows() throws Exception
	{
		String report = item("qb", "\"entity\": \"ProfitAndLoss\"", "\"start_date\": \"2024-01-01\", \"end_date\": \"2024-03-31\"");

		// Above 2000 keeps 5160.75, 2700 and 6346 and drops 1635 and 120.25, for a total of
		// 14206.75.
		assertEquals(Arrays.asList(Arrays.asList("Net Income", "Rent", "Sales", "Grand Total"), Arrays.asList(5160.75, 2700.0, 6346.0, 14206.75)),
				quickBooksFiltered(report, "account", "amount", "amount", quickBooksRule("NumberFilterType", "AboveValue", "2000")));
	}

	// ---- Appfigures

	private static final String APPFIGURES = source("af", "APPFIGURES", "");

	@Test
	void appFiguresChildrenAreThePresets() throws Exception
	{
		// The presets are the children of the Appfigures root.
		ArrayList presets = (ArrayList) children(APPFIGURES, root("af", APPFIGURES), credentials("af", ""));

		assertEquals(12, presets.size());
		assertEquals(Arrays.asList("Products", "Sales by Date", "Sales by Country"), each(presets, "DisplayName").subList(0, 3));
		// In Java the text holds one backslash, which the item built later matches by escaping it
		// twice, once for Java and once for JSON.
		assertEquals("/reviews\\reviews", ((HashMap) ((HashMap) ((HashMap) presets.get(11)).get("DataSourceItem")).get("Properties")).get("Path"));
	}

	@Test
	void appFiguresWidgetDataOfTheSalesByCountryReportOverADateRange() throws Exception
	{
		// startDate carries a time and endDate is a plain date; both are given as Parameters.
		String sales = item("af", "\"Path\": \"/sales/countries\"", "\"startDate\": \"2024-03-01T00:00:00\", \"endDate\": \"2024-03-02\"");

		// Downloads by country: 10 + 5 + 100 = 115.
		assertEquals(Arrays.asList(Arrays.asList("DE", "GB", "US", "Grand Total"), Arrays.asList(10.0, 5.0, 100.0, 115.0)),
				rows(widget(APPFIGURES, sales, "country", "downloads", "Number", "Sum", credentials("af", ""))));
	}

	@Test
	void appFiguresWidgetDataOfTheReviewsOfAProduct() throws Exception
	{
		String reviews = item("af", "\"Path\": \"/reviews\\\\reviews\"", "\"products\": \"1001\"");

		// Grand Total is 13/3, the average over all rows, not 4.5, the mean of the two version
		// averages.
		assertEquals(Arrays.asList(Arrays.asList("2.1", "2.2", "Grand Total"), Arrays.asList(4.0, 5.0, 13 / 3.0)),
				rows(widget(APPFIGURES, reviews, "version", "stars", "Number", "Avg", credentials("af", ""))));
	}

	@Test
	void appFiguresVerifyConnection() throws Exception
	{
		// An empty object means the token was accepted.
		assertEquals(new HashMap(), call("verify-connection", "{ \"dataSource\": " + APPFIGURES + ", " + credentials("af", "") + " }"));
	}

	/** The presets read as CSV from paths of their own (the events as TSV), the reviews summary too. */
	@Test
	void appFiguresWidgetDataOfTheRegionsEventsAdsAndReviewsSummaryPresets() throws Exception
	{
		String token = credentials("af", "");

		// Downloads by region: 150 + 30 = 180.
		assertEquals(Arrays.asList(Arrays.asList("Americas", "Europe", "Grand Total"), Arrays.asList(150.0, 30.0, 180.0)),
				rows(widget(APPFIGURES, item("af", "\"Path\": \"/sales/regions\"", ""), "region", "downloads", "Number", "Sum", token)));
		// Counts the events by caption: 1 + 2 + 1 = 4; id is typed Number, but CountRows only
		// counts rows.
		assertEquals(Arrays.asList(Arrays.asList("Featured", "Price drop", "Release", "Grand Total"), Arrays.asList(1.0, 2.0, 1.0, 4.0)),
				rows(widget(APPFIGURES, item("af", "\"Path\": \"/events\"", ""), "caption", "id", "Number", "CountRows", token)));
		// Spend by campaign: 64.75 + 5 + 12 = 81.75.
		assertEquals(Arrays.asList(Arrays.asList("Hikers", "Outdoors", "Savers", "Grand Total"), Arrays.asList(64.75, 5.0, 12.0, 81.75)),
				rows(widget(APPFIGURES, item("af", "\"Path\": \"/iads\"", ""), "campaign", "spend", "Number", "Sum", token)));
		// Stars by country for product 1001: 3 + 10 = 13.
		assertEquals(Arrays.asList(Arrays.asList("DE", "US", "Grand Total"), Arrays.asList(3.0, 10.0, 13.0)),
				rows(widget(APPFIGURES, item("af", "\"Path\": \"/reviews\"", "\"products\": \"1001\""), "iso", "stars", "Number", "Sum", token)));
	}

	/** Sales over dates that have none and reviews of a product that has none: empty tables. */
	@Test
	void appFiguresWidgetDataOfNoSalesAndNoReviews() throws Exception
	{
		String sales = item("af", "\"Path\": \"/sales/countries\"", "\"startDate\": \"2023-01-01\", \"endDate\": \"2023-01-31\"");
		String reviews = item("af", "\"Path\": \"/reviews\\\\reviews\"", "\"products\": \"1003\"");
		// An empty table still has a Grand Total label, with a null value.
		List<Object> empty = Arrays.asList(Arrays.asList("Grand Total"), Arrays.asList((Object) null));

		assertEquals(empty, rows(widget(APPFIGURES, sales, "country", "downloads", "Number", "Sum", credentials("af", ""))));
		assertEquals(empty, rows(widget(APPFIGURES, reviews, "version", "stars", "Number", "Avg", credentials("af", ""))));
	}

	// ---- data.world

	private static final String DATA_WORLD = source("dw", "DATA_DOT_WORLD", "");
	private static final String DATA_WORLD_TOKEN = credentials("dw", "");
	/**
	 * A data.world item is chosen by its owner, dataset and table properties.
	 */
	private static final String ORDERS = item("dw", "\"owner\": \"lorvo\", \"datasetId\": \"retail-sales\", \"tableName\": \"orders\"", "");

	@Test
	void dataWorldChildrenAreTheOwnDatasetsThenTheirTables() throws Exception
	{
		// 52 datasets: two pages of 50
		ArrayList datasets = (ArrayList) children(DATA_WORLD, root("dw", DATA_WORLD), DATA_WORLD_TOKEN);
		// The datasets arrive in two pages, and the last of them is the dataset whose tables are
		// listed next.
		assertEquals(52, datasets.size());
		HashMap sales = (HashMap) datasets.get(51);
		assertEquals("Retail sales", sales.get("DisplayName"));

		// The dataset that children printed, serialized back, becomes the parent item of its own
		// tables.
		Object tables = children(DATA_WORLD, NativeJSONUtility.serialize(sales), DATA_WORLD_TOKEN);
		assertEquals(Arrays.asList("orders", "stores"), each(tables, "DisplayName"));
	}

	/** The query's CSV answer reaches the loader (the response stream block was empty). */
	@Test
	void dataWorldSchemaOfATableFromItsRows() throws Exception
	{
		Object fields = call("schema", "{ \"dataSources\": [ " + DATA_WORLD + " ], \"dataSourceItem\": " + ORDERS + ", " + DATA_WORLD_TOKEN + " }");

		// The types are guessed from the rows of the query's answer.
		assertEquals(Arrays.asList("order_id", "region", "product", "amount", "order_date"), each(fields, "FieldName"));
		assertEquals(Arrays.asList("Number", "String", "String", "Number", "Date"), each(fields, "FieldType"));
	}

	@Test
	void dataWorldWidgetDataAggregatedByTheService() throws Exception
	{
		// 160 + 150 + 145.5 = 455.5.
		assertEquals(Arrays.asList(Arrays.asList("East", "North", "South", "Grand Total"), Arrays.asList(160.0, 150.0, 145.5, 455.5)),
				rows(widget(DATA_WORLD, ORDERS, "region", "amount", "Number", "Sum", DATA_WORLD_TOKEN)));
	}

	@Test
	void dataWorldQuickFilter() throws Exception
	{
		// A widget with only the filtered field and no SummarizationSpec, asking for the distinct
		// regions.
		Object filter = call("quick-filter", "{ \"dataSources\": [ " + DATA_WORLD + " ], \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\","
				+ " \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + ORDERS + ", \"Fields\": [ { \"FieldName\": \"region\", \"FieldType\": \"String\" } ] } },"
				+ " \"quickFilter\": { \"FieldName\": \"region\" }, " + DATA_WORLD_TOKEN + " }");

		assertEquals(Arrays.asList("East", "North", "South"), values(filter));
	}

	@Test
	void dataWorldVerifyConnectionIsNotImplemented() throws Exception
	{
		// The call exits with 1 and carries the message in errorMessage.
		HashMap error = (HashMap) Jobs.run(dir, "verify-connection", "{ \"dataSource\": " + DATA_WORLD + ", " + DATA_WORLD_TOKEN + " }", 1);

		assertEquals("VerifyConnection is not implemented", error.get("errorMessage"));
	}

	/** The service groups the dates by DATE_TRUNC(order_date, 'month'). */
	@Test
	void dataWorldWidgetDataGroupsADateByMonth() throws Exception
	{
		// The row is a SummarizationDateFieldType with Month, unlike the regular row fields of
		// widget().
		String request = "{ \"refresh\": true, \"dataSources\": [ " + DATA_WORLD + " ], \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\","
				+ " \"DataSpec\": { \"_type\": \"TabularDataSpecType\", \"DataSourceItem\": " + ORDERS + ", \"Fields\": [ { \"FieldName\": \"order_date\", \"FieldType\": \"Date\" },"
				+ " { \"FieldName\": \"amount\", \"FieldType\": \"Number\" } ], \"SummarizationSpec\": { \"Rows\": [ { \"_type\": \"SummarizationDateFieldType\","
				+ " \"FieldName\": \"order_date\", \"DateAggregationType\": \"Month\" } ], \"Values\": [ { \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"amount\","
				+ " \"AggregationType\": \"Sum\" } ] } } }, " + DATA_WORLD_TOKEN + " }";
		Object result = call("widget-data", request);

		// A date label is an object; its "value" is the start of the month at midnight UTC.
		assertEquals("2024-02-01T00:00:00.000Z", ((HashMap) column(result, 0).get(1)).get("value"));
		// Three months: 220 + 130 + 105.5 = 455.5.
		assertEquals(Arrays.asList(220.0, 130.0, 105.5, 455.5), column(result, 1));
	}
}
