package com.lorvotor.stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stand-in for the HubSpot API (api.hubapi.com), written from the requests this project sends:
 * the property definitions of companies, contacts and deals, their v1 lists paged by offset and
 * has-more (only the properties asked for), and the v3 marketing emails paged by paging.next.link;
 * from stubs/data/hubspot/.
 */
public class HubSpotStandIn extends StandIn
{
	public HubSpotStandIn()
	{
		super("hubspot");
	}

	@Override
	public void handle(Call call) throws Exception
	{
		if (call.header("Authorization") == null)
			call.answerJson(401, map("status", "error", "message", "Authentication credentials not found.", "category", "INVALID_AUTHENTICATION"));
		else if (call.path.matches("/properties/v1/\\w+/properties"))
			call.answerJson(200, map("results", properties(call.path.split("/")[3])));
		else if (call.path.equals("/companies/v2/companies/paged"))
			list(call, "companies", "companyId", "limit", "offset", "has-more", "offset", "properties");
		else if (call.path.equals("/deals/v1/deal/paged"))
			list(call, "deals", "dealId", "limit", "offset", "hasMore", "offset", "properties");
		else if (call.path.equals("/contacts/v1/lists/all/contacts/all"))
			list(call, "contacts", "vid", "count", "vidOffset", "has-more", "vid-offset", "property");
		else if (call.path.equals("/marketing/v3/emails"))
			emails(call);
		else
			call.answerJson(404, map("status", "error", "message", "No route for " + call.path, "category", "OBJECT_NOT_FOUND"));
	}

	private ArrayList<Object> properties(String object) throws IOException
	{
		ArrayList<Object> properties = new ArrayList<Object>();
		for (LinkedHashMap<String, String> row : rows("properties.csv"))
			if (row.get("object").equals(object))
				properties.add(map("name", row.get("name"), "label", row.get("label"), "type", row.get("type")));
		return properties;
	}

	/**
	 * A v1 list: the records after the offset (an id), as many as the limit asks, each with the
	 * properties asked for (all when none is named) as { name: { value } }.
	 */
	private void list(Call call, String entity, String id, String limit, String offset, String hasMore, String offsetResult, String property) throws IOException
	{
		ArrayList<String> asked = new ArrayList<String>();
		for (String pair : String.valueOf(call.exchange.getRequestURI().getRawQuery()).split("&"))
			if (pair.startsWith(property + "="))
				asked.add(URLDecoder.decode(pair.substring(property.length() + 1), StandardCharsets.UTF_8));
		long after = Long.parseLong(call.query.getOrDefault(offset, "0"));
		int max = Integer.parseInt(call.query.getOrDefault(limit, "20"));
		ArrayList<Object> page = new ArrayList<Object>();
		boolean more = false;
		for (LinkedHashMap<String, String> row : rows(entity + ".csv"))
		{
			if (Long.parseLong(row.get(id)) <= after)
				continue;
			if (page.size() == max)
			{
				more = true;
				break;
			}
			LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, String> e : row.entrySet())
				if (!e.getKey().equals(id) && !e.getValue().isEmpty() && (asked.isEmpty() || asked.contains(e.getKey())))
					properties.put(e.getKey(), map("value", e.getValue()));
			after = Long.parseLong(row.get(id));
			page.add(map(id, after, "properties", properties));
		}
		call.answerJson(200, map(entity, page, hasMore, more, offsetResult, after));
	}

	/** The v3 marketing emails from the position "after", with the link of the next page while there is one. */
	private void emails(Call call) throws IOException
	{
		ArrayList<LinkedHashMap<String, String>> rows = rows("marketing-emails.csv");
		int after = Integer.parseInt(call.query.getOrDefault("after", "0"));
		int limit = Integer.parseInt(call.query.getOrDefault("limit", "10"));
		int end = Math.min(rows.size(), after + limit);
		ArrayList<Object> results = new ArrayList<Object>();
		for (LinkedHashMap<String, String> row : rows.subList(after, end))
		{
			row.values().removeIf(String::isEmpty);
			results.add(row);
		}
		LinkedHashMap<String, Object> answer = map("total", rows.size(), "results", results);
		if (end < rows.size())
			answer.put("paging", map("next", map("after", String.valueOf(end), "link", "https://api.hubapi.com/marketing/v3/emails?limit=" + limit + "&after=" + end)));
		call.answerJson(200, answer);
	}
}
