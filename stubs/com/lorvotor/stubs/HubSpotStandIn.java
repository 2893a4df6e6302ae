package com.lorvotor.stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stand-in for the HubSpot API (api.hubapi.com), written from the requests this project sends:
 * the property definitions of the v1, v2 and v3 objects; the v1 lists of companies, contacts,
 * deals, tickets, products, line items and engagements paged by offset and has-more (only the
 * properties asked for); the v3 objects (calls, meetings, notes, emails, tasks, quotes, deals)
 * paged by paging.next.after and its link, with the associations asked for; the marketing emails,
 * blog posts and site and landing pages paged by paging.next.link; the deal and ticket pipelines
 * with their stages and the owners; from stubs/data/hubspot/ (a list's ids in the first column).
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
		String[] path = call.path.split("/");
		if (call.header("Authorization") == null)
			call.answerJson(401, map("status", "error", "message", "Authentication credentials not found.", "category", "INVALID_AUTHENTICATION"));
		else if (call.path.matches("/properties/v[12]/\\w+/properties|/crm/v3/properties/\\w+"))
			call.answerJson(200, map("results", properties(path[path[1].equals("crm") ? 4 : 3])));
		else if (call.path.equals("/companies/v2/companies/paged"))
			list(call, "companies", "companies", "limit", "offset", "has-more", "offset", "properties");
		else if (call.path.equals("/deals/v1/deal/paged"))
			list(call, "deals", "deals", "limit", "offset", "hasMore", "offset", "properties");
		else if (call.path.equals("/contacts/v1/lists/all/contacts/all"))
			list(call, "contacts", "contacts", "count", "vidOffset", "has-more", "vid-offset", "property");
		else if (call.path.matches("/crm-objects/v1/objects/\\w+/paged"))
			list(call, path[4], "objects", "limit", "offset", "hasMore", "offset", "properties");
		else if (call.path.equals("/engagements/v1/engagements/paged"))
			list(call, "engagements", "results", "limit", "offset", "hasMore", "offset", "properties");
		else if (call.path.matches("/crm/v3/objects/\\w+"))
			objects(call, path[4]);
		else if (call.path.equals("/marketing/v3/emails"))
			pages(call, "marketing-emails");
		else if (call.path.equals("/cms/v3/blogs/posts"))
			pages(call, "blog-posts");
		else if (call.path.matches("/cms/v3/pages/(site|landing)-pages"))
			pages(call, path[4]);
		else if (call.path.matches("/crm-pipelines/v1/pipelines/\\w+"))
			call.answerJson(200, map("results", pipelines(path[4])));
		else if (call.path.equals("/owners/v2/owners"))
			call.answerJson(200, present(rows("owners.csv")));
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

	/** The values of the query parameter named as often as it is given. */
	private static ArrayList<String> asked(Call call, String name)
	{
		ArrayList<String> asked = new ArrayList<String>();
		for (String pair : String.valueOf(call.exchange.getRequestURI().getRawQuery()).split("&"))
			if (pair.startsWith(name + "="))
				asked.add(URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8));
		return asked;
	}

	/** The rows of the file whose id (the first column) is past the given one: at most max, and one more when there are more. */
	private ArrayList<LinkedHashMap<String, String>> after(String file, long after, int max) throws IOException
	{
		ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
		for (LinkedHashMap<String, String> row : rows(file + ".csv"))
			if (Long.parseLong(row.values().iterator().next()) > after && rows.size() <= max)
				rows.add(row);
		return rows;
	}

	/** The rows without their empty values. */
	private static ArrayList<LinkedHashMap<String, String>> present(ArrayList<LinkedHashMap<String, String>> rows)
	{
		for (LinkedHashMap<String, String> row : rows)
			row.values().removeIf(String::isEmpty);
		return rows;
	}

	/** The paging of the next page: its cursor, and the link of this request with that cursor. */
	private static LinkedHashMap<String, Object> next(Call call, Object after)
	{
		String query = String.valueOf(call.exchange.getRequestURI().getRawQuery()).replaceAll("(^|&)after=[^&]*", "");
		return map("next", map("after", String.valueOf(after), "link", "https://api.hubapi.com" + call.path + "?" + query + "&after=" + after));
	}

	/**
	 * A v1 list under the key: the records after the offset (an id), as many as the limit asks,
	 * each with the properties asked for (all when none is named), as { name: { value } } or, for
	 * the engagements (under results), in engagement.
	 */
	private void list(Call call, String file, String key, String limit, String offset, String hasMore, String offsetResult, String property) throws IOException
	{
		ArrayList<String> asked = asked(call, property);
		long after = Long.parseLong(call.query.getOrDefault(offset, "0"));
		int max = Integer.parseInt(call.query.getOrDefault(limit, "20"));
		ArrayList<LinkedHashMap<String, String>> rows = after(file, after, max);
		ArrayList<Object> page = new ArrayList<Object>();
		for (LinkedHashMap<String, String> row : rows.subList(0, Math.min(max, rows.size())))
		{
			String id = row.keySet().iterator().next();
			after = Long.parseLong(row.remove(id));
			LinkedHashMap<String, Object> properties = key.equals("results") ? map(id, after) : new LinkedHashMap<String, Object>();
			for (Map.Entry<String, String> e : row.entrySet())
				if (!e.getValue().isEmpty() && (asked.isEmpty() || asked.contains(e.getKey())))
					properties.put(e.getKey(), key.equals("results") ? e.getValue() : map("value", e.getValue()));
			page.add(key.equals("results") ? map("engagement", properties) : map(id, after, "properties", properties));
		}
		call.answerJson(200, map(key, page, hasMore, rows.size() > max, offsetResult, after));
	}

	/**
	 * A v3 list of objects: the records after the id "after", as many as the limit asks, each with
	 * the properties asked for (all when none is named) and the associations asked for.
	 */
	private void objects(Call call, String object) throws IOException
	{
		ArrayList<String> asked = asked(call, "properties");
		int max = Integer.parseInt(call.query.getOrDefault("limit", "10"));
		ArrayList<LinkedHashMap<String, String>> rows = present(after(object, Long.parseLong(call.query.getOrDefault("after", "0")), max));
		ArrayList<LinkedHashMap<String, String>> links = rows("associations.csv");
		ArrayList<Object> results = new ArrayList<Object>();
		String id = null;
		for (LinkedHashMap<String, String> row : rows.subList(0, Math.min(max, rows.size())))
		{
			id = row.remove(row.keySet().iterator().next());
			if (!asked.isEmpty())
				row.keySet().retainAll(asked);
			LinkedHashMap<String, Object> associations = new LinkedHashMap<String, Object>();
			for (String to : call.query.getOrDefault("associations", "").split(","))
			{
				ArrayList<Object> linked = new ArrayList<Object>();
				for (LinkedHashMap<String, String> link : links)
					if (link.get("from").equals(object) && link.get("fromId").equals(id) && link.get("to").equals(to))
						linked.add(map("id", link.get("toId"), "type", link.get("type")));
				if (!linked.isEmpty())
					associations.put(to, map("results", linked));
			}
			LinkedHashMap<String, Object> result = map("id", id, "properties", row);
			if (!associations.isEmpty())
				result.put("associations", associations);
			results.add(result);
		}
		LinkedHashMap<String, Object> answer = map("results", results);
		if (rows.size() > max)
			answer.put("paging", next(call, id));
		call.answerJson(200, answer);
	}

	/** A v3 list of marketing emails, blog posts or pages from the position "after", with the paging of the next page while there is one. */
	private void pages(Call call, String list) throws IOException
	{
		ArrayList<LinkedHashMap<String, String>> rows = present(rows(list + ".csv"));
		int after = Integer.parseInt(call.query.getOrDefault("after", "0"));
		int end = Math.min(rows.size(), after + Integer.parseInt(call.query.getOrDefault("limit", "10")));
		LinkedHashMap<String, Object> answer = map("total", rows.size(), "results", new ArrayList<Object>(rows.subList(after, end)));
		if (end < rows.size())
			answer.put("paging", next(call, end));
		call.answerJson(200, answer);
	}

	/** The pipelines of the object (deals or tickets), each with its stages. */
	private ArrayList<Object> pipelines(String object) throws IOException
	{
		ArrayList<Object> pipelines = new ArrayList<Object>();
		for (LinkedHashMap<String, String> row : rows("pipelines.csv"))
			if (row.remove("object").equals(object))
			{
				ArrayList<Object> stages = new ArrayList<Object>();
				for (LinkedHashMap<String, String> stage : rows("stages.csv"))
					if (stage.remove("pipelineId").equals(row.get("pipelineId")))
						stages.add(stage);
				LinkedHashMap<String, Object> pipeline = new LinkedHashMap<String, Object>(row);
				pipeline.put("stages", stages);
				pipelines.add(pipeline);
			}
		return pipelines;
	}
}
