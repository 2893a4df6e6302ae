/*
 * Runs the Marketing Cloud provider's jobs against an in-process HTTP server that plays the OAuth
 * token endpoint, the SOAP Retrieve service and the REST email asset query. handle records the
 * method, path, SOAPAction and SOAP body of each request in bodies, then answers by path and by
 * body content; SOAP calls must carry the access token tok-1. Most tests go through run, which
 * supplies that token and a SOAP address pointing back at the server. The refresh test instead
 * registers an expired token directly in a host context. Assertions cover both the job results and
 * the requests sent.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.GenericOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.ExampleHost;
import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.EditorSupportService;
import com.lorvotor.reportplus.datalayer.InMemorySecurityLayerService;
import com.lorvotor.reportplus.datalayer.api.ProviderVerifyConnectionRequestDTO;
import com.lorvotor.reportplus.datalayer.engine.DataLayerContext;
import com.lorvotor.reportplus.datalayer.providers.LocalServerJobs;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Marketing Cloud jobs through ExampleHost against a small SOAP endpoint on localhost, named by the
 * soap_instance_url of the token the host holds: Retrieve of Account and of Send rows, in two pages,
 * and of triggered send definitions and summaries (filtered and projected as the request asks); and
 * the REST email assets query of the tenant's host, reached through services.endpointUrl.
 */
class SalesForceMarketingCloudJobsTest extends LocalServerJobs
{
	/**
	 * Filled by handle in arrival order; tests assert on the position of each request.
	 */
	private final List<String> bodies = new ArrayList<String>();

	private static String answer(String status, String results)
	{
		// RequestID req-1 is the value the paged Send answer expects back in ContinueRequest.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+ "<soap:Body><RetrieveResponseMsg xmlns=\"http://exacttarget.com/wsdl/partnerAPI\"><OverallStatus>" + status + "</OverallStatus><RequestID>req-1</RequestID>"
			+ results + "</RetrieveResponseMsg></soap:Body></soap:Envelope>";
	}

	private static String send(String id, String emailName, int sent)
	{
		// The id doubles as the day of SentDate, so it works only as a single digit.
		return "<Results xsi:type=\"Send\"><Client><ID>111</ID></Client><PartnerKey xsi:nil=\"true\"/><ID>" + id + "</ID><EmailName>" + emailName + "</EmailName>"
			+ "<SentDate>2024-05-0" + id + "T10:00:00</SentDate><NumberSent>" + sent + "</NumberSent></Results>";
	}

	/** Triggered send definitions and summaries: the type, then property and value pairs. */
	private static final String[][] DEFINITIONS = { { "TriggeredSendDefinition", "ObjectID", "d1", "Name", "Welcome", "Email.ID", "11" },
		{ "TriggeredSendDefinition", "ObjectID", "d2", "Name", "Reminder", "Email.ID", "12" } };
	/**
	 * d3 has no definition, so a join on ObjectID drops it and its 99s never show in the results.
	 */
	private static final String[][] SUMMARIES = { { "TriggeredSendSummary", "TriggeredSendDefinition.ObjectID", "d1", "Sent", "40", "UniqueOpens", "9" },
		{ "TriggeredSendSummary", "TriggeredSendDefinition.ObjectID", "d2", "Sent", "25", "UniqueOpens", "4" },
		{ "TriggeredSendSummary", "TriggeredSendDefinition.ObjectID", "d3", "Sent", "99", "UniqueOpens", "99" } };
	/**
	 * Pairs of legacy email id and name; 11 and 12 match the Email.ID of the definitions, while 13
	 * matches none.
	 */
	private static final String[] EMAILS = { "11", "Welcome mail", "12", "Reminder mail", "13", "Other mail" };

	/** The rows whose value of the filter's property is among its values, with the properties asked for (a dotted one nested). */
	private static String results(String[][] rows, String body)
	{
		// Group 1 is the first filter property, and group 2 is the run of Value elements after it.
		Matcher filter = Pattern.compile("<Property>(.*?)</Property>.*?((<Value>.*?</Value>)+)").matcher(body);
		boolean filtered = filter.find();
		StringBuilder results = new StringBuilder();
		for (String[] row : rows)
		{
			List<String> values = Arrays.asList(row);
			// The row's value is the entry after the property's name. A row is kept only if that
			// value is one of the Value elements, so with ObjectID and d1 the d2 row is skipped.
			if (filtered && !filter.group(2).contains("<Value>" + values.get(values.indexOf(filter.group(1)) + 1) + "</Value>"))
				continue;
			results.append("<Results xsi:type=\"").append(row[0]).append("\">");
			for (int i = 1; i < row.length; i += 2)
				if (body.contains("<Properties>" + row[i] + "</Properties>"))
				{
					// A dotted name nests: TriggeredSendDefinition.ObjectID with d1 becomes
					// <TriggeredSendDefinition><ObjectID>d1</ObjectID></TriggeredSendDefinition>.
					String[] path = row[i].split("\\.");
					results.append("<" + String.join("><", path) + ">").append(row[i + 1]);
					// Closing tags go innermost first, the reverse of the opening order.
					for (int j = path.length - 1; j >= 0; j--)
						results.append("</" + path[j] + ">");
				}
			results.append("</Results>");
		}
		return results.toString();
	}

	/** The email assets of the page asked for, for the bearer token. */
	private static String emails(String body, String authorization)
	{
		// Any other bearer gets null, which handle sends as a 500.
		if (!"Bearer tok-1".equals(authorization))
			return null;
		HashMap page = (HashMap) NativeJSONUtility.deserialize(body).get("page");
		// Pages count from 1, so page 2 of size 2 starts at asset 2, the third one.
		int size = ((Number) page.get("pageSize")).intValue(), start = (((Number) page.get("page")).intValue() - 1) * size;
		StringBuilder items = new StringBuilder();
		// Indexes are doubled because EMAILS holds pairs; page 1 of size 2 reads indexes 0 to 3,
		// which are ids 11 and 12.
		for (int i = start * 2; i < EMAILS.length && i < (start + size) * 2; i += 2)
			items.append(items.length() == 0 ? "" : ",").append("{\"name\":\"").append(EMAILS[i + 1]).append("\",\"legacyData\":{\"legacyId\":\"").append(EMAILS[i]).append("\"}}");
		// count is the total number of assets, 3, whatever the page.
		return "{\"count\":" + EMAILS.length / 2 + ",\"items\":[" + items + "]}";
	}

	protected void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// A request without SOAPAction records the text null, which the refresh test expects for
		// the token call.
		bodies.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("SOAPAction") + " "
			+ body.replaceAll("^.*<soap:Body>|</soap:Body>.*$", ""));
		String answer;
		// The REST and token paths are matched before the fueloauth check, as neither carries that
		// SOAP header. The REST path starts with the tenant host built from TenantSubdomain t1.
		if (exchange.getRequestURI().getPath().equals("/t1.rest.marketingcloudapis.com/asset/v1/content/assets/query"))
			answer = emails(body, exchange.getRequestHeaders().getFirst("Authorization"));
		else if (exchange.getRequestURI().getPath().equals("/v2/token"))
			answer = "{\"access_token\":\"tok-1\",\"token_type\":\"Bearer\",\"expires_in\":1079,\"scope\":\"email_read\","
				+ "\"soap_instance_url\":\"http://localhost:" + port() + "/\",\"rest_instance_url\":\"http://localhost:" + port() + "/rest/\",\"refresh_token\":\"ref-2\"}";
		else if (!body.contains("<fueloauth xmlns=\"http://exacttarget.com\">tok-1</fueloauth>"))
			answer = null;
		else if (body.contains("<ObjectType>Account</ObjectType>"))
			answer = answer("OK", "<Results xsi:type=\"Account\"><PartnerKey xsi:nil=\"true\"/><ID>111</ID><AccountType>ENTERPRISE_2</AccountType><Name>Main</Name></Results>"
				+ "<Results xsi:type=\"Account\"><PartnerKey xsi:nil=\"true\"/><ID>222</ID><AccountType>BUSINESS_UNIT</AccountType><Name></Name></Results>");
		else if (body.contains("<ObjectType>TriggeredSendDefinition</ObjectType>") || body.contains("<ObjectType>TriggeredSendSummary</ObjectType>"))
			answer = answer("OK", results(body.contains("Definition</ObjectType>") ? DEFINITIONS : SUMMARIES, body));
		else if (body.contains("<ContinueRequest>req-1</ContinueRequest>"))
			answer = answer("OK", send("3", "News", 5));
		else
			answer = answer("MoreDataAvailable", send("1", "News", 10) + send("2", "Offer", 7));
		// JSON answers are recognised by their opening brace; all others go out as XML.
		exchange.getResponseHeaders().add("Content-Type", answer != null && answer.startsWith("{") ? "application/json" : "text/xml; charset=utf-8");
		// A null answer becomes a 500 with no body.
		Jobs.answer(exchange, answer == null ? 500 : 200, answer);
	}

	private String dataSource()
	{
		// TenantSubdomain t1 gives the host that the REST route in handle expects.
		return "{ \"_type\": \"DataSourceType\", \"Id\": \"smc\", \"Provider\": \"SALESFORCE_MARKETING_CLOUD\", \"Properties\": { \"TenantSubdomain\": \"t1\" }, \"Settings\": {} }";
	}

	private static final String SEND = "{ \"_type\": \"DataSourceItemType\", \"Id\": \"Send\", \"Title\": \"Send\", \"DataSourceId\": \"smc\", \"Properties\": { \"ObjectType\": \"Send\" }, \"Parameters\": {} }";

	private Object run(String call, String json) throws Exception
	{
		// The credentials map is keyed by the data source Id smc, and every call made here expects
		// exit code 0.
		return Jobs.run(dir, call, "{ \"credentials\": { \"smc\": { \"type\": \"token\", \"Token\": { \"_type\": \"TokenState\", \"token\": { \"access_token\": \"tok-1\", "
			+ "\"soap_instance_url\": \"http://localhost:" + port() + "/\" } } } }, " + json + " }", 0);
	}

	@Test
	void anExpiredTokenIsRefreshedAtTheTokenAddressBeforeTheRetrieve() throws Exception
	{
		EditorSupportService service = new EditorSupportService();
		DataLayerContext context = ExampleHost.createContext(service);
		DataSource ds = new DataSource();
		ds.setId("smc");
		// expirationTime 1 makes the token expired, and its SOAP address on port 1 points away
		// from this server. The Retrieve can therefore reach the server only after a refresh.
		AuthenticationToken token = new AuthenticationToken(NativeJSONUtility.deserialize("{ \"type\": \"token\", \"Token\": { \"_type\": \"TokenState\", \"token\": { \"access_token\": \"old\", "
			+ "\"refresh_token\": \"ref-1\", \"expirationTime\": 1, \"soap_instance_url\": \"http://localhost:1/\" } } }"));
		token.setProperty(GenericOAuthProvider.tokenUrlKey, "http://localhost:" + port() + "/v2/token");
		token.setProperty(GenericOAuthProvider.clientIdKey, "client-1");
		token.setProperty(GenericOAuthProvider.clientSecretKey, "secret-1");
		((InMemorySecurityLayerService) context.getSecurityLayer()).setAuthenticationInfo(ds, token);
		CompletableFuture<Object> verified = new CompletableFuture<Object>();

		// Success completes the future; an error becomes an AssertionError, which get rethrows
		// wrapped in an ExecutionException.
		service.verifyConnection(context, new ProviderVerifyConnectionRequestDTO(NativeJSONUtility.deserialize("{ \"dataSource\": " + dataSource() + " }")),
			() -> verified.complete(null), error -> verified.completeExceptionally(new AssertionError(error.getErrorMessage())));

		verified.get(20, TimeUnit.SECONDS);
		// The refresh comes first, as a form post carrying the refresh grant, the refresh token
		// and the client credentials.
		assertTrue(bodies.get(0).startsWith("POST /v2/token null "), bodies.get(0));
		assertTrue(bodies.get(0).contains("grant_type=refresh_token") && bodies.get(0).contains("refresh_token=ref-1") && bodies.get(0).contains("client_id=client-1")
			&& bodies.get(0).contains("client_secret=secret-1"), bodies.get(0));
		// The check then retrieves Account IDs at the refreshed SOAP address.
		assertTrue(bodies.get(1).startsWith("POST /Service.asmx Retrieve ") && bodies.get(1).contains("<ObjectType>Account</ObjectType><Properties>ID</Properties>"), bodies.get(1));
	}

	@Test
	void childrenOfTheDataSourceAreItsAccountsAndOfAnAccountItsObjects() throws Exception
	{
		ArrayList accounts = (ArrayList) run("children", "\"dataSource\": " + dataSource() + ", \"dataSourceMetaDataItem\": { \"Id\": \"smc\", \"ItemType\": \"METADATA-ITEM-TYPE-DATASOURCE\", \"IsContainer\": true, \"DataSource\": " + dataSource() + " }");

		assertEquals(Arrays.asList("111", "222"), Jobs.values(accounts, "Id"));
		// Account 222 has an empty Name, so its display name falls back to its Id.
		assertEquals(Arrays.asList("Main", "222"), Jobs.values(accounts, "DisplayName"));
		assertEquals("POST /Service.asmx Retrieve <RetrieveRequestMsg xmlns=\"http://exacttarget.com/wsdl/partnerAPI\"><RetrieveRequest><ObjectType>Account</ObjectType>"
			+ "<Properties>ID</Properties><Properties>AccountType</Properties><Properties>Name</Properties></RetrieveRequest></RetrieveRequestMsg>", bodies.get(0));
		HashMap account = (HashMap) accounts.get(0);
		// The first account, serialized, becomes the parent of the next children call.
		ArrayList objects = (ArrayList) run("children", "\"dataSource\": " + dataSource() + ", \"dataSourceMetaDataItem\": " + NativeJSONUtility.serialize(account));
		assertEquals(Arrays.asList("Send", "TriggeredSend"), Jobs.values(objects, "Id"));
	}

	@Test
	void schemaOfSendsIsTheFieldsOfLinkSendsAndSends() throws Exception
	{
		ArrayList fields = (ArrayList) run("schema", "\"dataSources\": [ " + dataSource() + " ], \"dataSourceItem\": " + SEND);

		assertEquals(13, fields.size());
		assertEquals(Arrays.asList("linkSend.ID", "String"), Arrays.asList(((HashMap) fields.get(0)).get("FieldName"), ((HashMap) fields.get(0)).get("FieldType")));
		assertEquals(Arrays.asList("send.NumberSent", "Number"), Arrays.asList(((HashMap) fields.get(9)).get("FieldName"), ((HashMap) fields.get(9)).get("FieldType")));
		// The schema is built without a single request reaching the server.
		assertEquals(0, bodies.size());
	}

	@Test
	void theEditorOffersTheDimensionsAndMeasuresOfSends() throws Exception
	{
		String item = "\"dataSource\": " + dataSource() + ", \"dataSourceItem\": " + SEND;

		assertEquals(Arrays.asList("send.ID", "send.EmailName", "send.Subject", "send.SentDate"), Jobs.values(run("xmla-hierarchies", item + ", \"itemName\": \"Send\""), "UniqueName"));
		assertEquals(Arrays.asList("linkSend.Link.TotalClicks", "linkSend.Link.UniqueClicks", "send.NumberSent", "send.NumberDelivered", "send.UniqueOpens", "send.UniqueClicks"),
			Jobs.values(run("xmla-measures", item), "UniqueName"));
	}

	@Test
	void widgetDataSumsTheSendsOfEveryPageByEmailName() throws Exception
	{
		HashMap result = (HashMap) run("widget-data", "\"refresh\": true, \"dataSources\": [ " + dataSource() + " ], \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"Sent\", "
			+ "\"DataSpec\": { \"_type\": \"XmlaDataSpecType\", \"DataSourceItem\": " + SEND + ", "
			+ "\"Rows\": [ { \"_type\": \"XmlaHierarchyType\", \"UniqueName\": \"send.EmailName\", \"DimensionUniqueName\": \"Send\", \"Caption\": \"send.EmailName\" } ], "
			+ "\"Measures\": [ { \"UniqueName\": \"send.NumberSent\", \"Caption\": \"send.NumberSent\" } ] } }");

		ArrayList columns = Jobs.columns(result);
		assertEquals(Arrays.asList("News", "Offer"), ((HashMap) columns.get(0)).get("Labels"));
		// News sums 10 on page one and 5 on page two to 15, and Offer is 7.
		assertEquals(Arrays.asList(15.0, 7.0), ((HashMap) columns.get(1)).get("Values"));
		// There is one request per page: the first Retrieve and its continuation.
		assertEquals(2, bodies.size());
		assertTrue(bodies.get(0).contains("<ObjectType>Send</ObjectType><Properties>EmailName</Properties><Properties>NumberSent</Properties>"), bodies.get(0));
		assertTrue(bodies.get(1).contains("<ContinueRequest>req-1</ContinueRequest>"), bodies.get(1));
	}

	private static final String TRIGGERED_SEND = "{ \"_type\": \"DataSourceItemType\", \"Id\": \"TriggeredSend\", \"Title\": \"Triggered Send\", \"DataSourceId\": \"smc\", \"Properties\": { \"ObjectType\": \"TriggeredSend\" }, \"Parameters\": {} }";

	/**
	 * Builds a widget on the TriggeredSend item from JSON fragments for rows and measures; an
	 * empty measures string yields an empty array.
	 */
	private ArrayList triggeredSendColumns(String rows, String measures) throws Exception
	{
		return Jobs.columns(run("widget-data", "\"refresh\": true, \"dataSources\": [ " + dataSource() + " ], \"selectedWidget\": { \"_type\": \"WidgetType\", \"Id\": \"w\", \"Title\": \"TS\", "
			+ "\"DataSpec\": { \"_type\": \"XmlaDataSpecType\", \"DataSourceItem\": " + TRIGGERED_SEND + ", \"Rows\": [ " + rows + " ], \"Measures\": [ " + measures + " ] } }"));
	}

	private static String hierarchy(String name)
	{
		return "{ \"_type\": \"XmlaHierarchyType\", \"UniqueName\": \"" + name + "\", \"DimensionUniqueName\": \"Triggered Send\", \"Caption\": \"" + name + "\" }";
	}

	@Test
	void triggeredSendSummariesAreJoinedToTheirDefinitionsByObjectID() throws Exception
	{
		ArrayList columns = triggeredSendColumns(hierarchy("tsd.Name"), "{ \"UniqueName\": \"tss.Sent\", \"Caption\": \"tss.Sent\" }, { \"UniqueName\": \"tss.UniqueOpens\", \"Caption\": \"tss.UniqueOpens\" }");

		// Only d1 and d2 have definitions, and the labels come out in name order.
		assertEquals(Arrays.asList("Reminder", "Welcome"), ((HashMap) columns.get(0)).get("Labels"));
		// 25 belongs to d2, Reminder, and 40 belongs to d1, Welcome.
		assertEquals(Arrays.asList(25.0, 40.0), ((HashMap) columns.get(1)).get("Values"));
		assertEquals(Arrays.asList(4.0, 9.0), ((HashMap) columns.get(2)).get("Values"));
		// The summaries are the second request, asked for with the nested ObjectID property.
		assertTrue(bodies.get(1).contains("<ObjectType>TriggeredSendSummary</ObjectType><Properties>TriggeredSendDefinition.ObjectID</Properties>"), bodies.get(1));
	}

	@Test
	void theEmailOfATriggeredSendIsAskedOfTheTenantsRestHost() throws Exception
	{
		// Points the REST call at this server; the finally block clears the property so other
		// tests are unaffected.
		System.setProperty("services.endpointUrl", "http://localhost:" + port());
		try
		{
			ArrayList columns = triggeredSendColumns(hierarchy("tsd.Name") + ", " + hierarchy("email.Name"), "");

			assertEquals(Arrays.asList("Reminder", "Welcome"), ((HashMap) columns.get(0)).get("Labels"));
			// Each definition's Email.ID meets an asset's legacyId: d2 has 12, Reminder mail, and
			// d1 has 11, Welcome mail.
			assertEquals(Arrays.asList("Reminder mail", "Welcome mail"), ((HashMap) columns.get(1)).get("Labels"));
		}
		finally
		{
			System.clearProperty("services.endpointUrl");
		}
	}
}
