/*
 * Runs SSRS jobs against a local fake report server that checks Basic credentials first and then
 * dispatches on the SOAPAction header. ListChildren lists a folder, a report and a data source.
 * LoadReport2 for /Sales/Missing returns a SOAP fault, while other LoadReport2 and
 * SetExecutionParameters calls return two parameters and execution id e1. Any other action gets a
 * Base64 Render result holding either PDF bytes or a CSV. Each authorized call is logged in bodies
 * as the action name followed by the envelope's inner XML, which lets tests assert both the call
 * order and the exact XML.
 */
package com.lorvotor.reportplus.datalayer.providers.ssrs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.ExampleHost;
import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.datalayer.providers.LocalServerJobs;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.EditorSupportService;
import com.lorvotor.reportplus.datalayer.InMemorySecurityLayerService;
import com.lorvotor.reportplus.datalayer.WidgetResourceRequest;
import com.lorvotor.reportplus.datalayer.engine.DataLayerContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * SSRS jobs through ExampleHost against a small report server on localhost that answers the SOAP
 * calls of ReportService2010 and ReportExecution2005 behind Basic authentication, and records the
 * bodies it receives.
 */
class SSRSJobsTest extends LocalServerJobs
{
	SSRSJobsTest()
	{
		super("/ReportServer/");
	}

	/**
	 * Each SOAPAction is compared as one of these namespaces plus "/" plus the method name.
	 */
	private static final String NS_2005 = "http://schemas.microsoft.com/sqlserver/2005/06/30/reporting/reportingservices";
	private static final String NS_2010 = "http://schemas.microsoft.com/sqlserver/reporting/2010/03/01/ReportServer";
	// a PDF starts with a comment of bytes above 127
	private static final byte[] PDF = { '%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', '%', (byte)0xE2, (byte)0xE3, (byte)0xCF, (byte)0xD3, '\n' };

	/**
	 * Only authorized calls reach the logging step, so index 0 is the first call that passed
	 * authentication.
	 */
	private final List<String> bodies = new ArrayList<String>();

	private static String envelope(String body)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static String catalogItem(String id, String name, String path, String type)
	{
		return "<CatalogItem><ID>" + id + "</ID><Name>" + name + "</Name><Path>" + path + "</Path><TypeName>" + type + "</TypeName></CatalogItem>";
	}

	protected void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Quotes are stripped so the action compares equal to the namespace-plus-method strings.
		String action = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
		int status = 200;
		String answer;
		// Anything other than the exact header "Basic" plus the Base64 of ann:pw gets a 401 with a
		// challenge and no body.
		if (!("Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes(StandardCharsets.UTF_8))).equals(exchange.getRequestHeaders().getFirst("Authorization")))
		{
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ReportServer\"");
			Jobs.answer(exchange, 401, (String) null);
			return;
		}
		// Keeps the text after the last "/" plus the envelope contents. The regex strips
		// everything through the first soap:Header or soap:Body tag, the boundary between header
		// and body, and the closing tags. For SetExecutionParameters this gives
		// "SetExecutionParameters <ExecutionHeader ...>" followed directly by the body.
		bodies.add(action.substring(action.lastIndexOf('/') + 1) + " " + body.replaceAll("^.*?<soap:(Header|Body)>|</soap:Header><soap:Body>|</soap:Body></soap:Envelope>$", ""));
		if (action.equals(NS_2010 + "/ListChildren"))
			answer = envelope("<ListChildrenResponse xmlns=\"" + NS_2010 + "\"><CatalogItems>" + catalogItem("f1", "Sales", "/Sales", "Folder")
				+ catalogItem("r1", "Summary", "/Summary", "Report") + catalogItem("d1", "Shared", "/Shared", "DataSource") + "</CatalogItems></ListChildrenResponse>");
		else if (action.equals(NS_2005 + "/LoadReport2") && body.contains("<Report>/Sales/Missing</Report>"))
		{
			// The fault is sent with status 500. Its faultstring carries extra text after the
			// message, while the detail Message is the bare sentence.
			status = 500;
			answer = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>The item '/Sales/Missing' cannot be found. ---&gt; ItemNotFoundException</faultstring>"
				+ "<detail><ErrorCode xmlns=\"http://www.microsoft.com/sql/reportingservices\">rsItemNotFound</ErrorCode><Message xmlns=\"http://www.microsoft.com/sql/reportingservices\">The item '/Sales/Missing' cannot be found.</Message></detail></soap:Fault>");
		}
		else if (action.equals(NS_2005 + "/LoadReport2") || action.equals(NS_2005 + "/SetExecutionParameters"))
			answer = envelope("<Response xmlns=\"" + NS_2005 + "\"><executionInfo><Parameters><ReportParameter><Name>Year</Name><Type>Integer</Type><PromptUser>true</PromptUser></ReportParameter>"
				+ "<ReportParameter><Name>Region</Name><Type>String</Type><MultiValue>true</MultiValue><PromptUser>true</PromptUser></ReportParameter></Parameters>"
				+ "<ExecutionID>e1</ExecutionID></executionInfo></Response>");
		else
		{
			// Any request asking for PDF format gets the PDF bytes. Otherwise it gets a CSV with a
			// byte order mark, CRLF line ends and a quoted field containing a comma; North totals
			// 10.5 + 4 = 14.5.
			byte[] content = body.contains("<Format>PDF</Format>") ? PDF : "\uFEFFRegion,Product,Amount\r\nNorth,Bread,10.5\r\nNorth,\"Milk, whole\",4\r\nSouth,Bread,7\r\n".getBytes(StandardCharsets.UTF_8);
			// The MIME encoder breaks its output into lines, so the Render result text may contain
			// line breaks.
			answer = envelope("<RenderResponse xmlns=\"" + NS_2005 + "\"><Result>" + Base64.getMimeEncoder().encodeToString(content) + "</Result></RenderResponse>");
		}
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		Jobs.answer(exchange, status, answer);
	}

	private String request(String template, String report) throws IOException
	{
		return Jobs.resource(getClass(), template)
			.replace("@PORT@", String.valueOf(port())).replace("@PATH@", report);
	}

	private Object run(String call, String request, int expectedExitCode) throws Exception
	{
		return Jobs.run(dir, call, request, expectedExitCode);
	}

	@Test
	void widgetDataRendersTheReportAsCsvWithItsParameters() throws Exception
	{
		// Walks the whole sequence: LoadReport2, then SetExecutionParameters, then Render.
		HashMap table = (HashMap) ((HashMap) run("widget-data", request("widget-data.json", "/Sales/Sales by Region"), 0)).get("Table");
		ArrayList columns = (ArrayList) table.get("DataColumns");

		assertEquals(Arrays.asList("North", "South", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		// The values are 14.5 for North, 7.0 for South and their sum, 21.5.
		assertEquals(Arrays.asList(14.5, 7.0, 21.5), ((HashMap) columns.get(1)).get("Values"));
		assertEquals("LoadReport2 <LoadReport2 xmlns=\"" + NS_2005 + "\"><Report>/Sales/Sales by Region</Report></LoadReport2>", bodies.get(0));
		assertTrue(bodies.get(1).startsWith("SetExecutionParameters <ExecutionHeader xmlns=\"" + NS_2005 + "\"><ExecutionID>e1</ExecutionID></ExecutionHeader>"), bodies.get(1));
		// The multi-value Region is sent as two ParameterValue elements, N and S, both named
		// Region.
		assertTrue(bodies.get(1).contains("<Name>Year</Name><Value>2023</Value>") && bodies.get(1).contains("<Name>Region</Name><Value>N</Value></ParameterValue><ParameterValue><Name>Region</Name><Value>S</Value>"), bodies.get(1));
		assertTrue(bodies.get(2).endsWith("<Render xmlns=\"" + NS_2005 + "\"><Format>CSV</Format></Render>"), bodies.get(2));
	}

	@Test
	void legacyPreviewParametersOfTheItemAreNotSentToTheReport() throws Exception
	{
		// Inserts the extra keys just before "Year" in the template, so they sit among the item's
		// parameters.
		run("widget-data", request("widget-data.json", "/Sales/Sales by Region").replace("\"Year\"", "\"Select Table #\": 1, \"__provider_maxRows\": 100, \"Year\""), 0);

		// bodies.get(1) is the SetExecutionParameters call, the only one that carries parameters.
		assertTrue(!bodies.get(1).contains("Select Table #") && !bodies.get(1).contains("__provider_maxRows"), bodies.get(1));
	}

	@Test
	void childrenOfTheRootAreItsFoldersAndReports() throws Exception
	{
		// An empty path makes the provider list the root, sent as ItemPath "/".
		ArrayList items = (ArrayList) run("children", request("children.json", ""), 0);

		List<String> seen = new ArrayList<String>();
		for (Object item : items)
			seen.add(((HashMap) item).get("Id") + " " + ((HashMap) item).get("ItemType") + " " + ((HashMap) ((HashMap) ((HashMap) item).get("DataSourceItem")).get("Parameters")).get("Path"));
		// The DataSource catalog item d1 does not appear among the children; the folder maps to
		// TYPE-FOLDER-ENTITY and the report to TYPE-ENTITY.
		assertEquals(Arrays.asList("f1 TYPE-FOLDER-ENTITY /Sales", "r1 TYPE-ENTITY /Summary"), seen);
		assertEquals("ListChildren <ListChildren xmlns=\"" + NS_2010 + "\"><ItemPath>/</ItemPath><Recursive>false</Recursive></ListChildren>", bodies.get(0));
	}

	@Test
	void aReportRenderedAsPdfKeepsItsBytes() throws Exception
	{
		EditorSupportService service = new EditorSupportService();
		// Calls the service directly instead of going through Jobs, so the rendered stream can be
		// read as raw bytes.
		DataLayerContext context = ExampleHost.createContext(service);
		DataSource ds = new DataSource();
		ds.setId("ssrs");
		((InMemorySecurityLayerService) context.getSecurityLayer()).setAuthenticationInfo(ds, new AuthenticationCredentials("ann", "pw", null));
		// Bridges the service's success and error callbacks into one value that the test thread
		// can wait on.
		CompletableFuture<byte[]> rendered = new CompletableFuture<byte[]>();

		service.loadResource(context, new WidgetResourceRequest(NativeJSONUtility.deserialize(request("widget-data.json", "/Sales/Sales by Region"))), (info, stream) -> {
			try
			{
				// Reading the whole stream lets the bytes be compared exactly with what the server
				// encoded.
				rendered.complete(stream.getStream().readAllBytes());
			}
			catch (IOException e)
			{
				// A read failure fails the future, so get rethrows it instead of timing out.
				rendered.completeExceptionally(e);
			}
		}, error -> rendered.completeExceptionally(new AssertionError(error.getErrorMessage())));

		// Waits at most 20 seconds. Equal arrays show that the bytes above 127 survived Base64
		// decoding unchanged.
		assertArrayEquals(PDF, rendered.get(20, TimeUnit.SECONDS));
	}

	@Test
	void aSoapFaultIsReportedWithItsMessage() throws Exception
	{
		// An exit code of 1 is expected, and the parsed output is then the error object.
		HashMap error = (HashMap) run("widget-data", request("widget-data.json", "/Sales/Missing"), 1);

		// Matches the fault's detail Message exactly, not its longer faultstring.
		assertEquals("The item '/Sales/Missing' cannot be found.", error.get("errorMessage"));
	}
}
