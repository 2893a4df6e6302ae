package com.lorvotor.stubs;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A stand-in for Google Analytics 4, written from the requests this project sends: the admin API
 * (analyticsadmin.googleapis.com: accounts, and the properties of an account) and the data API
 * (analyticsdata.googleapis.com: runReport). A report groups the rows of the property in
 * stubs/data/google-analytics-4/report.csv by the requested dimensions and sums the requested
 * metrics (the numeric columns), over the date ranges and through the dimension filter, and gives
 * the page that limit and offset ask for.
 */
public class GoogleAnalytics4StandIn extends GoogleApiStandIn
{
	public GoogleAnalytics4StandIn()
	{
		super("google-analytics-4");
	}

	protected void serve(Call call) throws Exception
	{
		if (call.path.equals("/v1beta/accounts"))
		{
			ArrayList accounts = new ArrayList();
			for (LinkedHashMap<String, String> row : rows("accounts.csv"))
				accounts.add(resource(row, "account", "accounts/"));
			call.answerJson(200, page(call, "accounts", accounts));
		}
		else if (call.path.equals("/v1beta/properties") && call.query.getOrDefault("filter", "").startsWith("parent:accounts/"))
		{
			ArrayList properties = new ArrayList();
			for (LinkedHashMap<String, String> row : rows("properties.csv"))
				if (("parent:accounts/" + row.get("account")).equals(call.query.get("filter")))
				{
					row.put("parent", "accounts/" + row.remove("account"));
					properties.add(resource(row, "property", "properties/"));
				}
			call.answerJson(200, page(call, "properties", properties));
		}
		else if (call.path.startsWith("/v1beta/properties/") && call.path.endsWith(":runReport") && call.method.equals("POST"))
			runReport(call, call.path.substring("/v1beta/properties/".length(), call.path.length() - ":runReport".length()));
		else
			error(call, 404, "NOT_FOUND", "Requested entity was not found.");
	}

	/** The row as the API gives a resource: its id column becomes "name", PREFIX + id. */
	private static HashMap resource(LinkedHashMap<String, String> row, String idColumn, String prefix)
	{
		HashMap resource = new HashMap(row);
		resource.put("name", prefix + resource.remove(idColumn));
		return resource;
	}

	/** A page of the items: pageSize items from the pageToken (an offset), and the next page's token. */
	private static HashMap page(Call call, String key, ArrayList items)
	{
		int start = Integer.parseInt(call.query.getOrDefault("pageToken", "0"));
		int size = Integer.parseInt(call.query.getOrDefault("pageSize", "50"));
		HashMap answer = new HashMap();
		answer.put(key, new ArrayList(items.subList(Math.min(start, items.size()), Math.min(start + size, items.size()))));
		if (start + size < items.size())
			answer.put("nextPageToken", String.valueOf(start + size));
		return answer;
	}

	private void runReport(Call call, String property) throws Exception
	{
		HashMap<String, String> settings = null;
		for (LinkedHashMap<String, String> row : rows("properties.csv"))
			if (row.get("property").equals(property))
				settings = row;
		if (settings == null)
		{
			error(call, 403, "PERMISSION_DENIED", "User does not have sufficient permissions for this property.");
			return;
		}
		HashMap body = (HashMap) call.json();
		List<LinkedHashMap<String, String>> all = rows("report.csv");
		List<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
		for (LinkedHashMap<String, String> row : all)
			if (row.remove("property").equals(property))
				rows.add(row);
		try
		{
			List<String> dimensions = names(body.get("dimensions"), all.get(0), false);
			List<String> metrics = names(body.get("metrics"), all.get(0), true);
			if (body.get("dateRanges") == null)
				throw new IllegalArgumentException("Must specify at least one date range.");
			// grouped in dimension value order; the sums of the metrics
			TreeMap<List<String>, long[]> groups = new TreeMap<List<String>, long[]>((a, b) -> String.join("\u0000", a).compareTo(String.join("\u0000", b)));
			for (LinkedHashMap<String, String> row : rows)
				if (inDateRanges(row.get("date"), (ArrayList) body.get("dateRanges"))
					&& (body.get("dimensionFilter") == null || matches((HashMap) body.get("dimensionFilter"), row)))
				{
					List<String> key = new ArrayList<String>();
					for (String dimension : dimensions)
						key.add(value(row, dimension));
					long[] sums = groups.computeIfAbsent(key, k -> new long[metrics.size()]);
					for (int i = 0; i < metrics.size(); i++)
						sums[i] += Long.parseLong(row.get(metrics.get(i)));
				}
			if (!Boolean.TRUE.equals(body.get("keepEmptyRows")))
				groups.values().removeIf(sums -> Arrays.stream(sums).allMatch(s -> s == 0));
			ArrayList answerRows = new ArrayList();
			int offset = body.get("offset") == null ? 0 : ((Number) body.get("offset")).intValue();
			int limit = body.get("limit") == null ? 10000 : ((Number) body.get("limit")).intValue();
			for (Map.Entry<List<String>, long[]> group : new ArrayList<Map.Entry<List<String>, long[]>>(groups.entrySet()).subList(Math.min(offset, groups.size()), Math.min(offset + limit, groups.size())))
			{
				ArrayList dimensionValues = new ArrayList();
				for (String value : group.getKey())
					dimensionValues.add(valueJson(value));
				ArrayList metricValues = new ArrayList();
				for (long sum : group.getValue())
					metricValues.add(valueJson(String.valueOf(sum)));
				HashMap answerRow = new HashMap();
				answerRow.put("dimensionValues", dimensionValues);
				answerRow.put("metricValues", metricValues);
				answerRows.add(answerRow);
			}
			HashMap answer = new HashMap();
			answer.put("dimensionHeaders", headers(dimensions, null));
			answer.put("metricHeaders", headers(metrics, "TYPE_INTEGER"));
			answer.put("rows", answerRows);
			answer.put("rowCount", groups.size());
			HashMap metadata = new HashMap();
			metadata.put("currencyCode", settings.get("currencyCode"));
			metadata.put("timeZone", settings.get("timeZone"));
			answer.put("metadata", metadata);
			answer.put("kind", "analyticsData#runReport");
			call.answerJson(200, answer);
		}
		catch (IllegalArgumentException e)
		{
			error(call, 400, "INVALID_ARGUMENT", e.getMessage());
		}
	}

	/** The names of the requested dimensions or metrics; a metric is a numeric column. */
	private static List<String> names(Object requested, LinkedHashMap<String, String> row, boolean metrics)
	{
		List<String> names = new ArrayList<String>();
		for (Object item : requested == null ? new ArrayList() : (ArrayList) requested)
		{
			String name = (String) ((HashMap) item).get("name");
			if (!row.containsKey(name) || row.get(name).matches("\\d+") != metrics)
				throw new IllegalArgumentException("Field " + name + " is not a valid " + (metrics ? "metric" : "dimension") + ".");
			names.add(name);
		}
		return names;
	}

	private static ArrayList headers(List<String> names, String type)
	{
		ArrayList headers = new ArrayList();
		for (String name : names)
		{
			HashMap header = new HashMap();
			header.put("name", name);
			if (type != null)
				header.put("type", type);
			headers.add(header);
		}
		return headers;
	}

	private static HashMap valueJson(String value)
	{
		HashMap json = new HashMap();
		json.put("value", value);
		return json;
	}

	/** The dimension's value as the API gives it: a date as yyyyMMdd. */
	private static String value(Map<String, String> row, String dimension)
	{
		if (!row.containsKey(dimension))
			throw new IllegalArgumentException("Field " + dimension + " is not a valid dimension.");
		return dimension.equals("date") ? row.get(dimension).replace("-", "") : row.get(dimension);
	}

	private static boolean inDateRanges(String date, ArrayList ranges)
	{
		for (Object range : ranges)
			if (date.compareTo(date((String) ((HashMap) range).get("startDate"))) >= 0 && date.compareTo(date((String) ((HashMap) range).get("endDate"))) <= 0)
				return true;
		return false;
	}

	/** A date of a range (yyyy-MM-dd, today, yesterday or NdaysAgo) as yyyy-MM-dd. */
	private static String date(String value)
	{
		if (value.equals("today"))
			return LocalDate.now().toString();
		if (value.equals("yesterday"))
			return LocalDate.now().minusDays(1).toString();
		if (value.endsWith("daysAgo"))
			return LocalDate.now().minusDays(Long.parseLong(value.substring(0, value.length() - "daysAgo".length()))).toString();
		return LocalDate.parse(value).toString();
	}

	/** Whether the row passes the filter expression (and/or groups, not, string and in-list filters). */
	private static boolean matches(HashMap expression, Map<String, String> row)
	{
		if (expression.containsKey("andGroup") || expression.containsKey("orGroup"))
		{
			boolean and = expression.containsKey("andGroup");
			for (Object inner : (ArrayList) ((HashMap) expression.get(and ? "andGroup" : "orGroup")).get("expressions"))
				if (matches((HashMap) inner, row) != and)
					return !and;
			return and;
		}
		if (expression.containsKey("notExpression"))
			return !matches((HashMap) expression.get("notExpression"), row);
		HashMap filter = (HashMap) expression.get("filter");
		String value = value(row, (String) filter.get("fieldName"));
		HashMap stringFilter = (HashMap) filter.get("stringFilter");
		if (stringFilter != null)
		{
			boolean caseSensitive = Boolean.TRUE.equals(stringFilter.get("caseSensitive"));
			String wanted = caseSensitive ? (String) stringFilter.get("value") : ((String) stringFilter.get("value")).toLowerCase();
			String actual = caseSensitive ? value : value.toLowerCase();
			switch ((String) stringFilter.get("matchType"))
			{
				case "EXACT": return actual.equals(wanted);
				case "BEGINS_WITH": return actual.startsWith(wanted);
				case "ENDS_WITH": return actual.endsWith(wanted);
				case "CONTAINS": return actual.contains(wanted);
				case "FULL_REGEXP": return actual.matches(wanted);
				case "PARTIAL_REGEXP": return Pattern.compile(wanted).matcher(actual).find();
				default: throw new IllegalArgumentException("Invalid match type " + stringFilter.get("matchType") + ".");
			}
		}
		HashMap inListFilter = (HashMap) filter.get("inListFilter");
		boolean caseSensitive = Boolean.TRUE.equals(inListFilter.get("caseSensitive"));
		for (Object wanted : (ArrayList) inListFilter.get("values"))
			if (caseSensitive ? value.equals(wanted) : value.equalsIgnoreCase((String) wanted))
				return true;
		return false;
	}
}
