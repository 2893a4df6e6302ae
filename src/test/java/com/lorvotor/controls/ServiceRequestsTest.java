/*
 * Runs service request classes end to end against the JDK's HttpServer on a free localhost port.
 * Each test sets the reply (and the status, if it differs), builds a request aimed at _base, and
 * run() executes it and waits for whichever callback fires. The handler flattens the method, URI,
 * SOAPAction and Authorization headers, and the body into _received, so tests can check what went
 * over the wire while the returned object checks the parsing. The shared fields are volatile
 * because the server thread reads the reply and writes _received while the test thread sets and
 * asserts them.
 */
package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * SOAP and REST requests of the services against a small server on localhost that answers as the
 * services document and records what it receives.
 */
public class ServiceRequestsTest {
	private HttpServer _server;
	private String _base;
	private volatile String _received;
	/**
	 * JUnit makes a new instance for each test, so this 200 default comes back unless a test
	 * raises it, as the fault test does with 500.
	 */
	private volatile int _status = 200;
	private volatile String _reply;

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, and the port actually bound is read back into
		// _base after start.
		_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		_server.createContext("/", this::handle);
		_server.start();
		_base = "http://localhost:" + _server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		// A delay of 0 stops the server at once, so the next test can bind its own.
		_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		// A header that was not sent shows up as the text "null" through string concatenation. The
		// body is read in full before the reply is written.
		_received = ex.getRequestMethod() + " " + ex.getRequestURI() + " action=" + ex.getRequestHeaders().getFirst("SOAPAction")
			+ " auth=" + ex.getRequestHeaders().getFirst("Authorization") + " body=" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// _reply has no default, so each test must set it before executing its request.
		byte[] bytes = _reply.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count rather than the character count, so replies with
		// non-ASCII text are framed correctly.
		ex.sendResponseHeaders(_status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static String soap(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	/**
	 * Success and error both complete the same future, so each test casts the result to either the
	 * response type or CloudError. The 10-second limit turns a callback that never fires into a
	 * TimeoutException instead of a hung test.
	 */
	private static Object run(Request request) throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		request.setBlocks(new RequestSuccessBlock() {
			public void invoke(RequestBase r, Object response) {
				result.complete(response);
			}
		}, new RequestErrorBlock() {
			public void invoke(RequestBase r, CloudError error) {
				result.complete(error);
			}
		}, null);
		request.execute();
		return result.get(10, TimeUnit.SECONDS);
	}

	@Test
	void ssrsListChildrenSendsThePathAndReadsTheCatalogItems() throws Exception {
		_reply = soap("<ListChildrenResponse xmlns=\"http://schemas.microsoft.com/sqlserver/reporting/2010/03/01/ReportServer\"><CatalogItems>"
			+ "<CatalogItem><ID>f1</ID><Name>Sales</Name><Path>/Reports/Sales</Path><TypeName>Folder</TypeName></CatalogItem>"
			+ "<CatalogItem><ID>r1</ID><Name>Q1 &amp; Q2</Name><Path>/Reports/Q1</Path><TypeName>LinkedReport</TypeName></CatalogItem>"
			+ "<CatalogItem><ID>d1</ID><Name>Db</Name><Path>/Reports/Db</Path><TypeName>DataSource</TypeName></CatalogItem>"
			+ "</CatalogItems></ListChildrenResponse>");
		// The base URL ends in a slash, and the first assertion shows the service file is appended
		// without a doubled slash.
		SSRSListChildrenRequest request = new SSRSListChildrenRequest("list", _base + "/ReportServer/", "user", "pwd", "dom", false, null, null);
		request.setPath("/Reports");
		request.setRecursive(false);

		ArrayList items = (ArrayList)run(request);

		// The SOAPAction value arrives wrapped in double quotes.
		assertTrue(_received.startsWith("POST /ReportServer/ReportService2010.asmx action=\"http://schemas.microsoft.com/sqlserver/reporting/2010/03/01/ReportServer/ListChildren\""), _received);
		assertTrue(_received.contains("<ItemPath>/Reports</ItemPath><Recursive>false</Recursive>"), _received);
		assertEquals(3, items.size());
		SSRSCatalogItem report = (SSRSCatalogItem)items.get(1);
		assertEquals("r1", report.getItemId());
		assertEquals("Q1 & Q2", report.getName());
		assertEquals("/Reports/Q1", report.getPath());
		// Folder and LinkedReport map to their constants, DataSource maps to unknown, and the
		// &amp; in the name arrives decoded.
		assertEquals(SSRSItemTypes.SSRSITEM_TYPE_FOLDER, ((SSRSCatalogItem)items.get(0)).getItemType());
		assertEquals(SSRSItemTypes.SSRSITEM_TYPE_LINKED_REPORT, report.getItemType());
		assertEquals(SSRSItemTypes.SSRSITEM_TYPE_UNKNOWN, ((SSRSCatalogItem)items.get(2)).getItemType());
	}

	@Test
	void ssrsLoadReportReadsTheExecutionAndItsParameters() throws Exception {
		// The execution id travels in a SOAP header outside the body, and the response reads it
		// from there.
		_reply = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header>"
			+ "<ExecutionHeader xmlns=\"http://schemas.microsoft.com/sqlserver/2005/06/30/reporting/reportingservices\"><ExecutionID>exec42</ExecutionID></ExecutionHeader></soap:Header>"
			+ "<soap:Body><LoadReport2Response xmlns=\"http://schemas.microsoft.com/sqlserver/2005/06/30/reporting/reportingservices\"><executionInfo><Parameters>"
			+ "<ReportParameter><Name>Region</Name><Type>String</Type><MultiValue>true</MultiValue><PromptUser>true</PromptUser>"
			+ "<ValidValues><ValidValue><Label>North</Label><Value>N</Value></ValidValue><ValidValue><Label>South</Label><Value>S</Value></ValidValue></ValidValues>"
			+ "<DefaultValues><Value>N</Value></DefaultValues></ReportParameter>"
			+ "<ReportParameter><Name>Year</Name><Type>Integer</Type><MultiValue>false</MultiValue><PromptUser>false</PromptUser>"
			+ "<Dependencies><Dependency>Region</Dependency></Dependencies></ReportParameter>"
			+ "</Parameters><ExecutionID>exec42</ExecutionID></executionInfo></LoadReport2Response></soap:Body></soap:Envelope>";
		// This base URL has no trailing slash, and ReportExecution2005.asmx is appended to it.
		SSRSLoadReportRequest request = new SSRSLoadReportRequest("load", _base, "user", "pwd", null, false, null, null);
		request.setReportUrl("/Reports/Q1");

		SSRSLoadReportResponse response = (SSRSLoadReportResponse)run(request);

		assertTrue(_received.contains("/ReportExecution2005.asmx") && _received.contains("<Report>/Reports/Q1</Report>"), _received);
		assertEquals("exec42", response.getExecutionId());
		SSRSReportParameter region = (SSRSReportParameter)response.getReportParameters().get(0);
		SSRSReportParameter year = (SSRSReportParameter)response.getReportParameters().get(1);
		assertTrue(region.getPromptUser() && region.getMultiValue());
		assertEquals(2, region.getValidValues().size());
		assertEquals("South", ((SSRSNameValue)region.getValidValues().get(1)).getName());
		assertEquals("S", ((SSRSNameValue)region.getValidValues().get(1)).getValue());
		// A parameter without a Dependencies element gives an empty list, not null.
		assertEquals(0, region.getDependencies().size());
		assertEquals(SSRSParameterTypeEnum.INTEGER, year.getParameterType());
		assertEquals("Region", year.getDependencies().get(0));
		assertEquals(false, year.getPromptUser());
	}

	@Test
	void aSoapFaultReachesTheErrorBlockWithItsText() throws Exception {
		// A 500 reply with a SOAP fault body reaches the error block, carrying the HTTP status as
		// its code and the faultstring inside its message.
		_status = 500;
		_reply = soap("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>The item '/Missing' cannot be found.</faultstring></soap:Fault>");
		SSRSLoadReportRequest request = new SSRSLoadReportRequest("load", _base, "user", "pwd", null, true, null, null);
		request.setReportUrl("/Missing");

		CloudError error = (CloudError)run(request);

		assertTrue(_received.contains("action=\"http://schemas.microsoft.com/sqlserver/2005/06/30/reporting/reportingservices/LoadReport\""), _received);
		assertEquals(500, error.getErrorCode());
		assertTrue(error.getErrorMessage().contains("The item '/Missing' cannot be found."));
	}

	@Test
	void salesForceQueryReadsTheRecords() throws Exception {
		_reply = "{\"totalSize\":2,\"done\":true,\"records\":[{\"Id\":\"00O1\",\"Name\":\"Pipeline\",\"IsDeleted\":false},{\"Id\":\"00O2\",\"Name\":\"Won\",\"IsDeleted\":true}]}";
		HashMap token = new HashMap();
		token.put("access_token", "tok");
		TokenState tokenState = new TokenState();
		tokenState.setToken(new TokenObject(new CPJSONObject(token)));
		// The token map needs only access_token, which the request sends as a Bearer Authorization
		// header.
		SalesForceQueryRequest request = new SalesForceQueryRequest("q", tokenState, _base, "Id,Name,IsDeleted", "Report", "USING SCOPE everything ORDER BY Name ASC", null, null, null, null);

		CPJSONObject response = (CPJSONObject)run(request);

		// The field list, object name and clause are joined into a SELECT, then percent-encoded
		// into the q parameter (spaces as %20, commas as %2C) under the API version from
		// SalesForceRequestBase.
		assertTrue(_received.startsWith("GET /services/data/" + SalesForceRequestBase.API_VERSION + "/query?q=SELECT%20Id%2CName%2CIsDeleted%20FROM%20Report%20USING%20SCOPE%20everything%20ORDER%20BY%20Name%20ASC"), _received);
		assertTrue(_received.contains("auth=Bearer tok"), _received);
		ArrayList records = response.resolveListForKey("records");
		assertEquals(2, records.size());
		assertEquals("Won", ((HashMap)records.get(1)).get("Name"));
		assertEquals(Boolean.TRUE, ((HashMap)records.get(1)).get("IsDeleted"));
	}

	@Test
	void dynamicsOnPremisesFetchSendsTheTicketAndTheEscapedQuery() throws Exception {
		// The fetch result is itself XML, carried as escaped text inside the SOAP body.
		_reply = soap("<FetchResponse xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"><FetchResult>&lt;resultset morerecords=\"0\"&gt;&lt;result&gt;&lt;name&gt;Contoso&lt;/name&gt;&lt;/result&gt;&lt;/resultset&gt;</FetchResult></FetchResponse>");
		DynamicsNTLMFetchRequest request = new DynamicsNTLMFetchRequest(_base, "user", "pwd", "dom", null, null);
		request.setOrganization("Org1");
		request.setCrmTicket("ticket1");
		// The arguments give the entity, its attributes, a count of 2000, page 2 and the paging
		// cookie, which appear as count, page and paging-cookie in the sent query.
		request.setQueryXml(DynamicsNTLMSoapBodies.getFetchXmlRequest("account", "<attribute name=\"name\"></attribute>", 2000, 2, "<cookie page=\"1\"/>", false));
		request.setUseQueryExpression(false);

		String response = (String)run(request);

		assertTrue(_received.startsWith("POST /MSCRMServices/2007/CrmService.asmx action=\"http://schemas.microsoft.com/crm/2007/WebServices/Fetch\""), _received);
		assertTrue(_received.contains(">Org1</OrganizationName>") && _received.contains(">ticket1</CrmTicket>"), _received);
		// the fetch query travels as text, its paging cookie escaped once more inside it
		assertTrue(_received.contains("<fetchXml>&lt;fetch mapping=&apos;logical&apos; count=&apos;2000&apos; page=&apos;2&apos; paging-cookie=&apos;&amp;lt;cookie page=&amp;quot;1&amp;quot;/&amp;gt;&apos;&gt;&lt;entity name=&apos;account&apos;&gt;"), _received);
		// The request returns the reply as a String, with the inner result still escaped.
		assertTrue(response.contains("<FetchResult>&lt;resultset"), response);
	}
}
