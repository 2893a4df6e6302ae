/*
 * Drives SharePoint jobs end to end against a local fake site whose handler answers only the exact
 * "METHOD path?query" strings registered in answers and returns 404 for anything else. start
 * registers canned verbose-JSON replies before each test. handle logs each request line into
 * requests and its X-RequestDigest header into digests, in arrival order. run fills a JSON request
 * template's placeholders and hands it to Jobs.run. Tests check the returned items or data columns
 * as well as the exact sequence of requests, so both the URLs the provider builds and the order it
 * calls them in are asserted.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.datalayer.providers.LocalServerJobs;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SharePoint jobs through ExampleHost against a small on-premises site on localhost
 * (/sites/s), answering its REST API (_api) in verbose JSON.
 */
class SharePointJobsTest extends LocalServerJobs
{
	/**
	 * The library's REST base. Its GUID matches the Id in the lists answer, which is how the
	 * provider reaches the folder and file keys built on this prefix.
	 */
	private static final String LIBRARY = "/sites/s/_api/web/lists(guid'11111111-1111-1111-1111-111111111111')";
	/**
	 * The list's REST base. The apostrophe test copies every key that contains this prefix into a
	 * getByTitle form.
	 */
	private static final String LIST = "/sites/s/_api/web/lists(guid'22222222-2222-2222-2222-222222222222')";
	/**
	 * Bread appears twice (2.5 and 1), so grouping by Product gives Bread 3.5, Milk 3.5 and a
	 * total of 7.0, as the CSV widget test asserts.
	 */
	private static final String CSV = "Product,Amount\nBread,2.5\nMilk,3.5\nBread,1\n";

	/**
	 * Keys must match handle's raw method, path and query byte for byte, including
	 * percent-encoding and parameter order, or the request gets a 404.
	 */
	private final Map<String, String> answers = new LinkedHashMap<String, String>();
	/**
	 * Holds every request line, including unanswered ones. Tests compare it to an exact list, so
	 * an extra or reordered call fails them.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Parallel to requests: index i holds the digest header of request i, or null when it had
	 * none.
	 */
	private final List<String> digests = new ArrayList<String>();

	/**
	 * Runs before each test, so a test may add or overwrite answers without affecting the others.
	 */
	@BeforeEach
	void start() throws IOException
	{
		// The digest value here is what the list widget test expects on its later getitems POST.
		answers.put("POST /sites/s/_api/contextinfo", "{\"d\":{\"GetContextWebInformation\":{\"FormDigestValue\":\"digest-1\",\"FormDigestTimeoutSeconds\":1800}}}");
		// The absolute Url embeds port() so that the subsite's address points back at this server.
		answers.put("GET /sites/s/_api/web/webs", "{\"d\":{\"results\":[{\"Title\":\"Team\",\"Url\":\"http://localhost:" + port() + "/sites/s/team\",\"ServerRelativeUrl\":\"/sites/s/team\"}]}}");
		// Documents has BaseType 1 and Tasks has BaseType 0; the children test expects them as
		// TYPE-LIBRARY and TYPE-LIST respectively.
		answers.put("GET /sites/s/_api/web/lists?$expand=RootFolder&$filter=Hidden%20eq%20false", "{\"d\":{\"results\":["
			+ "{\"Id\":\"11111111-1111-1111-1111-111111111111\",\"Title\":\"Documents\",\"BaseType\":1,\"RootFolder\":{\"ServerRelativeUrl\":\"/sites/s/Shared Documents\"}},"
			+ "{\"Id\":\"22222222-2222-2222-2222-222222222222\",\"Title\":\"Tasks\",\"BaseType\":0,\"RootFolder\":{\"ServerRelativeUrl\":\"/sites/s/Lists/Tasks\"}}]}}");
		// the folders come in two pages
		answers.put("GET " + LIBRARY + "/RootFolder/Folders?$expand=ListItemAllFields", "{\"d\":{\"results\":["
			+ "{\"Name\":\"Forms\",\"ServerRelativeUrl\":\"/sites/s/Shared Documents/Forms\",\"ListItemAllFields\":{}}],"
			+ "\"__next\":\"http://localhost:" + port() + LIBRARY + "/RootFolder/Folders?$expand=ListItemAllFields&$skiptoken=Paged%3dTRUE%26p_ID%3d2\"}}");
		// Second page, reached only by following the first page's __next link with its skiptoken.
		// Only this page holds the 2024 folder, with item Id 3.
		answers.put("GET " + LIBRARY + "/RootFolder/Folders?$expand=ListItemAllFields&$skiptoken=Paged%3dTRUE%26p_ID%3d2", "{\"d\":{\"results\":["
			+ "{\"Name\":\"2024\",\"ServerRelativeUrl\":\"/sites/s/Shared Documents/2024\",\"ListItemAllFields\":{\"Id\":3}}]}}");
		// Item Id 7 is what the children test expects in the file's items(7)/File address.
		answers.put("GET " + LIBRARY + "/RootFolder/Files?$expand=ListItemAllFields", "{\"d\":{\"results\":["
			+ "{\"Name\":\"sales.csv\",\"ServerRelativeUrl\":\"/sites/s/Shared Documents/sales.csv\",\"Length\":\"40\",\"TimeLastModified\":\"2024-05-01T10:00:00Z\",\"ListItemAllFields\":{\"Id\":7}}]}}");
		// This path is lower case and percent-encoded, unlike the ServerRelativeUrl values in the
		// answers, so it has to equal what the provider sends verbatim.
		answers.put("GET /sites/s/_api/web/GetFileByServerRelativeUrl('/sites/s/shared%20documents/sales.csv')",
			"{\"d\":{\"Name\":\"sales.csv\",\"ServerRelativeUrl\":\"/sites/s/Shared Documents/sales.csv\",\"Length\":\"40\",\"TimeLastModified\":\"2024-05-01T10:00:00Z\"}}");
		// The $value suffix returns the raw CSV text rather than JSON.
		answers.put("GET /sites/s/_api/web/GetFileByServerRelativeUrl('/sites/s/shared%20documents/sales.csv')/$value", CSV);
		// Two fields, Title and Hours, whose internal names are the ones the view and the getitems
		// $select use.
		answers.put("GET " + LIST + "/fields", "{\"d\":{\"results\":["
			+ "{\"InternalName\":\"Title\",\"StaticName\":\"Title\",\"EntityPropertyName\":\"Title\",\"Title\":\"Title\",\"TypeAsString\":\"Text\",\"FieldTypeKind\":2},"
			+ "{\"InternalName\":\"Hours\",\"StaticName\":\"Hours\",\"EntityPropertyName\":\"Hours\",\"Title\":\"Hours\",\"TypeAsString\":\"Number\",\"FieldTypeKind\":9}]}}");
		// The default view's ViewFields give the Title and Hours columns that getitems then
		// selects, with ID added.
		answers.put("GET " + LIST + "/views?$expand=ViewFields", "{\"d\":{\"results\":[{\"Id\":\"v1\",\"Title\":\"All Items\",\"DefaultView\":true,\"ViewQuery\":\"\","
			+ "\"ViewFields\":{\"Items\":{\"results\":[\"Title\",\"Hours\"]},\"SchemaXml\":\"<FieldRef Name=\\\"Title\\\" /><FieldRef Name=\\\"Hours\\\" />\"}}]}}");
		// Plan appears twice (2 and 1.5), so grouping by Title gives Build 5.0, Plan 3.5 and a
		// total of 8.5.
		answers.put("POST " + LIST + "/getitems?%24expand=&%24select=Title%2CHours%2CID",
			"{\"d\":{\"results\":[{\"ID\":1,\"Title\":\"Plan\",\"Hours\":2},{\"ID\":2,\"Title\":\"Build\",\"Hours\":5},{\"ID\":3,\"Title\":\"Plan\",\"Hours\":1.5}]}}");
		// Three people, two in Sales and one in IT, so counting by department yields IT 1, Sales 2
		// and a total of 3.
		answers.put("GET /sites/s/_api/search/query?sourceid=%27b09a7990-05ea-4af9-81ef-edfab16c4e31%27&selectproperties=%27department%2Cpreferredname%27&rowlimit=500&querytext=%27*%27",
			"{\"d\":{\"query\":{\"PrimaryQueryResult\":{\"RelevantResults\":{\"RowCount\":3,\"TotalRows\":3,\"Table\":{\"Rows\":{\"results\":[" + person("Sales", "Ann") + ","
			+ person("Sales", "Bob") + "," + person("IT", "Cy") + "]}}}}}}}");
	}

	/**
	 * Builds one search result row with department and preferredname cells. The values are
	 * inserted unescaped, so they must not contain quotes.
	 */
	private static String person(String department, String name)
	{
		return "{\"Cells\":{\"results\":[{\"Key\":\"department\",\"Value\":\"" + department + "\",\"ValueType\":\"Edm.String\"},"
			+ "{\"Key\":\"preferredname\",\"Value\":\"" + name + "\",\"ValueType\":\"Edm.String\"}]}}";
	}

	/**
	 * Uses the raw path and query so that encoded characters stay encoded, as in the answer keys.
	 * The request is logged before the lookup, so unmatched calls still show up in requests.
	 */
	protected void handle(HttpExchange exchange) throws IOException
	{
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
			+ (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
		requests.add(request);
		digests.add(exchange.getRequestHeaders().getFirst("X-RequestDigest"));
		String answer = answers.get(request);
		Jobs.answer(exchange, answer == null ? 404 : 200, answer);
	}

	/**
	 * PARENT_ITEM and DATA_SOURCE_ITEM both receive parentItem, so one argument serves either kind
	 * of template. The job is expected to exit with 0.
	 */
	private Object run(String call, String template, String parentType, String parentItem) throws Exception
	{
		String request = Jobs.resource(getClass(), template)
			.replace("PARENT_TYPE", parentType).replace("PARENT_ITEM", parentItem).replace("DATA_SOURCE_ITEM", parentItem).replace("PORT", String.valueOf(port()));
		return Jobs.run(dir, call, request, 0);
	}

	/**
	 * Reduces each returned item to "ItemType Id ListUrl ListItemUrl". Absent properties print as
	 * "null", which the expected strings rely on.
	 */
	private static List<String> items(Object result)
	{
		List<String> seen = new ArrayList<String>();
		for (Object o : (ArrayList) result)
		{
			HashMap item = (HashMap) o;
			HashMap dsItem = (HashMap) item.get("DataSourceItem");
			// a file is listed as the CSV data item over its SharePoint resource item
			if (dsItem.containsKey("ResourceItem"))
				dsItem = (HashMap) dsItem.get("ResourceItem");
			// For a file, this is the resource item's Properties, not those of the CSV wrapper.
			HashMap properties = (HashMap) dsItem.get("Properties");
			seen.add(item.get("ItemType") + " " + dsItem.get("Id") + " " + properties.get("ListUrl") + " " + properties.get("ListItemUrl"));
		}
		return seen;
	}

	private static List<Object> column(Object result, int index, String key)
	{
		// Returns the list stored under key, such as Labels or Values, in the data column at
		// index.
		return (List<Object>) ((HashMap) Jobs.columns(result).get(index)).get(key);
	}

	@Test
	void childrenOfTheSiteAreItsPeopleSubsitesLibrariesAndLists() throws Exception
	{
		String site = "http://localhost:" + port() + "/sites/s";
		// An empty parentItem removes the placeholder, so the data source itself is the parent.
		Object result = run("children", "children.json", "METADATA-ITEM-TYPE-DATASOURCE", "");

		// the list address of a library is its server-relative URL on the site's host
		assertEquals(Arrays.asList("TYPE-PEOPLE People:" + site + " null null",
			"TYPE-SITE " + site + "/team null null",
			"TYPE-LIBRARY " + site + "/_api/web/lists(guid'11111111-1111-1111-1111-111111111111')/RootFolder " + site + "/Shared Documents null",
			"TYPE-LIST " + site + "/_api/web/lists(guid'22222222-2222-2222-2222-222222222222') " + site + "/Lists/Tasks null"), items(result));
	}

	@Test
	void childrenOfThePeopleItemAreTheSiteUsersReadAsItsPeople() throws Exception
	{
		String site = "http://localhost:" + port() + "/sites/s";
		// Registered only for this test, after start, so no other test gets a site users answer.
		answers.put("GET /sites/s/_api/web/siteusers", "{\"d\":{\"results\":[{\"Id\":7,\"Title\":\"Ann\"},{\"Id\":8,\"Title\":\"Bob\"}]}}");
		// Index 0 is the People item of the site's children; it is passed back unchanged as the
		// parent.
		Object people = ((HashMap) ((ArrayList) run("children", "children.json", "METADATA-ITEM-TYPE-DATASOURCE", "")).get(0)).get("DataSourceItem");
		// The fragment ends with a comma because it is spliced into the template ahead of other
		// members.
		Object result = run("children", "children.json", "TYPE-PEOPLE", " \"DataSourceItem\": " + NativeJSONUtility.serialize(people) + ",");

		assertEquals(Arrays.asList("Ann", "Bob"), Jobs.values(result, "DisplayName"));
		assertEquals(Arrays.asList("TYPE-PEOPLE People:" + site + " null null", "TYPE-PEOPLE People:" + site + " null null"), items(result));
	}

	@Test
	void childrenOfALibraryAreItsFoldersOfEveryPageAndFilesWithoutTheFormsFolder() throws Exception
	{
		String site = "http://localhost:" + port() + "/sites/s";
		// The item Id is the server origin (the site URL with /sites/s removed) plus LIBRARY plus
		// /RootFolder, and IsLibrary marks it as a document library.
		Object result = run("children", "children.json", "TYPE-LIBRARY", " \"DataSourceItem\": { \"_type\": \"DataSourceItemType\", \"Id\": \"" + site.replace("/sites/s", "") + LIBRARY + "/RootFolder\","
			+ " \"DataSourceId\": \"sp\", \"Properties\": { \"ItemType\": \"List\", \"WebUrl\": \"" + site + "\", \"ListId\": \"11111111-1111-1111-1111-111111111111\", \"IsLibrary\": true }, \"Settings\": {} },");

		// The Forms folder from page one is absent, and the 2024 folder from page two is present.
		assertEquals(Arrays.asList("METADATA-ITEM-TYPE-FOLDER " + site + "/_api/web/lists(guid'11111111-1111-1111-1111-111111111111')/items(3)/Folder null " + site + "/Shared Documents/2024",
			"METADATA-ITEM-TYPE-FILE " + site + "/_api/web/lists(guid'11111111-1111-1111-1111-111111111111')/items(7)/File null " + site + "/Shared Documents/sales.csv"), items(result));
	}

	@Test
	void widgetDataOfACsvFileGetsTheFileByItsServerRelativeUrl() throws Exception
	{
		Object result = run("widget-data", "widget-data-file.json", "", "");

		// Exactly two calls: the file's metadata first, then its content.
		assertEquals(Arrays.asList("GET /sites/s/_api/web/GetFileByServerRelativeUrl('/sites/s/shared%20documents/sales.csv')",
			"GET /sites/s/_api/web/GetFileByServerRelativeUrl('/sites/s/shared%20documents/sales.csv')/$value"), requests);
		assertEquals(Arrays.asList("Bread", "Milk", "Grand Total"), column(result, 0, "Labels"));
		// Values are the sums 2.5 + 1 for Bread and 3.5 for Milk, then the total 7.0.
		assertEquals(Arrays.asList(3.5, 3.5, 7.0), column(result, 1, "Values"));
	}

	@Test
	void widgetDataOfAListPostsTheViewQueryWithTheRequestDigest() throws Exception
	{
		Object result = run("widget-data", "widget-data-list.json", "", "");

		// The contextinfo POST comes right before getitems, so the digest it returns is the one
		// that request carries.
		assertEquals(Arrays.asList("GET " + LIST + "/fields", "GET " + LIST + "/views?$expand=ViewFields", "POST /sites/s/_api/contextinfo",
			"POST " + LIST + "/getitems?%24expand=&%24select=Title%2CHours%2CID"), requests);
		// Index 3 is the getitems POST in the request order asserted just above.
		assertEquals("digest-1", digests.get(3));
		// Labels come out sorted, so Build precedes Plan. Plan's value is 2 + 1.5 = 3.5.
		assertEquals(Arrays.asList("Build", "Plan", "Grand Total"), column(result, 0, "Labels"));
		assertEquals(Arrays.asList(5.0, 3.5, 8.5), column(result, 1, "Values"));
	}

	@Test
	void widgetDataOfAListWithoutIdWhoseTitleHasAnApostrophe() throws Exception
	{
		// Iterates over a copy of the keys because putting into the map while iterating its own
		// key set would throw ConcurrentModificationException. The apostrophe is doubled in the
		// copied keys, as an OData string literal requires.
		for (String key : new ArrayList<String>(answers.keySet()))
			answers.put(key.replace(LIST, "/sites/s/_api/web/lists/getByTitle('Ann''s')"), answers.get(key));
		// Swaps ListId for ListName so the provider has to address the list by its title.
		String request = Jobs.resource(getClass(), "widget-data-list.json").replace("\"ListId\": \"22222222-2222-2222-2222-222222222222\"", "\"ListName\": \"Ann's\"")
			.replace("PORT", String.valueOf(port()));

		// Same totals as the id-based test, which shows the title-addressed keys were the ones
		// served.
		assertEquals(Arrays.asList(5.0, 3.5, 8.5), column(Jobs.run(dir, "widget-data", request, 0), 1, "Values"));
	}

	@Test
	void widgetDataOfThePeopleItemOfTheSiteSearchesItsPeople() throws Exception
	{
		// the host sends the data item as the site's children gave it
		Object people = ((HashMap) ((ArrayList) run("children", "children.json", "METADATA-ITEM-TYPE-DATASOURCE", "")).get(0)).get("DataSourceItem");
		// Drops the children call so that only the widget-data requests are asserted.
		requests.clear();
		// The people item fills both PARENT_ITEM and DATA_SOURCE_ITEM in the template.
		Object result = run("widget-data", "widget-data-people.json", "", NativeJSONUtility.serialize(people));

		// A contextinfo POST precedes the search even though the search itself is a GET.
		assertEquals(Arrays.asList("POST /sites/s/_api/contextinfo",
			"GET /sites/s/_api/search/query?sourceid=%27b09a7990-05ea-4af9-81ef-edfab16c4e31%27&selectproperties=%27department%2Cpreferredname%27&rowlimit=500&querytext=%27*%27"), requests);
		assertEquals(Arrays.asList("IT", "Sales", "Grand Total"), column(result, 0, "Labels"));
		assertEquals(Arrays.asList(1.0, 2.0, 3.0), column(result, 1, "Values"));
	}
}
