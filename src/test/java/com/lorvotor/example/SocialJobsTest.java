package com.lorvotor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Facebook, Instagram and LinkedIn jobs through the example host against the stand-ins of the
 * Graph API and of the LinkedIn API (stubs/data/facebook, stubs/data/linkedin), with a token the
 * host holds.
 */
@Timeout(60)
class SocialJobsTest extends StandInJobs
{
	private static String dataSource(String provider, String properties)
	{
		return "{ \"_type\": \"DataSourceType\", \"Id\": \"ds\", \"Provider\": \"" + provider + "\", \"Properties\": { " + properties + " }, \"Settings\": {} }";
	}

	private Object run(String call, String token, String json, int exitCode) throws Exception
	{
		return Jobs.run(dir, call, "{ \"credentials\": { \"ds\": { \"type\": \"token\", \"Token\": { \"_type\": \"TokenState\", \"token\": { \"access_token\": \""
			+ token + "\" } } } }, \"refresh\": true, " + json + " }", exitCode);
	}

	private ArrayList children(String provider) throws Exception
	{
		return (ArrayList) run("children", "t1", "\"dataSource\": " + dataSource(provider, "") + ", \"dataSourceMetaDataItem\": { \"Id\": \"ds\", "
			+ "\"ItemType\": \"METADATA-ITEM-TYPE-DATASOURCE\", \"IsContainer\": true, \"DataSource\": " + dataSource(provider, "") + " }", 0);
	}

	private static String date(String day)
	{
		return "{ \"_type\": \"date\", \"value\": \"" + day + "T00:00:00.000Z\" }";
	}

	/** A hierarchy of the XMLA spec, with its filter when one is given. */
	private static String hierarchy(String name, String filter)
	{
		return "{ \"_type\": \"XmlaHierarchyType\", \"UniqueName\": \"" + name + "\", \"Caption\": \"" + name + "\""
			+ (filter == null ? "" : ", \"XmlaFilter\": { \"Filter\": " + filter + " }") + " }";
	}

	private static String selected(String value)
	{
		return "{ \"_type\": \"XmlaRegularFilterType\", \"FilterType\": \"SelectedValues\", \"SelectedValues\": [ { \"Name\": \"" + value + "\", \"Value\": \"" + value + "\" } ] }";
	}

	/**
	 * The request for an XMLA widget on the item of the data source: the rows and measures named
	 * (or one measure's JSON object), over the days from-to of the date field; extra is added to the
	 * request (a quick filter).
	 */
	private Object widget(String call, String dataSource, String item, String dateField, String from, String to, String rows, String measures, String extra) throws Exception
	{
		StringBuilder m = new StringBuilder(measures.startsWith("{") ? measures : "");
		for (String measure : m.length() > 0 || measures.isEmpty() ? new String[0] : measures.split(","))
			m.append(m.length() == 0 ? "" : ", ").append("{ \"UniqueName\": \"" + measure + "\", \"Caption\": \"" + measure + "\" }");
		return run(call, "t1", "\"dataSources\": [ " + dataSource + " ], " + extra + "\"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"DataSpec\": { \"_type\": \"XmlaDataSpecType\", "
			+ "\"DataSourceItem\": { \"_type\": \"DataSourceItemType\", \"Id\": \"i\", \"DataSourceId\": \"ds\", " + item + " }, "
			+ "\"DataFilters\": [ { \"_type\": \"XmlaHierarchyType\", \"UniqueName\": \"" + dateField + "\", \"DimensionType\": \"Date\", \"XmlaFilter\": { \"Filter\": "
			+ "{ \"_type\": \"XmlaDateFilterType\", \"FilterType\": \"FilterByRule\", \"RuleType\": \"CustomRange\", \"CustomDateRange\": { \"From\": " + date(from) + ", \"To\": " + date(to) + " } } } } ], "
			+ "\"Rows\": [ " + rows + " ], \"Measures\": [ " + m + " ] } }", widgetExitCode);
	}

	/** The labels or values of each column of a widget-data result. */
	private static List<Object> table(Object result)
	{
		ArrayList<Object> table = new ArrayList<Object>();
		for (Object column : Jobs.columns(result))
			table.add(((HashMap) column).containsKey("Labels") ? ((HashMap) column).get("Labels") : ((HashMap) column).get("Values"));
		return table;
	}

	private static final String FACEBOOK = dataSource("FACEBOOK", "\"adAccountId\": \"act_11\"");
	private static final String FACEBOOK_ITEM = "\"Properties\": { \"adAccountId\": \"act_11\" }, \"Parameters\": {}";

	private Object facebook(String rows, String measures, String extra) throws Exception
	{
		return widget(extra.isEmpty() ? "widget-data" : "quick-filter", FACEBOOK, FACEBOOK_ITEM, "date_start", "2024-05-01", "2024-05-31", rows, measures, extra);
	}

	@Test
	void facebookChildrenAreTheAdAccountsOfEveryPage() throws Exception
	{
		ArrayList accounts = children("FACEBOOK");

		assertEquals(Arrays.asList("act_11", "act_12", "act_13"), Jobs.values(accounts, "Id"));
		assertEquals(Arrays.asList("Shop", "Books", "Old shop"), Jobs.values(accounts, "DisplayName"));
	}

	@Test
	void facebookInsightsSumTheCampaignsWithinTheDateRange() throws Exception
	{
		Object result = facebook(hierarchy("campaign_name", null), "spend,impressions", "");

		assertEquals(Arrays.asList(Arrays.asList("Spring", "Summer"), Arrays.asList(12.0, 1.5), Arrays.asList(420.0, 50.0)), table(result));
	}

	@Test
	void facebookQuickFilterListsTheAdsOfTheDateRange() throws Exception
	{
		HashMap result = (HashMap) facebook(hierarchy("campaign_name", null), "spend", "\"xmlaQuickFilter\": " + hierarchy("ad_name", null) + ", ");

		assertEquals(Arrays.asList("Beach", "Roses", "Tulips"), Jobs.values(result.get("Values"), "Value"));
	}

	/**
	 * The campaigns' settings joined to the insights by campaign id; a filter on a campaign sent as
	 * the service's filtering; the cost per link click summed as spend over link clicks.
	 */
	@Test
	void facebookJoinsCampaignsSendsTheFilteringAndDividesTheCostPerAction() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("ACTIVE", "PAUSED"), Arrays.asList(12.0, 1.5)), table(facebook(hierarchy("campaign.status", null), "spend", "")));
		assertEquals(Arrays.asList(Arrays.asList("Spring"), Arrays.asList(8.0), Arrays.asList(1.5)),
			table(facebook(hierarchy("campaign_name", selected("Spring")), "actions:link_click,cost_per_actions:link_click", "")));
	}

	@Test
	void instagramChildrenArePagesWithABusinessAccount() throws Exception
	{
		ArrayList pages = children("INSTAGRAM");

		assertEquals(Arrays.asList("501", "503"), Jobs.values(pages, "Id"));
		assertEquals("602", ((HashMap) ((HashMap) ((HashMap) pages.get(1)).get("DataSourceItem")).get("Parameters")).get("ig-user-id"));
	}

	private Object instagram(String to, String rows, String measures) throws Exception
	{
		return widget("widget-data", dataSource("INSTAGRAM", ""), "\"Properties\": {}, \"Parameters\": { \"page\": \"501\", \"ig-user-id\": \"601\" }", "end_time", "2024-05-01", to, rows, measures, "");
	}

	/** Forty days are asked in two windows of at most 30 days, the second from the first's end. */
	@Test
	void instagramInsightsOfADateRangeComeInWindowsOfThirtyDays() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("impressions", "reach"), Arrays.asList(125.0, 45.0)), table(instagram("2024-06-09", hierarchy("metric", null), "value")));
	}

	@Test
	void instagramMediaOfEveryPageByType() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("IMAGE", "VIDEO"), Arrays.asList(17.0, 4.0)), table(instagram("2024-05-31", hierarchy("m.media_type", null), "m.like_count")));
	}

	@Test
	void instagramAccount() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("shop"), Arrays.asList(120.0)), table(instagram("2024-05-31", hierarchy("username", null), "followers_count")));
	}

	/** The last window asks no further than the range end, also where the first window reaches it. */
	@Test
	void instagramInsightsStopAtTheEndOfTheDateRange() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("impressions", "reach"), Arrays.asList(75.0, 45.0)), table(instagram("2024-06-03", hierarchy("metric", null), "value")));
		assertEquals(Arrays.asList(Arrays.asList("impressions", "reach"), Arrays.asList(30.0, 20.0)), table(instagram("2024-05-01", hierarchy("metric", null), "value")));
	}

	/** The exit code that widget expects of the host. */
	private int widgetExitCode;

	@Test
	void facebookUnknownAdAccountGivesTheServicesError() throws Exception
	{
		widgetExitCode = 1;
		HashMap error = (HashMap) widget("widget-data", dataSource("FACEBOOK", "\"adAccountId\": \"act_99\""), "\"Properties\": { \"adAccountId\": \"act_99\" }, \"Parameters\": {}",
			"date_start", "2024-05-01", "2024-05-31", hierarchy("campaign_name", null), "spend", "");

		assertTrue(((String) error.get("errorMessage")).contains("Object with ID 'act_99' does not exist"), (String) error.get("errorMessage"));
	}

	/** A calculated measure alone asks the service for no field: the provider's error, no exception. */
	@Test
	void facebookCalculatedMeasureAloneGivesNoDataRequested() throws Exception
	{
		widgetExitCode = 1;
		HashMap error = (HashMap) facebook("", "{ \"UniqueName\": \"two\", \"Caption\": \"two\", \"IsCalculated\": true, \"Expression\": \"1+1\" }", "");

		assertEquals("No data has been requested", error.get("errorMessage"));
	}

	private static final String LINKEDIN = dataSource("LINKEDIN", "\"adAccountId\": \"urn:li:sponsoredAccount:5001\"");

	private Object linkedIn(String to, String rows, String measures) throws Exception
	{
		return widget("widget-data", LINKEDIN, "\"Properties\": { \"adAccountId\": \"urn:li:sponsoredAccount:5001\", \"organizationUrn\": \"urn:li:organization:77\" }, \"Parameters\": {}",
			"date", "2024-05-01", to, rows, measures, "");
	}

	@Test
	void linkedInChildrenAreTheAdAccountsOfEveryPage() throws Exception
	{
		ArrayList accounts = children("LINKEDIN");

		assertEquals(11, accounts.size());
		assertEquals(Arrays.asList("urn:li:sponsoredAccount:5001", "Shop ads"), Arrays.asList(((HashMap) accounts.get(0)).get("Id"), ((HashMap) accounts.get(0)).get("DisplayName")));
		assertEquals("urn:li:organization:78", ((HashMap) ((HashMap) accounts.get(10)).get("Properties")).get("organizationUrn"));
	}

	@Test
	void linkedInAdAnalyticsByMonthWithinTheDateRange() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList(5.0, 6.0), Arrays.asList(280.0, 90.0)), table(linkedIn("2024-06-30", hierarchy("date.month", null), "impressions")));
	}

	/** A filter on a campaign asks the analytics of that campaign alone. */
	@Test
	void linkedInAdAnalyticsOfAFilteredCampaign() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("urn:li:sponsoredCampaign:602"), Arrays.asList(100.0), Arrays.asList(3.0)),
			table(linkedIn("2024-05-31", hierarchy("CAMPAIGN", selected("urn:li:sponsoredCampaign:602")), "impressions,clicks")));
	}

	@Test
	void linkedInCampaignsOfTheAccount() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("Spring", "Summer"), Arrays.asList("ACTIVE", "PAUSED")),
			table(linkedIn("2024-05-31", hierarchy("cgn.name", null) + ", " + hierarchy("cgn.status", null), "")));
	}

	@Test
	void linkedInPostsOfTheAccountsOrganization() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("urn:li:ugcPost:801", "urn:li:ugcPost:802"), Arrays.asList("PUBLISHED", "DRAFT")),
			table(linkedIn("2024-05-31", hierarchy("pst.urn", null) + ", " + hierarchy("pst.lifecycleState", null), "")));
	}

	@Test
	void linkedInVerifyConnectionAsksForTheMember() throws Exception
	{
		assertEquals(new HashMap(), run("verify-connection", "t1", "\"dataSource\": " + LINKEDIN, 0));
		assertTrue(((String) ((HashMap) run("verify-connection", "", "\"dataSource\": " + LINKEDIN, 1)).get("errorMessage")).contains("Invalid access token"));
	}

	/** The editor offers the entities of the ad account beside the ad analytics. */
	@Test
	void linkedInDimensionsAreTheAdAnalyticsAndTheEntities() throws Exception
	{
		Object dimensions = run("xmla-dimensions", "t1", "\"dataSource\": " + LINKEDIN + ", \"dataSourceItem\": { \"_type\": \"DataSourceItemType\", \"Id\": \"i\", \"DataSourceId\": \"ds\", \"Properties\": {} }", 0);

		assertEquals(Arrays.asList("Ad Analytics", "Conversions", "Creatives", "Campaigns", "Campaign Groups"), Jobs.values(dimensions, "UniqueName"));
	}

	/**
	 * The account's conversions, the campaign groups joined to the analytics, and the creatives
	 * whose status and name are looked up from their post or InMail content and whose group from
	 * their campaign.
	 */
	@Test
	void linkedInConversionsCampaignGroupsAndCreatives() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("Purchase", "Signup"), Arrays.asList("PURCHASE", "LEAD")), table(linkedIn("2024-05-31", hierarchy("csn.name", null) + ", " + hierarchy("csn.type", null), "")));
		assertEquals(Arrays.asList(Arrays.asList("Always on"), Arrays.asList(280.0)), table(linkedIn("2024-05-31", hierarchy("grp.name", null), "impressions")));
		assertEquals(Arrays.asList(Arrays.asList("Spring post", "Summer letter"), Arrays.asList("ACTIVE", null), Collections.nCopies(2, "urn:li:sponsoredCampaignGroup:701")),
			table(linkedIn("2024-05-31", hierarchy("ctv.derived_name", null) + ", " + hierarchy("ctv.status", null) + ", " + hierarchy("ctv.campaignGroup", null), "")));
	}

	/** Each ad account lists its own campaign groups and creatives only, a creative's group through the account's campaigns. */
	@Test
	void linkedInCampaignGroupsAndCreativesOfEachAccount() throws Exception
	{
		String books = "\"adAccountId\": \"urn:li:sponsoredAccount:5002\"";

		assertEquals(Arrays.asList(Arrays.asList("Always on")), table(linkedIn("2024-05-31", hierarchy("grp.name", null), "")));
		assertEquals(Arrays.asList(Arrays.asList("Launch")), table(widget("widget-data", dataSource("LINKEDIN", books), "\"Properties\": { " + books + " }, \"Parameters\": {}",
			"date", "2024-05-01", "2024-05-31", hierarchy("grp.name", null), "", "")));
		assertEquals(Arrays.asList(Arrays.asList("Autumn video"), Arrays.asList("urn:li:sponsoredCampaignGroup:702")), table(widget("widget-data", dataSource("LINKEDIN", books),
			"\"Properties\": { " + books + " }, \"Parameters\": {}", "date", "2024-05-01", "2024-05-31", hierarchy("ctv.derived_name", null) + ", " + hierarchy("ctv.campaignGroup", null), "", "")));
	}

	/** Member facets of the analytics are named by their lookups: industries and geo by ids, all functions; the countries' list. */
	@Test
	void linkedInAdAnalyticsByMemberFacetsAndTheStandardizedData() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("Software Development", "Technology"), Arrays.asList(180.0, 100.0)), table(linkedIn("2024-05-31", hierarchy("MEMBER_INDUSTRY", null), "impressions")));
		assertEquals(Arrays.asList(Arrays.asList("Germany", "United States"), Arrays.asList(40.0, 240.0)), table(linkedIn("2024-05-31", hierarchy("MEMBER_COUNTRY_V2", null), "impressions")));
		assertEquals(Arrays.asList(Arrays.asList("Engineering", "Sales"), Arrays.asList(180.0, 100.0)), table(linkedIn("2024-05-31", hierarchy("MEMBER_JOB_FUNCTION", null), "impressions")));
		assertEquals(Arrays.asList(Arrays.asList("Germany", "United States"), Arrays.asList("de", "us")), table(linkedIn("2024-05-31", hierarchy("cnt.name", null) + ", " + hierarchy("cnt.countryCode", null), "")));
	}

	/** Filters on a campaign and on a campaign group: each lookup's ids filter the analytics. */
	@Test
	void linkedInAdAnalyticsOfACampaignAndACampaignGroup() throws Exception
	{
		assertEquals(Arrays.asList(Arrays.asList("Spring"), Arrays.asList("Always on"), Arrays.asList(180.0)),
			table(linkedIn("2024-05-31", hierarchy("cgn.name", selected("Spring")) + ", " + hierarchy("grp.name", selected("Always on")), "impressions")));
	}

	/** The analytics, asked without a count, come whole: 16 days by day. */
	@Test
	void linkedInAdAnalyticsOfMoreThanTenElements() throws Exception
	{
		assertEquals(Arrays.asList(490.0), table(linkedIn("2024-07-31", hierarchy("date", null), "impressions")).get(1));
	}
}
