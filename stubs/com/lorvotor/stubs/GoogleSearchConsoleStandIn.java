package com.lorvotor.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A stand-in for Google Search Console, written from the requests this project sends
 * (www.googleapis.com/webmasters/v3): the sites of the user (stubs/data/google-search-console/
 * sites.csv) and the search analytics of a site, whose rows (the CSV file the site names, a page by
 * its path) are grouped by the requested dimensions over the date range and through the dimension
 * filters, with clicks and impressions summed, ctr as clicks per impression and position as the
 * mean weighted by impressions; the groups come by clicks, most first, from startRow, rowLimit at
 * a time.
 */
public class GoogleSearchConsoleStandIn extends GoogleApiStandIn
{
	private static final List<String> DIMENSIONS = Arrays.asList("date", "query", "page", "country", "device");
	private static final String SITES = "/webmasters/v3/sites";
	private static final String QUERY = "/searchAnalytics/query";

	public GoogleSearchConsoleStandIn()
	{
		super("google-search-console");
	}

	protected void serve(Call call) throws Exception
	{
		if (call.path.equals(SITES))
		{
			ArrayList sites = new ArrayList();
			for (LinkedHashMap<String, String> site : rows("sites.csv"))
			{
				site.remove("rows");
				sites.add(site);
			}
			HashMap answer = new HashMap();
			answer.put("siteEntry", sites);
			call.answerJson(200, answer);
		}
		else if (call.path.startsWith(SITES + "/") && call.path.endsWith(QUERY) && call.method.equals("POST"))
			query(call, call.path.substring(SITES.length() + 1, call.path.length() - QUERY.length()));
		else
			error(call, 404, "NOT_FOUND", "Not Found");
	}

	private void query(Call call, String siteUrl) throws Exception
	{
		String file = null;
		for (LinkedHashMap<String, String> site : rows("sites.csv"))
			if (site.get("siteUrl").equals(siteUrl) && !site.get("permissionLevel").equals("siteUnverifiedUser"))
				file = site.get("rows");
		if (file == null)
		{
			error(call, 403, "PERMISSION_DENIED", "User does not have sufficient permission for site '" + siteUrl + "'.");
			return;
		}
		HashMap body = (HashMap) call.json();
		if (body.get("startDate") == null || body.get("endDate") == null)
		{
			error(call, 400, "INVALID_ARGUMENT", "Missing required field: startDate, endDate.");
			return;
		}
		ArrayList dimensions = body.get("dimensions") == null ? new ArrayList() : (ArrayList) body.get("dimensions");
		for (Object dimension : dimensions)
			if (!DIMENSIONS.contains(dimension))
			{
				error(call, 400, "INVALID_ARGUMENT", "Invalid value at 'dimensions': " + dimension);
				return;
			}
		// a row names its page by the path below the site's address
		String address = siteUrl.startsWith("sc-domain:") ? "https://" + siteUrl.substring("sc-domain:".length()) : siteUrl.replaceAll("/$", "");
		// per group: clicks, impressions, position times impressions
		LinkedHashMap<List<String>, double[]> groups = new LinkedHashMap<List<String>, double[]>();
		for (LinkedHashMap<String, String> row : rows(file))
		{
			row.put("page", address + row.get("page"));
			if (row.get("date").compareTo((String) body.get("startDate")) < 0 || row.get("date").compareTo((String) body.get("endDate")) > 0 || !passes(row, body.get("dimensionFilterGroups")))
				continue;
			List<String> keys = new ArrayList<String>();
			for (Object dimension : dimensions)
				keys.add(row.get(dimension));
			double[] sums = groups.computeIfAbsent(keys, k -> new double[3]);
			double impressions = Double.parseDouble(row.get("impressions"));
			sums[0] += Double.parseDouble(row.get("clicks"));
			sums[1] += impressions;
			sums[2] += Double.parseDouble(row.get("position")) * impressions;
		}
		List<Map.Entry<List<String>, double[]>> ordered = new ArrayList<Map.Entry<List<String>, double[]>>(groups.entrySet());
		ordered.sort((a, b) -> Double.compare(b.getValue()[0], a.getValue()[0]));
		int startRow = Integer.parseInt(String.valueOf(body.getOrDefault("startRow", call.query.getOrDefault("startRow", "0"))));
		int rowLimit = Integer.parseInt(String.valueOf(body.getOrDefault("rowLimit", call.query.getOrDefault("rowLimit", "1000"))));
		ArrayList rows = new ArrayList();
		for (Map.Entry<List<String>, double[]> group : ordered.subList(Math.min(startRow, ordered.size()), Math.min(startRow + rowLimit, ordered.size())))
		{
			double[] sums = group.getValue();
			HashMap row = new HashMap();
			row.put("keys", new ArrayList<String>(group.getKey()));
			row.put("clicks", sums[0]);
			row.put("impressions", sums[1]);
			row.put("ctr", sums[1] == 0 ? 0.0 : sums[0] / sums[1]);
			row.put("position", sums[1] == 0 ? 0.0 : sums[2] / sums[1]);
			rows.add(row);
		}
		HashMap answer = new HashMap();
		if (!rows.isEmpty())
			answer.put("rows", rows);
		answer.put("responseAggregationType", "byProperty");
		call.answerJson(200, answer);
	}

	/** Whether the row passes every filter of the groups (all of the "and" kind). */
	private static boolean passes(Map<String, String> row, Object groups)
	{
		for (Object group : groups == null ? new ArrayList() : (ArrayList) groups)
			for (Object filter : (ArrayList) ((HashMap) group).get("filters"))
			{
				String value = row.get(((HashMap) filter).get("dimension"));
				String expression = (String) ((HashMap) filter).get("expression");
				boolean passes;
				switch ((String) ((HashMap) filter).get("operator"))
				{
					case "equals": passes = value.equals(expression); break;
					case "notEquals": passes = !value.equals(expression); break;
					case "contains": passes = value.toLowerCase().contains(expression.toLowerCase()); break;
					case "notContains": passes = !value.toLowerCase().contains(expression.toLowerCase()); break;
					case "includingRegex": passes = Pattern.compile(expression).matcher(value).find(); break;
					case "excludingRegex": passes = !Pattern.compile(expression).matcher(value).find(); break;
					default: throw new IllegalArgumentException("Invalid operator " + ((HashMap) filter).get("operator"));
				}
				if (!passes)
					return false;
			}
		return true;
	}
}
