/*
 * Drives the children, schema, xmla-dimensions, xmla-hierarchies, xmla-measures, widget-data,
 * quick-filter and verify-connection jobs for three Google providers, one nested class each. Every
 * request gets, through run, a credentials member with an access token for the data source's Id.
 * widget builds an XMLA data spec whose date hierarchy carries a custom date-range filter. Results
 * are read through Jobs.values and Jobs.columns, in the inherited dir.
 */
package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.controls.NativeJSONUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Google Analytics 4, Search Console and Google Ads jobs through the example host against the
 * stand-ins of stubs/ (data in stubs/data/google-analytics-4/, google-search-console/ and
 * google-ads/), with the access token of the user of stubs/data/google-sign-in/.
 */
class GoogleJobsTest extends StandInJobs
{
	private static String dataSource(String id, String provider)
	{
		return "{ \"_type\": \"DataSourceType\", \"Id\": \"" + id + "\", \"Provider\": \"" + provider + "\", \"Properties\": {}, \"Settings\": {} }";
	}

	/** Runs the call with the access token held for the data source DS. */
	private Object run(String ds, String accessToken, String call, String json, int exitCode) throws Exception
	{
		// The credentials are keyed by data source Id, so ds must equal the Id of the source in
		// json. json is appended as further members of one object, so it comes without enclosing
		// braces.
		return Jobs.run(dir, call, "{ \"credentials\": { \"" + ds + "\": { \"type\": \"token\", \"Token\": { \"_type\": \"TokenState\", \"token\": { \"access_token\": \""
			+ accessToken + "\" } } } }, " + json + " }", exitCode);
	}

	private Object run(String ds, String call, String json) throws Exception
	{
		// at-ana is the token for the usual calls; the five-argument run takes another token, as
		// with at-nobody in verify-connection.
		return run(ds, "at-ana", call, json, 0);
	}

	/** The children of the item; null: of the data source's root. */
	private ArrayList children(String ds, String dataSource, Object item) throws Exception
	{
		// With an item, that item is serialized back as the parent; with null, a container item
		// for the data source itself asks for the root.
		return (ArrayList) run(ds, "children", "\"dataSource\": " + dataSource + ", \"dataSourceMetaDataItem\": " + (item != null ? NativeJSONUtility.serialize(item)
			: "{ \"Id\": \"" + ds + "\", \"ItemType\": \"METADATA-ITEM-TYPE-DATASOURCE\", \"IsContainer\": true, \"DataSource\": " + dataSource + " }"));
	}

	/** A widget on the item with the rows and measures, over the days FROM to TO of the date hierarchy. */
	private static String widget(String dataSource, String item, String rows, String measures, String date, String from, String to)
	{
		// date must be a hierarchy text ending in " }". replaceFirst swaps that ending for the
		// Date dimension type and a CustomRange filter from from to to, each at midnight UTC. If
		// the ending does not match, no filter is added.
		return "\"dataSources\": [ " + dataSource + " ], \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"w\", \"DataSpec\": { \"_type\": \"XmlaDataSpecType\", "
			+ "\"Expiration\": 0, \"DataSourceItem\": " + item + ", \"Rows\": [ " + rows + " ], \"Measures\": [ " + measures + " ], \"DataFilters\": [ "
			+ date.replaceFirst(" }$", ", \"DimensionType\": \"Date\", \"XmlaFilter\": { \"Filter\": { \"_type\": \"XmlaDateFilterType\", \"FilterType\": \"FilterByRule\", "
				+ "\"RuleType\": \"CustomRange\", \"CustomDateRange\": { \"From\": { \"_type\": \"date\", \"value\": \"" + from + "T00:00:00.000Z\" }, "
				+ "\"To\": { \"_type\": \"date\", \"value\": \"" + to + "T00:00:00.000Z\" } } } } }") + " ] } }";
	}

	private static String hierarchy(String dimension, String name)
	{
		// UniqueName and Caption are both the name; dimension fills DimensionUniqueName.
		return "{ \"_type\": \"XmlaHierarchyType\", \"UniqueName\": \"" + name + "\", \"DimensionUniqueName\": \"" + dimension + "\", \"Caption\": \"" + name + "\" }";
	}

	private static String measures(String... names)
	{
		// One measure per name, with the name as its caption; the measures are joined with commas
		// for the Measures array.
		ArrayList<String> measures = new ArrayList<String>();
		for (String name : names)
			measures.add("{ \"UniqueName\": \"" + name + "\", \"Caption\": \"" + name + "\" }");
		return String.join(", ", measures);
	}

	private static ArrayList values(Object result, int column, String key)
	{
		// The row hierarchies take the first columns and each measure one column after them, so
		// the index depends on how many rows the widget has.
		return (ArrayList) ((HashMap) Jobs.columns(result).get(column)).get(key);
	}

	@Nested
	class Analytics4
	{
		private final String dataSource = dataSource("ga", "GOOGLE_ANALYTICS_4");
		/**
		 * Account 1001 and property 2001, the property that the sessions are reported for.
		 */
		private final String property = "{ \"_type\": \"DataSourceItemType\", \"Id\": \"2001\", \"DataSourceId\": \"ga\", \"Properties\": { \"ga4AccountId\": \"1001\", \"PropertyId\": \"2001\" },"
			+ " \"Parameters\": {} }";

		/** The sessions by country of the Shop web property in the first three days of March 2024. */
		private String widget()
		{
			return GoogleJobsTest.widget(dataSource, property, hierarchy("All", "country"), measures("sessions"), hierarchy("All", "date"), "2024-03-01", "2024-03-03");
		}

		@Test
		void childrenAreTheAccountsAndTheirProperties() throws Exception
		{
			ArrayList accounts = children("ga", dataSource, null);
			// The first account, Shop, is passed back as the parent to list its properties.
			assertEquals(Arrays.asList("Shop", "Blog"), Jobs.values(accounts, "DisplayName"));

			ArrayList properties = children("ga", dataSource, accounts.get(0));
			assertEquals(Arrays.asList("2001", "2002"), Jobs.values(properties, "Id"));
			assertEquals(Arrays.asList("Shop web", "Shop app"), Jobs.values(properties, "DisplayName"));
		}

		@Test
		void schemaIsTheReportFields() throws Exception
		{
			ArrayList fields = (ArrayList) run("ga", "schema", "\"dataSources\": [ " + dataSource + " ], \"dataSourceItem\": " + property);
			assertEquals(Arrays.asList("date", "country", "deviceCategory", "sessionSource", "activeUsers", "sessions", "screenPageViews"), Jobs.values(fields, "FieldName"));
			// date is typed Date, the other three dimensions String, and the three metrics Number.
			assertEquals(Arrays.asList("Date", "String", "String", "String", "Number", "Number", "Number"), Jobs.values(fields, "FieldType"));
		}

		@Test
		void theEditorOffersTheReportDimensionsUnderTheirCategory() throws Exception
		{
			String item = "\"dataSource\": " + dataSource + ", \"dataSourceItem\": " + property;

			// Every hierarchy sits under the single dimension All, the same DimensionUniqueName
			// that widget uses.
			assertEquals(Arrays.asList("All"), Jobs.values(run("ga", "xmla-dimensions", item), "UniqueName"));
			ArrayList hierarchies = (ArrayList) run("ga", "xmla-hierarchies", item);
			assertEquals(Arrays.asList("date", "country", "deviceCategory", "sessionSource"), Jobs.values(hierarchies, "UniqueName"));
			assertEquals(Arrays.asList("All", "All", "All", "All"), Jobs.values(hierarchies, "DimensionUniqueName"));
		}

		/** The report request goes through the provider's rate limiter, whose answer must reach the report, not a download. */
		@Test
		@Timeout(60)
		void widgetDataSumsTheSessionsByCountryOverTheDateRange() throws Exception
		{
			Object result = run("ga", "widget-data", widget());
			assertEquals(Arrays.asList("Spain", "United States"), values(result, 0, "Labels"));
			// Column 0 holds the country labels and column 1 the sessions measure.
			assertEquals(Arrays.asList(5.0, 30.0), values(result, 1, "Values"));
		}

		@Test
		void quickFilterListsTheCountries() throws Exception
		{
			HashMap values = (HashMap) run("ga", "quick-filter", widget() + ", \"xmlaQuickFilter\": " + hierarchy("All", "country"));
			assertEquals(Arrays.asList("Spain", "United States"), Jobs.values(values.get("Values"), "Value"));
		}

		@Test
		void verifyConnectionAsksForTheAccountOfTheToken() throws Exception
		{
			// An empty map is the answer for a connection that works.
			assertEquals(new HashMap(), run("ga", "verify-connection", "\"dataSource\": " + dataSource));

			// a token of no account: the authentication failed
			HashMap error = (HashMap) run("ga", "at-nobody", "verify-connection", "\"dataSource\": " + dataSource, 1);
			// An unknown token gives errorCode 2, and ds-id names the source.
			assertEquals(2, error.get("errorCode"));
			assertEquals("ga", ((HashMap) error.get("additionalInfo")).get("ds-id"));
		}
	}

	@Nested
	class SearchConsole
	{
		private final String dataSource = dataSource("gsc", "GOOGLE_SEARCH_CONSOLE");

		private String site(String siteUrl)
		{
			return "{ \"_type\": \"DataSourceItemType\", \"Id\": \"" + siteUrl + "\", \"DataSourceId\": \"gsc\", \"Properties\": { \"siteUrl\": \"" + siteUrl + "\" }, \"Parameters\": {} }";
		}

		@Test
		void childrenAreTheVerifiedSites() throws Exception
		{
			// The Ids are the site URLs as the service lists them.
			assertEquals(Arrays.asList("https://shop.example.com/", "sc-domain:example.org"), Jobs.values(children("gsc", dataSource, null), "Id"));
		}

		@Test
		void widgetDataGivesTheClicksImpressionsCtrAndPositionOfEachQueryOverTheDateRange() throws Exception
		{
			Object result = run("gsc", "widget-data", widget(dataSource, site("https://shop.example.com/"), hierarchy("All", "query"),
				measures("clicks", "impressions", "ctr", "position"), hierarchy("All", "date"), "2024-03-01", "2024-03-03"));

			assertEquals(Arrays.asList("running shoes", "trail boots", "wool socks"), values(result, 0, "Labels"));
			assertEquals(Arrays.asList(24.0, 8.0, 2.0), values(result, 1, "Values"));
			assertEquals(Arrays.asList(310.0, 85.0, 50.0), values(result, 2, "Values"));
			// ctr is clicks over impressions for each query: 24/310, 8/85, 2/50.
			assertEquals(Arrays.asList(24.0 / 310, 8.0 / 85, 2.0 / 50), values(result, 3, "Values"));
			// The expected positions are totals over impressions, for example 1150 / 310 for
			// running shoes and 550 / 85 for trail boots; wool socks expects 9.0 as it is.
			assertEquals(Arrays.asList(1150.0 / 310, 550.0 / 85, 9.0), values(result, 4, "Values"));
		}

		@Test
		void widgetDataReadsEveryPageOfTheDays() throws Exception
		{
			// 1001 days, one row each: a page of 1000 rows and a page of one
			Object result = run("gsc", "widget-data", widget(dataSource, site("sc-domain:example.org"), hierarchy("All", "date").replaceFirst(" }$", ", \"DateAggregationType\": \"Year\" }"),
				measures("clicks"), hierarchy("All", "date"), "2022-01-01", "2024-12-31"));

			// DateAggregationType Year groups the 1001 days into three yearly sums, and these sums
			// include the day on the second page.
			assertEquals(Arrays.asList(2549.0, 2556.0, 1902.0), values(result, 1, "Values"));
		}

		@Test
		void quickFilterListsTheQueriesOfTheDateRange() throws Exception
		{
			// The range starts a day later than in the widget-data test and still lists all three
			// queries.
			HashMap values = (HashMap) run("gsc", "quick-filter", widget(dataSource, site("https://shop.example.com/"), hierarchy("All", "query"), measures("clicks"),
				hierarchy("All", "date"), "2024-03-02", "2024-03-03") + ", \"xmlaQuickFilter\": " + hierarchy("All", "query"));
			assertEquals(Arrays.asList("running shoes", "trail boots", "wool socks"), Jobs.values(values.get("Values"), "Value"));
		}

		@Test
		void verifyConnectionAsksForTheAccountOfTheToken() throws Exception
		{
			assertEquals(new HashMap(), run("gsc", "verify-connection", "\"dataSource\": " + dataSource));
		}
	}

	/** The campaigns are those of a client customer, reached through its manager. */
	@Nested
	class Ads
	{
		private final String dataSource = dataSource("ads", "GOOGLE_ADS");
		private final String campaign = "{ \"_type\": \"DataSourceItemType\", \"Id\": \"campaign\", \"DataSourceId\": \"ads\", \"Properties\": { \"itemId\": \"campaign\","
			+ " \"customerId\": \"2000000002\", \"managerCustomerId\": \"1000000001\", \"hasDateSegment\": true }, \"Parameters\": {} }";

		/** The clicks and cost of the campaigns by the rows on the first two days of March 2024. */
		private String widget(String rows)
		{
			// The Segments date hierarchy gets the DATE data type in its Properties; the result
			// still ends in " }", so widget can still add the filter.
			return GoogleJobsTest.widget(dataSource, campaign, rows, measures("metrics.clicks", "metrics.cost_micros"),
				hierarchy("dim:Segments", "segments.date").replaceFirst(" }$", ", \"Properties\": { \"GoogleAdsFieldDataType\": \"DATE\" } }"), "2024-03-01", "2024-03-02");
		}

		@Test
		void childrenAreTheAccessibleCustomersWithTheClientsOfTheManager() throws Exception
		{
			ArrayList customers = children("ads", dataSource, null);

			assertEquals(Arrays.asList("1000000001", "2000000002", "3000000003", "4000000004"), Jobs.values(customers, "Id"));
			assertEquals(Arrays.asList("Agency", "Shoes Shop", "3000000003", "Own Shop"), Jobs.values(customers, "DisplayName"));
			// Level 0 marks the customers listed directly and level 1 the manager's clients;
			// 3000000003 has no name, so its Id stands as its display name.
			assertEquals(Arrays.asList(0, 1, 1, 0), Jobs.values(Jobs.values(customers, "Properties"), "level"));
			// A client customer carries its manager's Id in managerCustomerId.
			assertEquals("1000000001", ((HashMap) ((HashMap) ((HashMap) customers.get(1)).get("DataSourceItem")).get("Properties")).get("managerCustomerId"));
		}

		/** The service leaves empty lists out: customer has no attribute resources, customer_client no segments. */
		@Test
		void childrenOfAllResourcesAreEveryResourceOfTheFieldCatalog() throws Exception
		{
			ArrayList resources = children("ads", dataSource, NativeJSONUtility.deserialize("{ \"Id\": \"all\", \"ItemType\": \"TYPE-ALL-RESOURCE\", \"IsContainer\": true,"
				+ " \"DataSource\": " + dataSource + ", \"DataSourceItem\": " + campaign + " }"));

			assertEquals(Arrays.asList("campaign", "customer", "customer_client"), Jobs.values(resources, "Id"));
			ArrayList properties = Jobs.values(Jobs.values(resources, "DataSourceItem"), "Properties");
			// attributesFrom lists the resource's own attributes first, then the related resources
			// from the catalog.
			assertEquals(Arrays.asList("Campaign, Customer", "Customer", "Customer Client, Customer"), Jobs.values(properties, "attributesFrom"));
			// customer_client has no segments and so no date segment.
			assertEquals(Arrays.asList(true, true, false), Jobs.values(properties, "hasDateSegment"));
		}

		@Test
		void theEditorOffersTheDimensionsAndMeasuresOfCampaignsFromTheFieldCatalog() throws Exception
		{
			String item = "\"dataSource\": " + dataSource + ", \"dataSourceItem\": " + campaign;

			assertEquals(Arrays.asList("dim:Campaign", "dim:Customer", "dim:Segments"), Jobs.values(run("ads", "xmla-dimensions", item), "UniqueName"));
			ArrayList measures = (ArrayList) run("ads", "xmla-measures", item);
			assertEquals(Arrays.asList("metrics.clicks", "metrics.impressions", "metrics.cost_micros"), Jobs.values(measures, "UniqueName"));
			// Measure captions come from the catalog, not from the field names.
			assertEquals(Arrays.asList("Clicks", "Impressions", "Cost"), Jobs.values(measures, "Caption"));
		}

		@Test
		void widgetDataSumsTheCampaignsOfEveryPage() throws Exception
		{
			// 4 rows by campaign and day, in pages of 3
			Object result = run("ads", "widget-data", widget(hierarchy("dim:Campaign", "campaign.name") + ", " + hierarchy("dim:Segments", "segments.date")));

			assertEquals(Arrays.asList("Running", "Spring sale"), values(result, 0, "Labels"));
			// Columns 0 and 1 hold the campaign and date labels, so the two measures are columns 2
			// and 3.
			assertEquals(Arrays.asList(8.0, 20.0), values(result, 2, "Values"));
			assertEquals(Arrays.asList(3.0, 10.5), values(result, 3, "Values"));
		}

		@Test
		void quickFilterListsTheStatusesOfTheCampaigns() throws Exception
		{
			HashMap values = (HashMap) run("ads", "quick-filter", widget(hierarchy("dim:Campaign", "campaign.name")) + ", \"xmlaQuickFilter\": " + hierarchy("dim:Campaign", "campaign.status"));
			// The quick-filter hierarchy differs from the widget's rows: it is the campaign
			// status, not the name.
			assertEquals(Arrays.asList("ENABLED", "PAUSED"), Jobs.values(values.get("Values"), "Value"));
		}

		@Test
		void verifyConnectionListsTheAccessibleCustomers() throws Exception
		{
			// As with the other providers, an empty map means the connection works.
			assertEquals(new HashMap(), run("ads", "verify-connection", "\"dataSource\": " + dataSource));
		}
	}
}
