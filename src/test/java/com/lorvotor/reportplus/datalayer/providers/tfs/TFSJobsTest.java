/*
 * Drives the TFS provider's widget-data and children jobs against an in-process HTTP handler, then
 * checks both the requests it logged and the results. handle refuses any request without an
 * Authorization header. Otherwise it logs the path, decoded query and header, and answers with
 * fixed JSON chosen by path, or 404. run fills a resource template with the port and placeholder
 * pairs, and children flattens each returned item into name, type and properties. handle reads
 * queryType, so a test must set it before calling run.
 */
package com.lorvotor.reportplus.datalayer.providers.tfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.datalayer.providers.LocalServerJobs;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * TFS jobs through ExampleHost against a small server on localhost at /tfs that answers its REST
 * API 1.0 (fields, saved queries, WIQL, work items) and the web access jump list, and asks for
 * Basic credentials first (a domain account with its domain in front of its name).
 */
class TFSJobsTest extends LocalServerJobs
{
	/**
	 * Only requests that carried credentials are logged, in arrival order, so the assertions see
	 * just the authenticated calls.
	 */
	private final List<String> requests = new ArrayList<String>();
	private final List<String> authorizations = new ArrayList<String>();
	private String queryType = "flat";

	protected void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		// Decoding turns encoded commas and other characters back into literal text, which the ids
		// pattern below and the expected strings in the tests depend on.
		String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Answering 401 with a Basic challenge makes the client retry with credentials; the bare
		// first attempt returns here, before anything is logged.
		if (authorization == null)
		{
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tfs\"");
			Jobs.answer(exchange, 401, (String) null);
			return;
		}
		requests.add(path + "?" + query);
		authorizations.add(authorization);
		String answer;
		if (path.equals("/tfs/_api/_common/GetJumpList"))
			answer = "{\"__wrappedArray\":[{\"path\":\"DefaultCollection\",\"name\":\"DefaultCollection\"},{\"name\":\"without path\"}]}";
		else if (path.equals("/tfs/DefaultCollection/_apis/projects"))
			answer = "{\"count\":1,\"value\":[{\"id\":\"p-1\",\"name\":\"Web\",\"state\":\"wellFormed\"}]}";
		else if (path.equals("/tfs/DefaultCollection/p-1/_apis/wit/queries"))
			answer = "{\"count\":1,\"value\":[{\"id\":\"f1\",\"name\":\"Shared Queries\",\"isFolder\":true}]}";
		else if (path.equals("/tfs/DefaultCollection/p-1/_apis/wit/queries/f1"))
			answer = "{\"id\":\"f1\",\"name\":\"Shared Queries\",\"isFolder\":true,\"children\":[{\"id\":\"q1\",\"name\":\"Open work\",\"isFolder\":false},{\"id\":\"f2\",\"name\":\"Old\",\"isFolder\":true}]}";
		else if (path.equals("/tfs/DefaultCollection/p-1/_apis/wit/queries/f2"))
			answer = "{\"id\":\"f2\",\"name\":\"Old\",\"isFolder\":true}";
		else if (path.equals("/tfs/DefaultCollection/_apis/wit/fields"))
			answer = "{\"count\":3,\"value\":[{\"name\":\"ID\",\"referenceName\":\"System.Id\",\"type\":\"integer\"},{\"name\":\"State\",\"referenceName\":\"System.State\",\"type\":\"string\"},"
				+ "{\"name\":\"Effort\",\"referenceName\":\"Microsoft.VSTS.Scheduling.Effort\",\"type\":\"double\"}]}";
		else if (path.equals("/tfs/DefaultCollection/Web/_apis/wit/wiql/q1"))
		{
			// 101 work items: more than one batch of ids
			StringBuilder workItems = new StringBuilder();
			// Ids 1 to 101 are one more than a batch of a hundred, so the client must split its
			// WorkItems reads in two.
			for (int id = 1; id <= 101; id++)
				workItems.append(id > 1 ? "," : "").append("{\"id\":").append(id).append("}");
			// The asOf value given here is expected back unchanged as a parameter of every
			// WorkItems read.
			answer = "{\"queryType\":\"" + queryType + "\",\"queryResultType\":\"workItem\",\"asOf\":\"2024-05-01T10:00:00.123Z\","
				+ "\"columns\":[{\"referenceName\":\"System.State\",\"name\":\"State\"},{\"referenceName\":\"Microsoft.VSTS.Scheduling.Effort\",\"name\":\"Effort\"}],\"workItems\":[" + workItems + "]}";
		}
		else if (path.equals("/tfs/DefaultCollection/_apis/wit/WorkItems"))
		{
			// work item n is Active with effort 1, but the last, which is Closed with effort 5
			StringBuilder values = new StringBuilder();
			// Keeps only the id list; for example, a query ending in
			// "&ids=101&fields=System.State" yields "101".
			String ids = query.replaceAll(".*ids=([0-9,]*).*", "$1");
			for (String id : ids.split(","))
				values.append(values.length() > 0 ? "," : "").append("{\"id\":").append(id).append(",\"fields\":{\"System.State\":\"")
					.append(id.equals("101") ? "Closed\",\"Microsoft.VSTS.Scheduling.Effort\":5}}" : "Active\",\"Microsoft.VSTS.Scheduling.Effort\":1}}");
			answer = "{\"count\":" + ids.split(",").length + ",\"value\":[" + values + "]}";
		}
		else
			answer = null;
		// Any path not matched above is answered with 404.
		Jobs.answer(exchange, answer == null ? 404 : 200, answer);
	}

	private Object run(String call, String template, int expectedExitCode, String... replacements) throws Exception
	{
		String request = Jobs.resource(getClass(), template)
			.replace("PORT", String.valueOf(port()));
		// Replacements are read as placeholder, value pairs, so their count must be even.
		for (int i = 0; i < replacements.length; i += 2)
			request = request.replace(replacements[i], replacements[i + 1]);
		return Jobs.run(dir, call, request, expectedExitCode);
	}

	private List<String> children(String parentType, String parentProperties) throws Exception
	{
		List<String> seen = new ArrayList<String>();
		for (Object o : (ArrayList) run("children", "children.json", 0, "PARENT_TYPE", parentType, "PARENT_PROPERTIES", parentProperties))
		{
			HashMap item = (HashMap) o;
			HashMap dsItem = (HashMap) item.get("DataSourceItem");
			// Properties come from the nested DataSourceItem when the item has one, and otherwise
			// from the item itself.
			seen.add(item.get("DisplayName") + " " + item.get("ItemType") + " " + (dsItem != null ? dsItem.get("Properties") : item.get("Properties")));
		}
		return seen;
	}

	@Test
	void widgetDataRunsTheSavedQueryAndReadsItsWorkItemsAsOfItsTimeInBatchesOfAHundred() throws Exception
	{
		HashMap result = (HashMap) run("widget-data", "widget-data.json", 0, "QUERY", "q1");

		StringBuilder firstHundred = new StringBuilder();
		for (int id = 1; id <= 100; id++)
			firstHundred.append(id > 1 ? "," : "").append(id);
		String fields = "&fields=System.State,Microsoft.VSTS.Scheduling.Effort";
		// The expected order is the field definitions, then the saved query run by id under the
		// project name Web, then two WorkItems reads at the query's asOf time: ids 1 to 100 first,
		// then 101 alone.
		assertEquals(Arrays.asList("/tfs/DefaultCollection/_apis/wit/fields?api-version=1.0", "/tfs/DefaultCollection/Web/_apis/wit/wiql/q1?api-version=1.0",
			"/tfs/DefaultCollection/_apis/wit/WorkItems?api-version=1.0&asOf=2024-05-01T10:00:00.123Z&ids=" + firstHundred + fields,
			"/tfs/DefaultCollection/_apis/wit/WorkItems?api-version=1.0&asOf=2024-05-01T10:00:00.123Z&ids=101" + fields), requests);
		// Only the first logged header is checked: the domain-qualified user and the password,
		// joined by a colon and Base64 encoded.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("CORP\\ann:pw".getBytes(StandardCharsets.UTF_8)), authorizations.get(0));
		ArrayList columns = Jobs.columns(result);
		// Grouped by State: items 1 to 100 are Active with effort 1, giving 100; item 101 is
		// Closed with 5; the grand total is 105.
		assertEquals(Arrays.asList("Active", "Closed", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(100.0, 5.0, 105.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void childrenAreTheCollectionsTheirProjectsAndTheFoldersAndQueriesOfAProject() throws Exception
	{
		// The jump-list entry without a path yields no collection, so DefaultCollection is listed
		// alone.
		assertEquals(Arrays.asList("DefaultCollection TYPE-TFS-COLLECTION {Collection=DefaultCollection}"), children("METADATA-ITEM-TYPE-DATASOURCE", "{}"));
		assertEquals(Arrays.asList("Web TYPE-TFS-PROJECT {Project=p-1, Collection=DefaultCollection}"), children("TYPE-TFS-COLLECTION", "{ \"Collection\": \"DefaultCollection\" }"));
		assertEquals(Arrays.asList("Shared Queries TYPE-TFS-FOLDER {Project=p-1, Collection=DefaultCollection, FolderId=f1}"),
			children("TYPE-TFS-PROJECT", "{ \"Collection\": \"DefaultCollection\", \"Project\": \"p-1\" }"));
		assertEquals(Arrays.asList("Open work TYPE-TFS-QUERY {Project=p-1, QueryId=q1, Collection=DefaultCollection}", "Old TYPE-TFS-FOLDER {Project=p-1, Collection=DefaultCollection, FolderId=f2}"),
			children("TYPE-TFS-FOLDER", "{ \"Collection\": \"DefaultCollection\", \"Project\": \"p-1\", \"FolderId\": \"f1\" }"));
		// The fourth logged request is the folder read of the last call, which asks for one level
		// of children.
		assertEquals("/tfs/DefaultCollection/p-1/_apis/wit/queries/f1?$depth=1&api-version=1.0", requests.get(3));
	}

	@Test
	void aFolderWithoutChildrenHasNone() throws Exception
	{
		// Folder f2's answer has no children array, and this gives an empty list rather than an
		// error.
		assertEquals(Arrays.asList(), children("TYPE-TFS-FOLDER", "{ \"Collection\": \"DefaultCollection\", \"Project\": \"p-1\", \"FolderId\": \"f2\" }"));
	}

	@Test
	void onlyFlatWorkItemQueriesAreRead() throws Exception
	{
		// With a tree query the job exits with code 1 after the fields and WIQL calls, so no
		// WorkItems read is logged.
		queryType = "tree";
		HashMap error = (HashMap) run("widget-data", "widget-data.json", 1, "QUERY", "q1");

		assertEquals("Only flat queries are supported", error.get("errorMessage"));
		assertEquals(2, requests.size());
	}
}
