package com.lorvotor.reportplus.datalayer.providers.marketo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.ExampleHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Marketo jobs through ExampleHost against a small Marketo instance on localhost: the identity
 * service's token (client credentials) and the REST API's static lists, paged by nextPageToken.
 */
class MarketoJobsTest
{
	private HttpServer server;
	private final List<String> requests = new ArrayList<String>();
	private final List<String> authorizations = new ArrayList<String>();
	private String lists;
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
			+ (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "") + (body.isEmpty() ? "" : " " + body);
		requests.add(request);
		authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
		String answer;
		if (request.startsWith("POST /identity/oauth/token"))
			answer = "{\"access_token\":\"token-1\",\"token_type\":\"bearer\",\"expires_in\":3599,\"scope\":\"api@example.com\"}";
		else if (request.startsWith("GET /rest/v1/lists.json") && lists != null)
			answer = lists;
		else if (request.startsWith("GET /rest/v1/lists.json") && request.contains("nextPageToken=PAGE2"))
			answer = "{\"requestId\":\"r2\",\"success\":true,\"result\":[{\"id\":3,\"name\":\"C\",\"workspaceName\":\"Default\"}]}";
		else if (request.startsWith("GET /rest/v1/lists.json"))
			answer = "{\"requestId\":\"r1\",\"success\":true,\"nextPageToken\":\"PAGE2\",\"result\":[{\"id\":1,\"name\":\"A\",\"workspaceName\":\"Default\"},{\"id\":2,\"name\":\"B\",\"workspaceName\":\"Europe\"}]}";
		else
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private Object run(String call, String template, int expectedExitCode) throws Exception
	{
		String request = new String(getClass().getResourceAsStream(template).readAllBytes(), StandardCharsets.UTF_8).replace("PORT", String.valueOf(server.getAddress().getPort()));
		Path file = dir.resolve("request.json");
		Files.write(file, request.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(expectedExitCode, ExampleHost.run(call, file.toString(), new PrintStream(out, true, "UTF-8")), out.toString("UTF-8"));
		return NativeJSONUtility.parse(out.toString("UTF-8"));
	}

	@Test
	void widgetDataTakesATokenAndReadsEveryPageOfTheLists() throws Exception
	{
		HashMap result = (HashMap) run("widget-data", "widget-data.json", 0);

		assertEquals(Arrays.asList("POST /identity/oauth/token grant_type=client_credentials&client_secret=secret-1&client_id=client-1",
			"GET /rest/v1/lists.json?batchSize=300", "GET /rest/v1/lists.json?nextPageToken=PAGE2&batchSize=300"), requests);
		assertEquals(Arrays.asList(null, "Bearer token-1", "Bearer token-1"), authorizations);
		ArrayList columns = (ArrayList) ((HashMap) result.get("Table")).get("DataColumns");
		assertEquals(Arrays.asList("Default", "Europe", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		assertEquals(Arrays.asList(2.0, 1.0, 3.0), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void verifyConnectionReadsTheListsAndReportsMarketosError() throws Exception
	{
		run("verify-connection", "verify-connection.json", 0);
		lists = "{\"requestId\":\"r3\",\"success\":false,\"errors\":[{\"code\":\"603\",\"message\":\"Access denied\"}]}";
		HashMap error = (HashMap) run("verify-connection", "verify-connection.json", 1);

		assertEquals("Marketo 603: Access denied", error.get("errorMessage"));
		assertEquals("GET /rest/v1/lists.json", requests.get(1));
	}
}
