/*
 * Runs the Dynamics on-premises provider jobs through Jobs.run against a local HTTP server, with
 * the port and the temp directory coming from LocalServerJobs. handle makes every request pass an
 * NTLM handshake first. It then names the SOAP request by its xsi:type or by its first body
 * element, records what it saw in the three lists, and returns a canned discovery, metadata or
 * fetch envelope. The tests check the order of service calls, how the paging cookie is passed
 * back, how filter values are escaped, and the three levels of browsing. JUnit makes a new
 * instance for each test, so the lists start empty every time.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.example.Jobs;
import com.lorvotor.reportplus.datalayer.providers.LocalServerJobs;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Dynamics CRM on-premises jobs through ExampleHost against a small server on localhost that
 * answers the 2007 SOAP services (discovery, metadata, CRM service) after an NTLM handshake.
 */
class DynamicsOnPremisesJobsTest extends LocalServerJobs
{
	/**
	 * handle puts each answer in place of BODY.
	 */
	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
		+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>BODY</soap:Body></soap:Envelope>";
	private static final String DISCOVERY_NS = "xmlns=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\"";
	private static final String WEB_SERVICES_NS = "xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"";

	/**
	 * One "path kind" entry for each request that got past sign-in, in the order received, so 401
	 * handshake rounds are not listed.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * One entry for each completed handshake, taken from the authenticate message.
	 */
	private final List<String> signedIn = new ArrayList<String>();
	/**
	 * The fetchXml of each Fetch, still entity-escaped as it came in the envelope.
	 */
	private final List<String> fetches = new ArrayList<String>();

	/**
	 * type is put in front of "AttributeMetadata", so "Money" gives MoneyAttributeMetadata; the
	 * label is under language code 1033, and the attribute is marked readable.
	 */
	private static String attribute(String type, String name, String label)
	{
		return "<Attribute xsi:type=\"" + type + "AttributeMetadata\"><LogicalName>" + name + "</LogicalName><DisplayName><UserLocLabel><Label>" + label
			+ "</Label><LanguageCode>1033</LanguageCode></UserLocLabel></DisplayName><ValidForRead>true</ValidForRead></Attribute>";
	}

	/**
	 * Builds one entity element with its logical name and its display label under language code
	 * 1033.
	 */
	private static String entity(String name, String label)
	{
		return "<CrmMetadata xsi:type=\"EntityMetadata\"><LogicalName>" + name + "</LogicalName><DisplayName><UserLocLabel><Label>" + label
			+ "</Label><LanguageCode>1033</LanguageCode></UserLocLabel></DisplayName></CrmMetadata>";
	}

	/**
	 * NTLM: a request without credentials gets the offer, the negotiate message the challenge,
	 * the authenticate message is read and let through.
	 */
	private boolean signIn(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String challenge = "NTLM";
		// With no Authorization header, the client gets a 401 that offers bare NTLM.
		if (authorization != null)
		{
			// Takes the Base64 payload after the "NTLM " prefix.
			byte[] message = Base64.decode(authorization.substring("NTLM ".length()));
			// Byte 8 follows the eight-byte NTLMSSP signature and holds the message type; 3 is the
			// authenticate message.
			if (message[8] == 3)
			{
				Type3Message type3 = new Type3Message(message);
				// The suffix is added only when the NT response is not empty, so a test can tell
				// that a response was computed.
				signedIn.add(type3.getDomain() + "\\" + type3.getUser() + (type3.getNTResponse().length > 0 ? " with a response" : ""));
				return true;
			}
			// Any other message is read as a negotiate message and answered with a challenge that
			// has a fixed server challenge and the domain CORP.
			challenge = "NTLM " + Base64.encode(new Type2Message(new Type1Message(message), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "CORP").toByteArray());
		}
		exchange.getResponseHeaders().add("WWW-Authenticate", challenge);
		// Each handshake round is its own exchange, answered with 401 and no body.
		Jobs.answer(exchange, 401, (String) null);
		return false;
	}

	protected void handle(HttpExchange exchange) throws IOException
	{
		// The body is read before the sign-in check, on every handshake round as well.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!signIn(exchange))
			return;
		// The first replacement keeps the xsi:type value of an Execute request, for example
		// RetrieveCrmTicketRequest. When there is none, the text stays whole and the second
		// replacement keeps the name of the first element in soap:Body, for example Fetch. Both
		// patterns assume a body on one line.
		String request = body.replaceAll(".*xsi:type=\"(\\w+)\".*", "$1").replaceAll(".*<soap:Body><(\\w+) .*", "$1");
		requests.add(exchange.getRequestURI().getPath() + " " + request);
		if (request.equals("Fetch"))
			fetches.add(body.replaceAll(".*<fetchXml>(.*)</fetchXml>.*", "$1"));
		String answer;
		// A Fetch is answered only when it carries the ticket given by RetrieveCrmTicketRequest.
		// Without page 2 it gets the first page, with morerecords='1' and a paging cookie;
		// otherwise it gets the final page. Unknown requests get null and then 404.
		if (request.equals("RetrieveCrmTicketRequest"))
			answer = "<ExecuteResponse " + DISCOVERY_NS + "><Response xsi:type=\"RetrieveCrmTicketResponse\"><OrganizationDetail><OrganizationName>Contoso</OrganizationName></OrganizationDetail>"
				+ "<CrmTicket>ticket-1</CrmTicket><ExpirationDate>2030-01-01T00:00:00Z</ExpirationDate></Response></ExecuteResponse>";
		else if (request.equals("RetrieveOrganizationsRequest"))
			answer = "<ExecuteResponse " + DISCOVERY_NS + "><Response xsi:type=\"RetrieveOrganizationsResponse\"><OrganizationDetails>"
				+ "<OrganizationDetail><OrganizationName>Contoso</OrganizationName><FriendlyName>Contoso Ltd</FriendlyName></OrganizationDetail></OrganizationDetails></Response></ExecuteResponse>";
		else if (request.equals("RetrieveAllEntitiesRequest"))
			answer = "<ExecuteResponse " + WEB_SERVICES_NS + "><Response xsi:type=\"RetrieveAllEntitiesResponse\"><CrmMetadata>" + entity("contact", "Contact") + entity("account", "Account")
				+ "</CrmMetadata></Response></ExecuteResponse>";
		else if (request.equals("RetrieveEntityRequest"))
			answer = "<ExecuteResponse " + WEB_SERVICES_NS + "><Response xsi:type=\"RetrieveEntityResponse\"><EntityMetadata><LogicalName>account</LogicalName><Attributes>"
				+ attribute("String", "name", "Account Name") + attribute("Money", "revenue", "Annual Revenue") + "</Attributes></EntityMetadata></Response></ExecuteResponse>";
		else if (request.equals("Fetch") && body.contains("ticket-1") && !body.contains("page=&apos;2&apos;"))
			// the first page of two, with the cookie that marks its last row
			answer = "<FetchResponse " + WEB_SERVICES_NS + "><FetchResult>&lt;resultset morerecords='1' paging-cookie='&amp;lt;cookie page=&amp;quot;1&amp;quot;&amp;gt;"
				+ "&amp;lt;accountid last=&amp;quot;{B}&amp;quot; first=&amp;quot;{A}&amp;quot; /&amp;gt;&amp;lt;/cookie&amp;gt;'&gt;"
				+ "&lt;result&gt;&lt;name&gt;Fabrikam&lt;/name&gt;&lt;revenue&gt;10.5&lt;/revenue&gt;&lt;/result&gt;"
				+ "&lt;result&gt;&lt;name&gt;Contoso&lt;/name&gt;&lt;revenue&gt;4&lt;/revenue&gt;&lt;/result&gt;&lt;/resultset&gt;</FetchResult></FetchResponse>";
		else if (request.equals("Fetch") && body.contains("ticket-1"))
			answer = "<FetchResponse " + WEB_SERVICES_NS + "><FetchResult>&lt;resultset morerecords='0' paging-cookie=''&gt;"
				+ "&lt;result&gt;&lt;name&gt;Fabrikam&lt;/name&gt;&lt;revenue&gt;1&lt;/revenue&gt;&lt;/result&gt;&lt;/resultset&gt;</FetchResult></FetchResponse>";
		else
			answer = null;
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		// A null answer becomes 404 with no body; any other answer is wrapped in ENVELOPE.
		Jobs.answer(exchange, answer == null ? 404 : 200, answer == null ? null : ENVELOPE.replace("BODY", answer));
	}

	private Object run(String call, String template) throws Exception
	{
		// An empty parent replaces PARENT, for jobs whose template has no parent item.
		return run(call, template, "");
	}

	private Object run(String call, String template, String parent) throws Exception
	{
		// The template resource gets the parent item's JSON in place of PARENT and the server port
		// in place of PORT, and the run must exit with 0.
		String request = Jobs.resource(getClass(), template).replace("PARENT", parent)
			.replace("PORT", String.valueOf(port()));
		return Jobs.run(dir, call, request, 0);
	}

	@Test
	void widgetDataFetchesEveryPageOfTheEntityWithATicketAfterSigningInWithNtlm() throws Exception
	{
		HashMap result = (HashMap) run("widget-data", "widget-data.json");

		// The entity metadata is read once, and a new ticket is asked for before the metadata call
		// and before each of the two Fetches.
		assertEquals(Arrays.asList("/MSCRMServices/2007/AD/CrmDiscoveryService.asmx RetrieveCrmTicketRequest", "/MSCRMServices/2007/MetadataService.asmx RetrieveEntityRequest",
			"/MSCRMServices/2007/AD/CrmDiscoveryService.asmx RetrieveCrmTicketRequest", "/MSCRMServices/2007/CrmService.asmx Fetch",
			"/MSCRMServices/2007/AD/CrmDiscoveryService.asmx RetrieveCrmTicketRequest", "/MSCRMServices/2007/CrmService.asmx Fetch"), requests);
		// The first sign-in carries the domain CORP and a non-empty NT response.
		assertEquals("CORP\\ann with a response", signedIn.get(0));
		String attributes = "&lt;entity name=&apos;account&apos;&gt;&lt;attribute name=&quot;name&quot;&gt;&lt;/attribute&gt;&lt;attribute name=&quot;revenue&quot;&gt;&lt;/attribute&gt;&lt;/entity&gt;&lt;/fetch&gt;";
		// Page 1 asks for 2000 rows with no cookie; page 2 sends back page 1's cookie text
		// unchanged.
		assertEquals(Arrays.asList("&lt;fetch mapping=&apos;logical&apos; count=&apos;2000&apos; page=&apos;1&apos;&gt;" + attributes,
			"&lt;fetch mapping=&apos;logical&apos; count=&apos;2000&apos; page=&apos;2&apos; paging-cookie=&apos;&amp;lt;cookie page=&amp;quot;1&amp;quot;&amp;gt;"
			+ "&amp;lt;accountid last=&amp;quot;{B}&amp;quot; first=&amp;quot;{A}&amp;quot; /&amp;gt;&amp;lt;/cookie&amp;gt;&apos;&gt;" + attributes), fetches);
		ArrayList columns = Jobs.columns(result);
		// Labels come out sorted, with Grand Total last.
		assertEquals(Arrays.asList("Contoso", "Fabrikam", "Grand Total"), ((HashMap) columns.get(0)).get("Labels"));
		// The name seen on both pages adds 10.5 and 1 to 11.5; with the other row's 4, the grand
		// total is 15.5.
		assertEquals(Arrays.asList(4.0, 11.5, 15.5), ((HashMap) columns.get(1)).get("Values"));
	}

	@Test
	void aSelectedTextWithAnAmpersandIsSentAsItIs() throws Exception
	{
		// The String field in the template gets a SelectedValues filter through a plain string
		// replace of its closing text.
		Jobs.run(dir, "widget-data", Jobs.resource(getClass(), "widget-data.json").replace("PORT", String.valueOf(port())).replace("\"FieldType\": \"String\" }",
			"\"FieldType\": \"String\", \"Filter\": { \"_type\": \"StringFilterType\", \"FilterType\": \"SelectedValues\","
			+ " \"SelectedValues\": [ { \"Value\": \"Contoso\" }, { \"Value\": \"Smith & Sons\" } ] } }"), 0);

		// escaped once in the FetchXml, once more in the envelope
		assertTrue(fetches.get(0).contains("&lt;value&gt;Contoso&lt;/value&gt;&lt;value&gt;Smith &amp;amp; Sons&lt;/value&gt;"), fetches.get(0));
	}

	/**
	 * Formats each item as "Id ItemType Properties". Properties come from DataSourceItem when the
	 * item has one, and from the item itself otherwise.
	 */
	private static List<String> items(Object result)
	{
		List<String> seen = new ArrayList<String>();
		for (Object o : (ArrayList) result)
		{
			HashMap item = (HashMap) o;
			HashMap dsItem = (HashMap) item.get("DataSourceItem");
			seen.add(item.get("Id") + " " + item.get("ItemType") + " " + (dsItem != null ? dsItem.get("Properties") : item.get("Properties")));
		}
		return seen;
	}

	@Test
	void childrenAreTheOrganizationsTheirPresetEntitiesAndAllTheirEntities() throws Exception
	{
		// each level is browsed from the item the level above gave, as the host sends it
		ArrayList organizations = (ArrayList) run("children", "children.json", "{ \"Id\": \"crm\", \"ItemType\": \"METADATA-ITEM-TYPE-DATASOURCE\", \"IsContainer\": true,"
			+ " \"DataSource\": { \"_type\": \"DataSourceType\", \"Id\": \"crm\", \"Provider\": \"DYNAMICS_CRM\", \"Properties\": { \"Url\": \"http://localhost:PORT/\" }, \"Settings\": {} } }");
		ArrayList presets = (ArrayList) run("children", "children.json", NativeJSONUtility.serialize(organizations.get(0)));
		// The last preset is the all-entities item, and browsing it gives the server's real entity
		// list.
		Object entities = run("children", "children.json", NativeJSONUtility.serialize(presets.get(presets.size() - 1)));

		assertEquals(Arrays.asList("Contoso TYPE-ORGANIZATION {Organization=Contoso}"), items(organizations));
		assertEquals(Arrays.asList("incident TYPE-ENTITY {Entity=incident, Organization=Contoso}", "lead TYPE-ENTITY {Entity=lead, Organization=Contoso}",
			"opportunity TYPE-ENTITY {Entity=opportunity, Organization=Contoso}", "opportunityproduct TYPE-ENTITY {Entity=opportunityproduct, Organization=Contoso}",
			"task TYPE-ENTITY {Entity=task, Organization=Contoso}", "ALL_ENTITIES TYPE-ALL-ENTITY {Organization=Contoso}"), items(presets));
		// The server lists contact before account, but they come back sorted by name.
		assertEquals(Arrays.asList("account TYPE-ENTITY {Entity=account, Organization=Contoso}", "contact TYPE-ENTITY {Entity=contact, Organization=Contoso}"), items(entities));
		// Listing the preset entities made no request; the all-entities level needed a ticket
		// before the metadata call.
		assertEquals(Arrays.asList("/MSCRMServices/2007/AD/CrmDiscoveryService.asmx RetrieveOrganizationsRequest", "/MSCRMServices/2007/AD/CrmDiscoveryService.asmx RetrieveCrmTicketRequest",
			"/MSCRMServices/2007/MetadataService.asmx RetrieveAllEntitiesRequest"), requests);
	}
}
