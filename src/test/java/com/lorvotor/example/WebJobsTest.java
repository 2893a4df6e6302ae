/*
 * Runs the host's jobs for web-resource, REST and service-URL JSON data sources against an HTTP
 * server on localhost that starts once for the class. The server picks its answer by path: a CSV
 * body, the workbook from ExcelJobsTest, a JSON array, a 401 challenge under /secure/ when the
 * Authorization header is not the expected value, or a 404. It logs every request into a shared
 * list, which the tests inspect. Each test builds data-source JSON with the string helpers and
 * walks root and children through Jobs.run to reach a file or table item. It then sends that item
 * back in schema, widget-data, quick-filter, field-values or verify-connection requests. The
 * request log is never cleared, so assertions check for a contained entry, the last entry, or a
 * size taken before the call.
 */
package com.lorvotor.example;

import static com.lorvotor.example.ExcelJobsTest.column;
import static com.lorvotor.example.ExcelJobsTest.each;
import static com.lorvotor.example.ExcelJobsTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs on web resources (a CSV, Excel or JSON file fetched over HTTP), on REST data sources
 * and on JSON data sources with a service URL, through the example host, against a small server
 * on localhost.
 */
class WebJobsTest
{
	/**
	 * Summed by Region, these rows give East 100, North 120 + 30 = 150 and South 100, a grand
	 * total of 350, which the CSV widget-data test expects.
	 */
	private static final String CSV = "Region,Product,Amount\nNorth,Apples,120\nSouth,Pears,100\nNorth,Plums,30\nEast,Apples,100\n";
	/**
	 * Summed by region, these give East 100 and North 150.5 + 49.5 = 200, a total of 300, whether
	 * the array is read as a web file, a REST answer or a service URL.
	 */
	private static final String JSON = "[ { \"region\": \"East\", \"amount\": 100 }, { \"region\": \"North\", \"amount\": 150.5 },"
			+ " { \"region\": \"North\", \"amount\": 49.5 } ]";

	/**
	 * Both are set once in startServer; base carries the port the server was bound to, and every
	 * URL the tests build starts with it.
	 */
	private static HttpServer server;
	private static String base;
	/** Method, path with query, X-Key header, Content-Type and body of each request, in order. */
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	/**
	 * A fresh directory for each test, passed to every Jobs.run call.
	 */
	@TempDir
	Path dir;

	/**
	 * The workbook is built once, before the handler exists, so every sales.xlsx request gets the
	 * same bytes.
	 */
	@BeforeAll
	static void startServer() throws Exception
	{
		byte[] xlsx = ExcelJobsTest.xlsx();
		server = Jobs.serve("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The entry reads "METHOD rawPath?rawQuery xKey contentType body". Absent headers
			// print as "null" through string concatenation, so a bodiless HEAD logs as "HEAD
			// /files/sales.csv null null " with a trailing space. The raw path and query keep
			// their percent-encoding, so tests can check how parameters were encoded.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
					+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
					+ " " + exchange.getRequestHeaders().getFirst("X-Key") + " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// This check comes before the file matches, so /secure/sales.csv and /secure/api/ are
			// guarded; only this exact header value gets through.
			if (path.startsWith("/secure/") && !"Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization")))
			{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				// A null content type makes send skip the Content-Type header, and the empty body
				// is sent with length -1.
				send(exchange, 401, null, new byte[0]);
			}
			else if (path.endsWith("sales.csv"))
				send(exchange, 200, "text/csv", CSV.getBytes(StandardCharsets.UTF_8));
			else if (path.endsWith("sales.xlsx"))
				send(exchange, 200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx);
			else if (path.startsWith("/api/") || path.startsWith("/secure/api/"))
				send(exchange, 200, "application/json; charset=utf-8", JSON.getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 404, "text/plain", "not here".getBytes(StandardCharsets.UTF_8));
		});
		// Built after start so it holds the actual bound port.
		base = "http://localhost:" + server.getAddress().getPort();
	}

	/**
	 * Writes the status and optional Content-Type and, except for HEAD, the body, then closes the
	 * exchange. A HEAD request therefore still gets the Content-Type that the host reads to pick
	 * the file's provider.
	 */
	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws java.io.IOException
	{
		if (contentType != null)
			exchange.getResponseHeaders().add("Content-Type", contentType);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		// A length of -1 tells HttpServer that no body follows, which is needed for HEAD and for
		// empty bodies; otherwise the exact byte count is declared.
		exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head)
			exchange.getResponseBody().write(body);
		// Closing ends the exchange; without it the client would wait for the response to finish.
		exchange.close();
	}

	@AfterAll
	static void stopServer()
	{
		server.stop(0);
	}

	/**
	 * Passes 0 as the last argument of Jobs.run; the calls that are expected to report an error
	 * call Jobs.run directly with 1.
	 */
	private Object call(String call, String request) throws Exception
	{
		return Jobs.run(dir, call, request, 0);
	}

	/**
	 * The properties text is spliced in as JSON members, so callers must pass well-formed "key":
	 * value pairs. The id is also used as the Description.
	 */
	private static String source(String id, String provider, String properties)
	{
		return "{ \"_type\": \"DataSourceType\", \"Id\": \"" + id + "\", \"Provider\": \"" + provider + "\", \"Description\": \"" + id + "\","
				+ " \"Properties\": { " + properties + " }, \"Settings\": {} }";
	}

	private static String web(String path)
	{
		// A WEBSERVICE source with the anonymous flag, so no credentials are offered.
		return source("web", "WEBSERVICE", "\"Url\": \"" + base + path + "\", \"_rpUseAnonymousAuthentication\": true");
	}

	private static String rest(String url)
	{
		// A POST with body "{}", JSON content type and the header X-Key=abc. The server logs these
		// as "POST ... abc application/json {}".
		return source("rest", "REST", "\"Url\": \"" + url + "\", \"Method\": \"POST\", \"Body\": \"{}\", \"Content-Type\": \"application/json\","
				+ " \"Headers\": [ \"X-Key=abc\" ], \"_rpUseAnonymousAuthentication\": true");
	}

	private Object children(String dataSource, Object parent) throws Exception
	{
		// The parent item is serialized back to JSON, so an item printed by one job can be passed
		// straight into the next.
		return call("children", "{ \"dataSource\": " + dataSource + ", \"dataSourceMetaDataItem\": " + NativeJSONUtility.serialize(parent) + " }");
	}

	private HashMap firstChild(String dataSource, Object parent) throws Exception
	{
		// Takes index 0, so it throws if the host lists no children.
		return (HashMap) ((ArrayList) children(dataSource, parent)).get(0);
	}

	/** The single child of the data source's root: the file item, as the host prints it. */
	private HashMap fileItem(String dataSource) throws Exception
	{
		// Goes root, then children; the assertion pins that a web resource yields exactly one file
		// item.
		ArrayList items = (ArrayList) children(dataSource, call("root", "{ \"dataSource\": " + dataSource + " }"));
		assertEquals(1, items.size());
		return (HashMap) items.get(0);
	}

	/**
	 * With row null, no SummarizationSpec is added and the widget stays plain tabular; otherwise
	 * it groups by row and sums value. dataSources lists both the given source and the item's own
	 * DataSource (for example the CSV provider that the host derived). When extra is non-null, it
	 * is added as further top-level members.
	 */
	private static String widget(String dataSource, HashMap item, String fields, String row, String value, String extra)
	{
		String summarization = row == null ? "" : ", \"SummarizationSpec\": { \"Rows\": [ { \"_type\": \"SummarizationRegularFieldType\", \"FieldName\": \"" + row
				+ "\" } ], \"Values\": [ { \"_type\": \"SummarizationValueFieldType\", \"FieldName\": \"" + value + "\", \"AggregationType\": \"Sum\" } ] }";
		return "{ \"dataSources\": [ " + dataSource + ", " + NativeJSONUtility.serialize(item.get("DataSource")) + " ],"
				+ " \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"W\", \"DataSpec\": { \"_type\": \"TabularDataSpecType\","
				+ " \"DataSourceItem\": " + NativeJSONUtility.serialize(item.get("DataSourceItem")) + ", \"Fields\": [" + fields + "]" + summarization + " } }"
				+ (extra == null ? "" : ", " + extra) + " }";
	}

	private static final String CSV_FIELDS = """
		{ "FieldName": "Region", "FieldType": "String" }, { "FieldName": "Product", "FieldType": "String" },
		{ "FieldName": "Amount", "FieldType": "Number" }""";

	/**
	 * Field names are lower case to match the keys of the JSON array.
	 */
	private static final String JSON_FIELDS = "{ \"FieldName\": \"region\", \"FieldType\": \"String\" }, { \"FieldName\": \"amount\", \"FieldType\": \"Number\" }";

	// ---- web resource

	@Test
	void webResourceRootAndChildrenGiveTheFileForItsProvider() throws Exception
	{
		// A web resource root reports itself as a single-item provider.
		HashMap root = (HashMap) call("root", "{ \"dataSource\": " + web("/files/sales.csv") + " }");
		assertEquals(Arrays.asList("DataSourceItemMetadataRootType", true), Arrays.asList(root.get("_type"), root.get("IsSingleItemProvider")));

		HashMap file = fileItem(web("/files/sales.csv"));
		assertEquals("sales.csv", file.get("DisplayName"));
		// The host maps a text/csv resource to the local CSV file provider, as read from the HEAD
		// response's Content-Type.
		assertEquals("CSVLOCALFILEPROVIDER", ((HashMap) file.get("DataSource")).get("Provider"));
		assertEquals("text/csv", ((HashMap) file.get("Properties")).get("Content-Type"));
		// the resource info is asked with HEAD
		assertTrue(requests.contains("HEAD /files/sales.csv null null "), requests.toString());
	}

	@Test
	void webResourceSchemaOfACsvFile() throws Exception
	{
		HashMap file = fileItem(web("/files/sales.csv"));
		// Schema needs both the web source and the derived file source, plus the item from the
		// file listing.
		Object fields = call("schema", "{ \"dataSources\": [ " + web("/files/sales.csv") + ", " + NativeJSONUtility.serialize(file.get("DataSource")) + " ],"
				+ " \"dataSourceItem\": " + NativeJSONUtility.serialize(file.get("DataSourceItem")) + " }");

		assertEquals(Arrays.asList("String", "String", "Number"), each(fields, "FieldType"));
	}

	@Test
	void webResourceWidgetDataOfCsvExcelAndJsonFiles() throws Exception
	{
		// Regions come back sorted, with a Grand Total row last.
		Object csv = call("widget-data", widget(web("/files/sales.csv"), fileItem(web("/files/sales.csv")), CSV_FIELDS, "Region", "Amount", null));
		assertEquals(Arrays.asList("East", "North", "South", "Grand Total"), column(csv, 0));
		assertEquals(Arrays.asList(100.0, 150.0, 100.0, 350.0), column(csv, 1));

		// an Excel file lists its sheets first
		HashMap sheet = firstChild(web("/files/sales.xlsx"), fileItem(web("/files/sales.xlsx")));
		// The sheet item from firstChild, not the file item, is what widget-data reads for a
		// workbook.
		Object excel = call("widget-data", widget(web("/files/sales.xlsx"), sheet, CSV_FIELDS, "Region", "Amount", null));
		assertEquals(Arrays.asList(100.0, 200.0, 100.0, 400.0), column(excel, 1));

		// a JSON file lists the tables found in it
		HashMap table = firstChild(web("/api/sales"), fileItem(web("/api/sales")));
		// The same web source shape over /api/ returns JSON, so the host lists tables instead of
		// sheets.
		Object json = call("widget-data", widget(web("/api/sales"), table, JSON_FIELDS, "region", "amount", null));
		assertEquals(Arrays.asList(100.0, 200.0, 300.0), column(json, 1));
	}

	@Test
	void webResourceQuickFilterAndFieldValues() throws Exception
	{
		HashMap file = fileItem(web("/files/sales.csv"));

		// Quick-filter values are the distinct regions in sorted order.
		assertEquals(Arrays.asList("East", "North", "South"),
				values(call("quick-filter", widget(web("/files/sales.csv"), file, CSV_FIELDS, null, null, "\"quickFilter\": { \"FieldName\": \"Region\" }"))));
		// Field values for Product are distinct and sorted, even though Apples appears twice.
		assertEquals(Arrays.asList("Apples", "Pears", "Plums"),
				values(call("widget-field-values", widget(web("/files/sales.csv"), file, CSV_FIELDS, null, null, "\"filterName\": \"Product\""))));
	}

	@Test
	void webResourceVerifyConnectionReportsMissingFilesAndBadCredentials() throws Exception
	{
		// An empty map is the success answer of verify-connection.
		assertEquals(new HashMap(), call("verify-connection", "{ \"dataSource\": " + web("/files/sales.csv") + " }"));

		// Passes 1 because an error is expected; the result carries error code 4 and the missing
		// URL under not-found.
		HashMap missing = (HashMap) Jobs.run(dir, "verify-connection", "{ \"dataSource\": " + web("/files/missing.csv") + " }", 1);
		assertEquals(Arrays.asList(4, base + "/files/missing.csv"), Arrays.asList(missing.get("errorCode"), ((HashMap) missing.get("additionalInfo")).get("not-found")));

		// basic credentials answer the server's challenge
		String secure = source("web", "WEBSERVICE", "\"Url\": \"" + base + "/secure/sales.csv\"");
		// Without the anonymous flag, the account fields from the request are sent in answer to
		// the 401 challenge.
		assertEquals(new HashMap(), call("verify-connection", "{ \"dataSource\": " + secure + ", \"accountUsername\": \"u\", \"accountPassword\": \"p\" }"));
		HashMap denied = (HashMap) Jobs.run(dir, "verify-connection", "{ \"dataSource\": " + secure + ", \"accountUsername\": \"u\", \"accountPassword\": \"x\" }", 1);
		// A wrong password gives error code 2 rather than the not-found code.
		assertEquals(2, denied.get("errorCode"));
	}

	// ---- REST

	@Test
	void restChildrenSendTheMethodBodyHeadersAndEncodedParameters() throws Exception
	{
		// The {region} placeholder in the URL is filled from the item's Parameters.
		String rest = rest(base + "/api/sales?region={region}");
		HashMap root = (HashMap) call("root", "{ \"dataSource\": " + rest + " }");
		HashMap restItem = firstChild(rest, root);
		// The first child of a REST root is the REST item itself; it must be listed again to fetch
		// data.
		assertEquals("TYPE-REST", restItem.get("ItemType"));

		// The space and ampersand must be percent-encoded in the query, as the logged raw query
		// shows.
		restItem.put("Properties", NativeJSONUtility.deserialize("{ \"Parameters\": { \"region\": \"North & South\" } }"));
		HashMap file = firstChild(rest, restItem);

		// The REST answer is listed as a JSON-provider file.
		assertEquals("JSON", ((HashMap) file.get("DataSource")).get("Provider"));
		assertEquals("POST /api/sales?region=North%20%26%20South abc application/json {}", requests.get(requests.size() - 1));
	}

	@Test
	void restWidgetDataOfTheJsonAnswer() throws Exception
	{
		String rest = rest(base + "/api/sales");
		HashMap restItem = firstChild(rest, call("root", "{ \"dataSource\": " + rest + " }"));
		// The chain is REST item, then JSON file, then its first table.
		HashMap table = firstChild(rest, firstChild(rest, restItem));

		Object result = call("widget-data", widget(rest, table, JSON_FIELDS, "region", "amount", null));
		assertEquals(Arrays.asList("East", "North", "Grand Total"), column(result, 0));
		assertEquals(Arrays.asList(100.0, 200.0, 300.0), column(result, 1));
	}

	@Test
	void restVerifyConnectionAcceptsAUrlWithPlaceholdersUnasked() throws Exception
	{
		// A URL with an unfilled placeholder passes verification without any request, so the log
		// size must not change.
		int before = requests.size();
		assertEquals(new HashMap(), call("verify-connection", "{ \"dataSource\": " + rest(base + "/api/sales/{id}") + " }"));
		assertEquals(before, requests.size());

		assertEquals(new HashMap(), call("verify-connection", "{ \"dataSource\": " + rest(base + "/api/sales") + " }"));
		// A URL without placeholders is verified by an actual POST that carries the body and
		// headers.
		assertEquals("POST /api/sales abc application/json {}", requests.get(requests.size() - 1));
	}

	// ---- JSON data source with a service URL

	@Test
	void jsonServiceUrlRootChildrenAndWidgetData() throws Exception
	{
		// A JSON source that names its URL in config.serviceUrl rather than in a WEBSERVICE or
		// REST source.
		String json = source("js", "JSON", "\"config\": { \"serviceUrl\": \"" + base + "/api/sales\" }, \"_rpUseAnonymousAuthentication\": true");
		HashMap root = (HashMap) call("root", "{ \"dataSource\": " + json + " }");
		HashMap table = firstChild(json, root);
		// The table's Description lists the fields found, followed by "~".
		assertEquals("region, amount, ~", table.get("Description"));

		// the table's item is read from the data source that carries the URL
		((HashMap) table.get("DataSourceItem")).put("DataSourceId", "js");
		// Sums match the other JSON cases: East 100, North 200, total 300.
		Object result = call("widget-data", widget(json, table, JSON_FIELDS, "region", "amount", null));
		assertEquals(Arrays.asList(100.0, 200.0, 300.0), column(result, 1));
	}

	@Test
	void jsonServiceUrlChildrenSendTheDataSourceCredentials() throws Exception
	{
		// Under /secure/ with no anonymous flag, the request only succeeds if credentials are
		// sent.
		String json = source("js", "JSON", "\"config\": { \"serviceUrl\": \"" + base + "/secure/api/sales\" }");
		HashMap root = (HashMap) call("root", "{ \"dataSource\": " + json + " }");
		// Credentials are keyed by the data source id "js".
		HashMap table = (HashMap) ((ArrayList) call("children", "{ \"dataSource\": " + json + ", \"dataSourceMetaDataItem\": " + NativeJSONUtility.serialize(root)
				+ ", \"credentials\": { \"js\": { \"type\": \"usernamePassword\", \"username\": \"u\", \"password\": \"p\" } } }")).get(0);

		// Getting a described table shows that the credentials passed the server's check.
		assertEquals("region, amount, ~", table.get("Description"));
	}
}
