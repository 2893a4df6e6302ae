package com.lorvotor.stubs;

import com.lorvotor.controls.NativeJSONUtility;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A stand-in for the Facebook Graph API (graph.facebook.com), written from the requests this
 * project sends for Facebook and Instagram: the user (me), its ad accounts and pages, an ad
 * account's campaigns, ad sets, ads and insights (level, time range or ranges, time increment,
 * filtering; the service's error for an ad account it does not have), and an Instagram account,
 * its media and its insights (since/until windows). Everything is computed from
 * stubs/data/facebook/: graph.json (the objects), insights.csv (ad figures by day) and
 * instagram-insights.csv (account metrics by day). Lists are paged by cursor with paging.next;
 * the stand-in puts at most two items on a page, fewer than the limit asked, as the service may.
 */
public class FacebookGraphStandIn extends StandIn
{
	private static final int PAGE = 2;
	private static final List<String> LEVELS = Arrays.asList("account", "campaign", "adset", "ad");

	public FacebookGraphStandIn()
	{
		super("facebook");
	}

	@Override
	public void handle(Call call) throws Exception
	{
		String auth = call.header("Authorization");
		if ((auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) && call.query.get("access_token") == null)
		{
			error(call, 400, "OAuthException", 2500, "An active access token must be used to query information about the current user.");
			return;
		}
		HashMap graph = NativeJSONUtility.deserialize(Files.readString(data.resolve("graph.json")));
		String[] path = call.path.replaceFirst("^/v[0-9.]+", "").replaceFirst("^/", "").split("/");
		String edge = path.length > 1 ? path[1] : null;
		if (path[0].equals("me"))
		{
			if (edge == null)
				call.answerJson(200, pick((HashMap) graph.get("me"), call.query.get("fields")));
			else if (edge.equals("adaccounts") || edge.equals("accounts"))
				page(call, list(graph, edge.equals("adaccounts") ? "adaccounts" : "pages", null, null));
			else
				unsupported(call);
		}
		else if (edge == null && find(graph, "instagram", path[0]) != null)
			call.answerJson(200, pick(find(graph, "instagram", path[0]), call.query.get("fields")));
		else if (path[0].startsWith("act_") && find(graph, "adaccounts", path[0]) == null)
			error(call, 400, "GraphMethodException", 100, "Unsupported get request. Object with ID '" + path[0] + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.");
		else if (path[0].startsWith("act_") && "insights".equals(edge))
			insights(call, graph, path[0].substring(4));
		else if (path[0].startsWith("act_") && Arrays.asList("campaigns", "adsets", "ads").contains(edge))
		{
			ArrayList<HashMap> entities = new ArrayList<HashMap>();
			for (HashMap entity : list(graph, edge, null, null))
				if (path[0].substring(4).equals(accountOf(graph, edge, entity)))
					entities.add(entity);
			page(call, entities);
		}
		else if ("media".equals(edge))
		{
			ArrayList<HashMap> media = list(graph, "media", "owner", path[0]);
			media.sort((a, b) -> ((String) b.get("timestamp")).compareTo((String) a.get("timestamp")));
			page(call, media);
		}
		else if ("insights".equals(edge))
			instagramInsights(call, path[0]);
		else
			unsupported(call);
	}

	private static void error(Call call, int status, String type, int code, String message) throws Exception
	{
		HashMap error = new HashMap();
		error.put("message", message);
		error.put("type", type);
		error.put("code", code);
		HashMap body = new HashMap();
		body.put("error", error);
		call.answerJson(status, body);
	}

	private static void unsupported(Call call) throws Exception
	{
		error(call, 400, "GraphMethodException", 100, "Unsupported get request. Object with ID '" + call.path + "' does not exist.");
	}

	/** The objects of a collection of graph.json, those whose key has the value when key is given. */
	private static ArrayList<HashMap> list(HashMap graph, String collection, String key, String value)
	{
		ArrayList<HashMap> items = new ArrayList<HashMap>();
		for (Object item : (ArrayList) graph.get(collection))
			if (key == null || value.equals(((HashMap) item).get(key)))
				items.add((HashMap) item);
		return items;
	}

	private static HashMap find(HashMap graph, String collection, String id)
	{
		ArrayList<HashMap> items = list(graph, collection, "id", id);
		return items.isEmpty() ? null : items.get(0);
	}

	/** The ad account (its number) that a campaign, ad set or ad belongs to. */
	private static String accountOf(HashMap graph, String collection, HashMap entity)
	{
		if (collection.equals("ads"))
			return accountOf(graph, "adsets", find(graph, "adsets", (String) entity.get("adset_id")));
		if (collection.equals("adsets"))
			return accountOf(graph, "campaigns", find(graph, "campaigns", (String) entity.get("campaign_id")));
		return (String) entity.get("account_id");
	}

	/** The object with only the fields asked for (and its id), as the service answers. */
	private static HashMap pick(HashMap item, String fields)
	{
		if (fields == null)
			return item;
		HashMap picked = new HashMap();
		picked.put("id", item.get("id"));
		for (String field : fields.split(","))
			if (item.containsKey(field))
				picked.put(field, item.get(field));
		return picked;
	}

	/** Answers one page of the items, from the cursor "after", with paging.next when more follow. */
	private void page(Call call, List<HashMap> items) throws Exception
	{
		int from = call.query.containsKey("after") ? Integer.parseInt(new String(Base64.getDecoder().decode(call.query.get("after")), StandardCharsets.UTF_8)) : 0;
		int limit = Math.min(PAGE, call.query.containsKey("limit") ? Integer.parseInt(call.query.get("limit")) : 25);
		ArrayList page = new ArrayList();
		for (int i = from; i < Math.min(items.size(), from + limit); i++)
			page.add(pick(items.get(i), call.query.get("fields")));
		HashMap body = new HashMap();
		body.put("data", page);
		if (from + limit < items.size())
		{
			HashMap paging = new HashMap();
			paging.put("next", url(call, "after", Base64.getEncoder().encodeToString(String.valueOf(from + limit).getBytes(StandardCharsets.UTF_8))));
			body.put("paging", paging);
		}
		call.answerJson(200, body);
	}

	/** The address of this call on the service with query parameters set to other values (name, value, ...). */
	private static String url(Call call, String... values)
	{
		TreeMap<String, String> query = new TreeMap<String, String>(call.query);
		for (int i = 0; i < values.length; i += 2)
			query.put(values[i], values[i + 1]);
		StringBuilder url = new StringBuilder("https://graph.facebook.com" + call.path);
		String separator = "?";
		for (Map.Entry<String, String> e : query.entrySet())
		{
			url.append(separator).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			separator = "&";
		}
		return url.toString();
	}

	/** The parameter's value, written with single quotes as this project sends it, parsed as JSON. */
	private static Object quoted(String value)
	{
		return NativeJSONUtility.parse(value.replace("\\'", "\u0000").replace('\'', '"').replace("\u0000", "'"));
	}

	/**
	 * An ad account's insights at the level asked (account by default), one row per entity of that
	 * level and per time bucket: each time range, or the days, months or the whole of the time
	 * range by time_increment (date_preset maximum: all days; neither: the last 30 days).
	 */
	private void insights(Call call, HashMap graph, String account) throws Exception
	{
		String level = call.query.getOrDefault("level", "account");
		ArrayList<LocalDate[]> ranges = new ArrayList<LocalDate[]>();
		if (call.query.containsKey("time_ranges"))
			for (Object range : (ArrayList) quoted(call.query.get("time_ranges")))
				ranges.add(new LocalDate[] { LocalDate.parse((String) ((HashMap) range).get("since")), LocalDate.parse((String) ((HashMap) range).get("until")) });
		else
		{
			LocalDate since = LocalDate.now(ZoneOffset.UTC).minusDays(30), until = LocalDate.now(ZoneOffset.UTC).minusDays(1);
			if (call.query.containsKey("time_range"))
			{
				HashMap range = (HashMap) quoted(call.query.get("time_range"));
				since = LocalDate.parse((String) range.get("since"));
				until = LocalDate.parse((String) range.get("until"));
			}
			else if ("maximum".equals(call.query.get("date_preset")))
			{
				since = LocalDate.of(2000, 1, 1);
				until = LocalDate.now(ZoneOffset.UTC);
			}
			String increment = call.query.getOrDefault("time_increment", "all_days");
			for (LocalDate day = since; !day.isAfter(until); )
			{
				LocalDate end = increment.equals("monthly") ? day.withDayOfMonth(day.lengthOfMonth()) : increment.equals("all_days") ? until : day.plusDays(Integer.parseInt(increment) - 1);
				ranges.add(new LocalDate[] { day, end.isAfter(until) ? until : end });
				day = end.plusDays(1);
			}
		}
		ArrayList filters = call.query.containsKey("filtering") ? (ArrayList) quoted(call.query.get("filtering")) : new ArrayList();
		TreeMap<String, HashMap> rows = new TreeMap<String, HashMap>();
		List<String> lines = Files.readAllLines(data.resolve("insights.csv"));
		String[] columns = lines.get(0).split(",");
		for (String line : lines.subList(1, lines.size()))
		{
			String[] values = line.split(",");
			HashMap ad = find(graph, "ads", values[1]);
			HashMap adset = find(graph, "adsets", (String) ad.get("adset_id"));
			HashMap campaign = find(graph, "campaigns", (String) adset.get("campaign_id"));
			HashMap entities = new HashMap();
			entities.put("account", find(graph, "adaccounts", "act_" + account));
			entities.put("campaign", campaign);
			entities.put("adset", adset);
			entities.put("ad", ad);
			LocalDate date = LocalDate.parse(values[0]);
			if (!account.equals(campaign.get("account_id")) || !passes(filters, entities))
				continue;
			for (int r = 0; r < ranges.size(); r++)
			{
				if (date.isBefore(ranges.get(r)[0]) || date.isAfter(ranges.get(r)[1]))
					continue;
				String key = r + "/" + ((HashMap) entities.get(level)).get("id");
				HashMap row = rows.computeIfAbsent(key, k -> new HashMap());
				row.put("date_start", ranges.get(r)[0].toString());
				row.put("date_stop", ranges.get(r)[1].toString());
				row.put("account_id", account);
				row.put("account_name", ((HashMap) entities.get("account")).get("name"));
				for (String entity : LEVELS.subList(1, LEVELS.indexOf(level) + 1))
				{
					row.put(entity + "_id", ((HashMap) entities.get(entity)).get("id"));
					row.put(entity + "_name", ((HashMap) entities.get(entity)).get("name"));
				}
				for (int c = 2; c < columns.length; c++)
					row.put(columns[c], (row.containsKey(columns[c]) ? (Double) row.get(columns[c]) : 0.0) + Double.parseDouble(values[c]));
			}
		}
		ArrayList<HashMap> answer = new ArrayList<HashMap>();
		for (HashMap row : rows.values())
		{
			HashMap out = new HashMap();
			out.put("date_start", row.get("date_start"));
			out.put("date_stop", row.get("date_stop"));
			double spend = (Double) row.get("spend"), linkClicks = (Double) row.get("link_clicks");
			row.put("spend", String.format("%.2f", spend));
			for (String key : new String[] { "impressions", "clicks", "reach" })
				row.put(key, String.valueOf(((Double) row.get(key)).longValue()));
			if (linkClicks > 0)
			{
				row.put("actions", actions(String.valueOf((long) linkClicks)));
				row.put("cost_per_action_type", actions(String.format("%.2f", spend / linkClicks)));
			}
			for (String field : call.query.getOrDefault("fields", "").split(","))
				if (row.containsKey(field))
					out.put(field, row.get(field));
			answer.add(out);
		}
		page(call, answer);
	}

	private static ArrayList actions(String value)
	{
		HashMap action = new HashMap();
		action.put("action_type", "link_click");
		action.put("value", value);
		return new ArrayList(Arrays.asList(action));
	}

	/** Whether the campaign, ad set and ad of a row pass every filter ({field, operator, value}). */
	private static boolean passes(ArrayList filters, HashMap entities)
	{
		for (Object f : filters)
		{
			HashMap filter = (HashMap) f;
			String[] field = ((String) filter.get("field")).split("\\.");
			String value = String.valueOf(((HashMap) entities.get(field[0])).get(field[1]));
			Object operand = filter.get("value");
			String text = String.valueOf(operand);
			boolean pass;
			switch ((String) filter.get("operator"))
			{
				case "IN": pass = ((ArrayList) operand).contains(value); break;
				case "NOT_IN": pass = !((ArrayList) operand).contains(value); break;
				case "EQUAL": pass = value.equals(text); break;
				case "NOT_EQUAL": pass = !value.equals(text); break;
				case "CONTAIN": pass = value.toLowerCase().contains(text.toLowerCase()); break;
				case "NOT_CONTAIN": pass = !value.toLowerCase().contains(text.toLowerCase()); break;
				case "STARTS_WITH": pass = value.startsWith(text); break;
				default: pass = value.endsWith(text); break;
			}
			if (!pass)
				return false;
		}
		return true;
	}

	/**
	 * An Instagram account's metrics by day in the window since-until (unix seconds; at most 30
	 * days, the last two days when not given), each value with the end of its day as end_time,
	 * and paging to the windows before and after. A metric's name comes before its values, as the
	 * service sends it.
	 */
	private void instagramInsights(Call call, String account) throws Exception
	{
		long until = call.query.containsKey("until") ? Long.parseLong(call.query.get("until")) : Instant.now().getEpochSecond();
		long since = call.query.containsKey("since") ? Long.parseLong(call.query.get("since")) : until - 2 * 86400;
		if (until - since > 30 * 86400)
		{
			error(call, 400, "OAuthException", 100, "(#100) There cannot be more than 30 days (2592000 s) between since and until");
			return;
		}
		ArrayList metrics = new ArrayList();
		for (String metric : call.query.getOrDefault("metric", "").split(","))
		{
			ArrayList values = new ArrayList();
			for (String line : Files.readAllLines(data.resolve("instagram-insights.csv")))
			{
				String[] v = line.split(",");
				if (!v[0].equals(account) || !v[1].equals(metric))
					continue;
				long day = LocalDate.parse(v[2]).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
				if (day < since || day >= until)
					continue;
				HashMap value = new HashMap();
				value.put("value", Long.parseLong(v[3]));
				value.put("end_time", LocalDate.parse(v[2]).plusDays(1) + "T07:00:00+0000");
				values.add(value);
			}
			HashMap entry = new LinkedHashMap();
			entry.put("name", metric);
			entry.put("period", call.query.get("period"));
			entry.put("values", values);
			entry.put("id", account + "/insights/" + metric + "/" + call.query.get("period"));
			metrics.add(entry);
		}
		HashMap paging = new HashMap();
		paging.put("previous", url(call, "since", String.valueOf(2 * since - until), "until", String.valueOf(since)));
		paging.put("next", url(call, "since", String.valueOf(until), "until", String.valueOf(2 * until - since)));
		HashMap body = new HashMap();
		body.put("data", metrics);
		body.put("paging", paging);
		call.answerJson(200, body);
	}
}
