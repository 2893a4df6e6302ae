package com.lorvotor.stubs;

import com.lorvotor.controls.NativeJSONUtility;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A stand-in for the organization service of an online Dynamics organization
 * (XRMServices/2011/Organization.svc), written from the requests this project sends: Execute of
 * RetrieveAllEntities and RetrieveEntity answered from the entities of
 * stubs/data/dynamics/organization.json, and of RetrieveMultiple, whose FetchXml (attributes,
 * filter conditions, order, distinct, page size and paging cookie) is run over the rows of the
 * entity there. A page holds at most maxPageSize rows of that file (the service's own cap is 5000).
 * Only the tokens the sign-in stand-in issued are let in.
 */
public class DynamicsOrganizationService extends StandIn
{
	private static final String CONTRACTS = "http://schemas.microsoft.com/xrm/2011/Contracts";
	private static final String METADATA = "http://schemas.microsoft.com/xrm/2011/Metadata";
	private static final String SCHEMA = "http://www.w3.org/2001/XMLSchema";

	public DynamicsOrganizationService()
	{
		super("dynamics");
	}

	private static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static List<Element> elements(Node node, String localName)
	{
		NodeList nodes = node instanceof Document ? ((Document) node).getElementsByTagNameNS("*", localName) : ((Element) node).getElementsByTagNameNS("*", localName);
		List<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static List<Element> children(Element element)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element)
				list.add((Element) child);
		return list;
	}

	private static String escape(Object value)
	{
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}


	private static void fault(Call call, String message) throws Exception
	{
		call.answer(500, "application/soap+xml; charset=utf-8", ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
			+ "<s:Reason><s:Text xml:lang=\"en-US\">" + escape(message) + "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	/** The Execute answer: the one result under its key, b: contracts, c: collections, d: the namespace given. */
	private static void answer(Call call, String name, String key, String type, String namespace, String content) throws Exception
	{
		call.answer(200, "application/soap+xml; charset=utf-8", ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
			+ "<ExecuteResponse xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\"><ExecuteResult xmlns:a=\"" + CONTRACTS + "\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+ "<a:ResponseName>" + name + "</a:ResponseName><a:Results xmlns:e=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"><a:KeyValuePairOfstringanyType>"
			+ "<e:key>" + key + "</e:key><e:value i:type=\"" + type + "\" xmlns:b=\"" + CONTRACTS + "\" xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\" xmlns:d=\"" + namespace + "\">"
			+ content + "</e:value></a:KeyValuePairOfstringanyType></a:Results></ExecuteResult></ExecuteResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	private static String label(Object text)
	{
		return "<d:DisplayName><b:UserLocalizedLabel><b:Label>" + escape(text) + "</b:Label><b:LanguageCode>1033</b:LanguageCode></b:UserLocalizedLabel></d:DisplayName>";
	}

	@Override
	public void handle(Call call) throws Exception
	{
		if (!call.path.equals("/XRMServices/2011/Organization.svc"))
		{
			call.answer(404, "");
			return;
		}
		Document request = parse(call.body());
		List<Element> ciphers = elements(request, "CipherValue");
		if (ciphers.isEmpty() || !DynamicsOnlineSignIn.ISSUED.contains(ciphers.get(ciphers.size() - 1).getTextContent()))
		{
			fault(call, "An error occurred when verifying security for the message.");
			return;
		}
		HashMap<String, Element> parameters = new HashMap<String, Element>();
		for (Element pair : elements(request, "KeyValuePairOfstringanyType"))
			parameters.put(children(pair).get(0).getTextContent(), children(pair).get(1));
		String name = elements(request, "RequestName").get(0).getTextContent();
		HashMap metadata = NativeJSONUtility.deserialize(new String(Files.readAllBytes(data.resolve("organization.json")), StandardCharsets.UTF_8));
		HashMap entities = (HashMap) metadata.get("entities");
		// The request's EntityFilters is not read: both requests give only display names and
		// logical names and, for RetrieveEntity, each attribute's type with IsValidForRead fixed
		// at true.
		if (name.equals("RetrieveAllEntities"))
		{
			StringBuilder content = new StringBuilder();
			for (Object entity : entities.keySet())
				content.append("<d:EntityMetadata>").append(label(((HashMap) entities.get(entity)).get("label"))).append("<d:LogicalName>").append(escape(entity)).append("</d:LogicalName></d:EntityMetadata>");
			answer(call, name, "EntityMetadata", "d:ArrayOfEntityMetadata", METADATA, content.toString());
		}
		else if (name.equals("RetrieveEntity") && entities.containsKey(parameters.get("LogicalName").getTextContent()))
		{
			String entity = parameters.get("LogicalName").getTextContent();
			StringBuilder content = new StringBuilder("<d:Attributes>");
			for (Object attribute : (ArrayList) ((HashMap) entities.get(entity)).get("attributes"))
			{
				ArrayList a = (ArrayList) attribute;
				content.append("<d:AttributeMetadata i:type=\"d:").append(a.get(1)).append("AttributeMetadata\"><d:AttributeType>").append(a.get(1)).append("</d:AttributeType>")
					.append(label(a.get(2))).append("<d:IsValidForRead>true</d:IsValidForRead><d:LogicalName>").append(a.get(0)).append("</d:LogicalName></d:AttributeMetadata>");
			}
			answer(call, name, "EntityMetadata", "d:EntityMetadata", METADATA, content + "</d:Attributes>" + label(((HashMap) entities.get(entity)).get("label")) + "<d:LogicalName>" + entity + "</d:LogicalName>");
		}
		else if (name.equals("RetrieveMultiple"))
			retrieveMultiple(call, parse(elements(parameters.get("Query"), "Query").get(0).getTextContent()).getDocumentElement(), metadata);
		else
			fault(call, "The request " + name + " cannot be answered.");
	}

	/** The value of the attribute in the row; NAMEname is the name of the lookup NAME. */
	private static Object value(HashMap row, String attribute)
	{
		return row.containsKey(attribute) || !attribute.endsWith("name") ? row.get(attribute) : row.get(attribute.substring(0, attribute.length() - 4));
	}

	private static int compare(Object a, String b)
	{
		return a instanceof Number ? Double.compare(((Number) a).doubleValue(), Double.parseDouble(b)) : String.valueOf(a).compareToIgnoreCase(b);
	}

	private static boolean test(Element condition, HashMap row)
	{
		Object v = value(row, condition.getAttribute("attribute"));
		String operator = condition.getAttribute("operator");
		List<String> values = new ArrayList<String>();
		for (Element value : elements(condition, "value"))
			values.add(value.getTextContent());
		String value = condition.hasAttribute("value") ? condition.getAttribute("value") : values.isEmpty() ? null : values.get(0);
		if (operator.equals("null") || operator.equals("not-null"))
			return (v == null) == operator.equals("null");
		if (v == null)
			return false;
		switch (operator)
		{
			// Here on needs the whole stored value to equal the given one, whereas FetchXML's on
			// compares only the date.
			case "eq": case "on": return compare(v, value) == 0;
			case "ne": case "neq": return compare(v, value) != 0;
			case "gt": return compare(v, value) > 0;
			case "ge": case "on-or-after": return compare(v, value) >= 0;
			case "lt": return compare(v, value) < 0;
			case "le": case "on-or-before": return compare(v, value) <= 0;
			case "in": case "not-in": return values.stream().anyMatch(x -> compare(v, x) == 0) == operator.equals("in");
			case "like": case "not-like":
				String regex = "(?is)" + Pattern.quote(value).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
				return String.valueOf(v).matches(regex) == operator.equals("like");
			// Operators other than these throw here, though FetchXML also has ones such as
			// between, begins-with and today.
			default: throw new IllegalArgumentException("operator " + operator);
		}
	}

	/** Whether the row passes the filter: all its conditions and inner filters, or one of them for type or. */
	private static boolean matches(Element filter, HashMap row)
	{
		boolean or = filter.getAttribute("type").equals("or");
		List<Element> parts = children(filter);
		for (Element part : parts)
			if ((part.getLocalName().equals("filter") ? matches(part, row) : test(part, row)) == or)
				return or;
		return !or || parts.isEmpty();
	}

	private static String number(Object v)
	{
		double d = ((Number) v).doubleValue();
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	private static String attributeValue(String type, ArrayList attribute, Object v)
	{
		switch (type)
		{
			case "Money": return "<c:value i:type=\"b:Money\"><b:Value>" + number(v) + "</b:Value></c:value>";
			case "Lookup": case "Owner": case "Customer":
				// The id is made from the lookup's name here, not taken from the referenced record
				// as the service returns it.
				return "<c:value i:type=\"b:EntityReference\"><b:Id>" + UUID.nameUUIDFromBytes(String.valueOf(v).getBytes(StandardCharsets.UTF_8)) + "</b:Id><b:LogicalName>"
					+ attribute.get(3) + "</b:LogicalName><b:Name>" + escape(v) + "</b:Name></c:value>";
			case "Integer": return "<c:value i:type=\"d:int\">" + number(v) + "</c:value>";
			case "Decimal": case "Double": return "<c:value i:type=\"d:" + type.toLowerCase() + "\">" + number(v) + "</c:value>";
			case "Boolean": return "<c:value i:type=\"d:boolean\">" + v + "</c:value>";
			case "DateTime": return "<c:value i:type=\"d:dateTime\">" + v + "</c:value>";
			default: return "<c:value i:type=\"d:string\">" + escape(v) + "</c:value>";
		}
	}

	private void retrieveMultiple(Call call, Element fetch, HashMap metadata) throws Exception
	{
		Element entity = elements(fetch, "entity").get(0);
		String name = entity.getAttribute("name");
		String id = name + "id";
		HashMap entityData = (HashMap) ((HashMap) metadata.get("entities")).get(name);
		HashMap<String, ArrayList> attributes = new HashMap<String, ArrayList>();
		for (Object attribute : (ArrayList) entityData.get("attributes"))
			attributes.put((String) ((ArrayList) attribute).get(0), (ArrayList) attribute);
		List<String> selected = new ArrayList<String>();
		// Only attribute, filter and order children of the entity are read; all-attributes,
		// link-entity and aggregation are ignored, so all-attributes gives rows with no
		// attributes.
		for (Element attribute : children(entity))
			if (attribute.getLocalName().equals("attribute") && !selected.contains(attribute.getAttribute("name")))
				selected.add(attribute.getAttribute("name"));
		List<HashMap> rows = new ArrayList<HashMap>();
		for (Object row : (ArrayList) entityData.getOrDefault("rows", new ArrayList()))
			if (children(entity).stream().noneMatch(f -> f.getLocalName().equals("filter") && !matches(f, (HashMap) row)))
				rows.add((HashMap) row);
		for (Element order : children(entity))
			if (order.getLocalName().equals("order"))
			{
				Comparator<Object> values = Comparator.nullsFirst((x, y) -> compare(x, String.valueOf(y)));
				Comparator<HashMap> by = Comparator.comparing(row -> value(row, order.getAttribute("attribute")), values);
				// Each order sorts the whole list in turn with a stable sort, so the last order
				// ends up ranking first, where FetchXML ranks rows by the first order first.
				rows.sort(order.getAttribute("descending").equals("true") ? by.reversed() : by);
			}
		if (fetch.getAttribute("distinct").equals("true"))
		{
			HashSet<List> seen = new HashSet<List>();
			rows.removeIf(row -> !seen.add(selected.stream().map(a -> String.valueOf(row.get(a))).toList()));
		}
		int size = Math.min(fetch.hasAttribute("count") ? Integer.parseInt(fetch.getAttribute("count")) : 5000, ((Number) metadata.get("maxPageSize")).intValue());
		int page = fetch.hasAttribute("page") ? Integer.parseInt(fetch.getAttribute("page")) : 1;
		int start = (page - 1) * size;
		Matcher cookie = Pattern.compile("last=\"([^\"]*)\"").matcher(fetch.getAttribute("paging-cookie"));
		if (cookie.find())
			for (int i = 0; i < rows.size(); i++)
				if (String.valueOf(rows.get(i).get(id)).equals(cookie.group(1)))
					start = i + 1;
		List<HashMap> rowsOfPage = rows.subList(Math.min(start, rows.size()), Math.min(start + size, rows.size()));
		StringBuilder content = new StringBuilder("<b:Entities>");
		for (HashMap row : rowsOfPage)
		{
			content.append("<b:Entity><b:Attributes>");
			for (String attribute : selected)
				if (row.get(attribute) != null)
					content.append("<b:KeyValuePairOfstringanyType><c:key>").append(attribute).append("</c:key>")
						.append(attributeValue((String) attributes.get(attribute).get(1), attributes.get(attribute), row.get(attribute))).append("</b:KeyValuePairOfstringanyType>");
			content.append("</b:Attributes><b:Id>").append(escape(row.get(id))).append("</b:Id><b:LogicalName>").append(name).append("</b:LogicalName></b:Entity>");
		}
		boolean more = start + size < rows.size();
		String pagingCookie = rowsOfPage.isEmpty() ? "" : "<cookie page=\"" + page + "\"><" + id + " last=\"" + escape(rowsOfPage.get(rowsOfPage.size() - 1).get(id))
			+ "\" first=\"" + escape(rowsOfPage.get(0).get(id)) + "\" /></cookie>";
		// TotalRecordCountLimitExceeded is always false and the count is never capped, while the
		// service stops counting at 5000.
		content.append("</b:Entities><b:EntityName>").append(name).append("</b:EntityName><b:MoreRecords>").append(more).append("</b:MoreRecords><b:PagingCookie>")
			.append(escape(pagingCookie)).append("</b:PagingCookie><b:TotalRecordCount>").append(fetch.getAttribute("returntotalrecordcount").equals("true") ? rows.size() : -1)
			.append("</b:TotalRecordCount><b:TotalRecordCountLimitExceeded>false</b:TotalRecordCountLimitExceeded>");
		answer(call, "RetrieveMultiple", "EntityCollection", "b:EntityCollection", SCHEMA, content.toString());
	}
}
