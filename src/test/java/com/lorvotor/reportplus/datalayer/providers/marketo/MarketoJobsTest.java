/*
 * Runs the Marketo provider jobs through Jobs.run against a local server. handle records each
 * request's method, raw path, query and body, plus its Authorization header. It answers by prefix:
 * the identity token, the steps of a bulk lead export, the export's CSV, and static lists paged by
 * nextPageToken. When the lists field is set, it replaces every lists answer, which lets a test
 * inject an error. The tests check request order, use of the bearer token, grouped totals, the
 * export's date window and the 31-day limit.
 */
package com.lorvotor.reportplus.datalayer.providers.marketo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.datalayer.providers.LocalServerJobs;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Marketo jobs through ExampleHost against a small Marketo instance on localhost: the identity
 * service's token (client credentials) and the REST API's static lists, paged by nextPageToken.
 */
class MarketoJobsTest extends LocalServerJobs
{
	/**
	 * Each entry reads like "GET /rest/v1/lists.json?batchSize=300", with the body added after a
	 * space when there is one.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Holds null when the header is missing, as it is on the token request.
	 */
	private final List<String> authorizations = new ArrayList<String>();
	/**
	 * Null unless a test sets it; once set, it wins over both paged list answers.
	 */
	private String lists;

	protected void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
			+ (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "") + (body.isEmpty() ? "" : " " + body);
		requests.add(request);
		authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
		String answer;
		// The override check on lists comes before the nextPageToken check, so an injected answer
		// also covers a second page. The export status is Completed on the first poll.
		if (request.startsWith("POST /identity/oauth/token"))
			answer = "{\"access_token\":\"token-1\",\"token_type\":\"bearer\",\"expires_in\":3599,\"scope\":\"api@example.com\"}";
		else if (request.startsWith("POST /bulk/v1/leads/export/create.json") || request.startsWith("POST /bulk/v1/leads/export/e-1/enqueue.json")
			|| request.startsWith("GET /bulk/v1/leads/export/e-1/status.json"))
			answer = "{\"requestId\":\"r4\",\"success\":true,\"result\":[{\"exportId\":\"e-1\",\"format\":\"CSV\",\"status\":\""
				+ (request.contains("create") ? "Created" : request.contains("enqueue") ? "Queued" : "Completed") + "\"}]}";
		else if (request.startsWith("GET /bulk/v1/leads/export/e-1/file.json"))
			answer = "firstName,email\nAnn,ann@example.com\nBob,bob@example.com\nAnn,ann2@example.com\n";
		else if (request.startsWith("GET /rest/v1/lists.json") && lists != null)
			answer = lists;
		else if (request.startsWith("GET /rest/v1/lists.json") && request.contains("nextPageToken=PAGE2"))
			answer = "{\"requestId\":\"r2\",\"success\":true,\"result\":[{\"id\":3,\"name\":\"C\",\"workspaceName\":\"Default\"}]}";
		else if (request.startsWith("GET /rest/v1/lists.json"))
			answer = "{\"requestId\":\"r1\",\"success\":true,\"nextPageToken\":\"PAGE2\",\"result\":[{\"id\":1,\"name\":\"A\",\"workspaceName\":\"Default\"},{\"id\":2,\"name\":\"B\",\"workspaceName\":\"Europe\"}]}";
		else
			answer = null;
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		// Unknown requests get 404 with no body.
		Jobs.answer(exchange, answer == null ? 404 : 200, answer);
	}

	private Object run(String call, String template, int expectedExitCode) throws Exception
	{
		return run(call, template, expectedExitCode, "");
	}

	private Object run(String call, String template, int expectedExitCode, String toDate) throws Exception
	{
		// TO_DATE is replaced with the given text, which is empty for templates that have no date.
		String request = Jobs.resource(getClass(), template).replace("PORT", String.valueOf(port()))
			.replace("TO_DATE", toDate);
		// When expectedExitCode is not 0, the object returned is the error map.
		return Jobs.run(dir, call, request, expectedExitCode);
	}

	@Test
	void widgetDataTakesATokenAndReadsEveryPageOfTheLists() throws Exception
	{
		HashMap result = (HashMap) run("widget-data", "widget-data.json", 0);

		// The token comes from a form POST with the client credentials. The first page asks for
		// batchSize=300, and the second adds the nextPageToken from the first.
		assertEquals(Arrays.asList("POST /identity/oauth/token grant_type=client_credentials&client_secret=secret-1&client_id=client-1",
			"GET /rest/v1/lists.json?batchSize=300", "GET /rest/v1/lists.json?nextPageToken=PAGE2&batchSize=300"), requests);
		// Only the token request has no header; each list read sends the bearer token.
		assertEquals(Arrays.asList(null, "Bearer token-1", "Bearer token-1"), authorizations);
		ArrayList columns = Jobs.columns(result);
		assertEquals(Arrays.asList("Default", "Europe", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		// Default has lists 1 and 3, one from each page, and Europe has list 2, giving 2, 1 and a
		// total of 3.
		assertEquals(Arrays.asList(2.0, 1.0, 3.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void verifyConnectionReadsTheListsAndReportsMarketosError() throws Exception
	{
		// The first run succeeds with the default pages; the second sees the injected failure.
		run("verify-connection", "verify-connection.json", 0);
		lists = "{\"requestId\":\"r3\",\"success\":false,\"errors\":[{\"code\":\"603\",\"message\":\"Access denied\"}]}";
		HashMap error = (HashMap) run("verify-connection", "verify-connection.json", 1);

		// The error text has the form "Marketo <code>: <message>".
		assertEquals("Marketo 603: Access denied", error.get("errorMessage"));
		// The list read made for the check has no query string, unlike widget-data's
		// batchSize=300.
		assertEquals("GET /rest/v1/lists.json", requests.get(1));
	}

	@Test
	void leadsAreReadThroughABulkExportOfTheDaysAsked() throws Exception
	{
		HashMap result = (HashMap) run("widget-data", "widget-data-leads.json", 0, "2024-05-10T00:00:00Z");

		// The request at index 0 is the token and index 1 is the create call, so these are the
		// next three.
		assertEquals(Arrays.asList("POST /bulk/v1/leads/export/e-1/enqueue.json", "GET /bulk/v1/leads/export/e-1/status.json", "GET /bulk/v1/leads/export/e-1/file.json"),
			requests.subList(2, 5));
		// the job is created for the days asked, the last one whole
		assertTrue(requests.get(1).startsWith("POST /bulk/v1/leads/export/create.json {") && requests.get(1).contains("\"filter\":{\"createdAt\":{\"endAt\":\"2024-05-11T00:00:00Z\",\"startAt\":\"2024-05-01T00:00:00Z\"}}"), requests.get(1));
		ArrayList columns = Jobs.columns(result);
		assertEquals(Arrays.asList("Ann", "Bob", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		// Two rows have the first name Ann and one has Bob, giving 2, 1 and 3.
		assertEquals(Arrays.asList(2.0, 1.0, 3.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void anExportOfMoreThanThirtyOneDaysIsRefused() throws Exception
	{
		HashMap error = (HashMap) run("widget-data", "widget-data-leads.json", 1, "2024-06-15T00:00:00Z");

		assertEquals("Date range must be no more than 31 days", error.get("errorMessage"));
		// The range is refused before any request, not even a token request.
		assertEquals(0, requests.size());
	}
}
