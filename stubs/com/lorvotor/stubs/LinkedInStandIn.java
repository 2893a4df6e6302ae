package com.lorvotor.stubs;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the LinkedIn Marketing API v2 (api.linkedin.com, Rest.li 2.0 query syntax),
 * written from the requests this project sends: the member (me), ad accounts, an account's
 * campaigns (search by account), an organization's posts (ugcPosts by author) and ad analytics
 * (q=analytics with one pivot or q=statistics with pivots, dateRange, timeGranularity and the
 * accounts, campaigns and campaignGroups filters). Everything is computed from the CSV files in
 * stubs/data/linkedin/; lists are paged by start and count.
 */
public class LinkedInStandIn extends StandIn
{
	public LinkedInStandIn()
	{
		super("linkedin");
	}

	@Override
	public void handle(Call call) throws Exception
	{
		String auth = call.header("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7)
		{
			error(call, 401, 65600, "Invalid access token");
			return;
		}
		switch (call.path)
		{
			case "/v2/me":
				call.answerJson(200, rows("me.csv").get(0));
				break;
			case "/v2/adAccountsV2":
				ArrayList<HashMap> accounts = new ArrayList<HashMap>();
				for (HashMap row : rows("accounts.csv"))
				{
					row.put("id", Long.parseLong((String) row.get("id")));
					accounts.add(row);
				}
				page(call, accounts);
				break;
			case "/v2/adCampaignsV2":
				List<String> searched = list(call.query.getOrDefault("search", ""), "account:\\(values:List\\(([^)]*)\\)");
				ArrayList<HashMap> campaigns = new ArrayList<HashMap>();
				for (HashMap row : rows("campaigns.csv"))
				{
					row.put("id", Long.parseLong((String) row.get("id")));
					row.put("account", "urn:li:sponsoredAccount:" + row.get("account"));
					row.put("campaignGroup", "urn:li:sponsoredCampaignGroup:" + row.get("campaignGroup"));
					if (searched.isEmpty() || searched.contains(row.get("account")))
						campaigns.add(row);
				}
				page(call, campaigns);
				break;
			case "/v2/ugcPosts":
				List<String> authors = list(call.query.getOrDefault("authors", ""), "^List\\(([^)]*)\\)");
				ArrayList<HashMap> posts = new ArrayList<HashMap>();
				for (HashMap row : rows("posts.csv"))
					if (authors.contains(row.get("author")))
						posts.add(row);
				page(call, posts);
				break;
			case "/v2/adAnalyticsV2":
				analytics(call);
				break;
			default:
				error(call, 404, 0, "No virtual resource found");
		}
	}

	private static void error(Call call, int status, int code, String message) throws Exception
	{
		HashMap error = new HashMap();
		error.put("serviceErrorCode", code);
		error.put("message", message);
		error.put("status", status);
		call.answerJson(status, error);
	}

	/** The items of the Rest.li list that the pattern's first group finds in the text. */
	private static List<String> list(String text, String pattern)
	{
		Matcher m = Pattern.compile(pattern).matcher(text);
		return m.find() && !m.group(1).isEmpty() ? Arrays.asList(m.group(1).split(",")) : new ArrayList<String>();
	}

	/** Answers the elements from start, at most count of them, with paging. */
	private static void page(Call call, List<HashMap> elements) throws Exception
	{
		int start = Integer.parseInt(call.query.getOrDefault("start", "0"));
		int count = Integer.parseInt(call.query.getOrDefault("count", "10"));
		HashMap paging = new HashMap();
		paging.put("start", start);
		paging.put("count", count);
		paging.put("total", elements.size());
		paging.put("links", new ArrayList());
		HashMap body = new HashMap();
		body.put("elements", new ArrayList(elements.subList(Math.min(start, elements.size()), Math.min(start + count, elements.size()))));
		body.put("paging", paging);
		call.answerJson(200, body);
	}

	private static HashMap date(LocalDate day)
	{
		HashMap date = new LinkedHashMap();
		date.put("year", day.getYear());
		date.put("month", day.getMonthValue());
		date.put("day", day.getDayOfMonth());
		return date;
	}

	/**
	 * Sums the campaigns' daily figures within the date range, for the accounts and campaigns
	 * asked, by the pivots (CAMPAIGN, CAMPAIGN_GROUP, ACCOUNT) and by the time granularity.
	 */
	private void analytics(Call call) throws Exception
	{
		List<String> pivots = "analytics".equals(call.query.get("q")) ? Arrays.asList(call.query.getOrDefault("pivot", "")) : list(call.query.getOrDefault("pivots", ""), "^List\\(([^)]*)\\)");
		Matcher range = Pattern.compile("start:\\(year:(\\d+),month:(\\d+),day:(\\d+)\\),end:\\(year:(\\d+),month:(\\d+),day:(\\d+)\\)").matcher(call.query.getOrDefault("dateRange", ""));
		if (!range.find() || pivots.isEmpty() || !Arrays.asList("CAMPAIGN", "CAMPAIGN_GROUP", "ACCOUNT").containsAll(pivots))
		{
			error(call, 400, 100, "Invalid query parameters passed to request");
			return;
		}
		LocalDate start = LocalDate.of(Integer.parseInt(range.group(1)), Integer.parseInt(range.group(2)), Integer.parseInt(range.group(3)));
		LocalDate end = LocalDate.of(Integer.parseInt(range.group(4)), Integer.parseInt(range.group(5)), Integer.parseInt(range.group(6)));
		String granularity = call.query.getOrDefault("timeGranularity", "ALL");
		HashMap<String, HashMap> campaigns = new HashMap<String, HashMap>();
		for (HashMap campaign : rows("campaigns.csv"))
		{
			HashMap urns = new HashMap();
			urns.put("CAMPAIGN", "urn:li:sponsoredCampaign:" + campaign.get("id"));
			urns.put("CAMPAIGN_GROUP", "urn:li:sponsoredCampaignGroup:" + campaign.get("campaignGroup"));
			urns.put("ACCOUNT", "urn:li:sponsoredAccount:" + campaign.get("account"));
			campaigns.put((String) campaign.get("id"), urns);
		}
		TreeMap<String, HashMap> elements = new TreeMap<String, HashMap>();
		for (HashMap row : rows("analytics.csv"))
		{
			HashMap urns = campaigns.get(row.get("campaign"));
			LocalDate day = LocalDate.parse((String) row.get("date"));
			if (day.isBefore(start) || day.isAfter(end) || !within(call, "accounts", urns.get("ACCOUNT")) || !within(call, "campaigns", urns.get("CAMPAIGN"))
					|| !within(call, "campaignGroups", urns.get("CAMPAIGN_GROUP")))
				continue;
			LocalDate from = granularity.equals("DAILY") ? day : granularity.equals("MONTHLY") ? day.withDayOfMonth(1) : granularity.equals("YEARLY") ? day.withDayOfYear(1) : start;
			LocalDate to = granularity.equals("DAILY") ? day : granularity.equals("MONTHLY") ? day.withDayOfMonth(day.lengthOfMonth()) : granularity.equals("YEARLY") ? day.withDayOfYear(day.lengthOfYear()) : end;
			from = from.isBefore(start) ? start : from;
			to = to.isAfter(end) ? end : to;
			ArrayList pivotValues = new ArrayList();
			for (String pivot : pivots)
				pivotValues.add(urns.get(pivot));
			HashMap element = elements.get(from + " " + pivotValues);
			if (element == null)
			{
				element = new LinkedHashMap();
				HashMap dateRange = new LinkedHashMap();
				dateRange.put("start", date(from));
				dateRange.put("end", date(to));
				element.put("dateRange", dateRange);
				element.put("pivotValues", pivotValues);
				elements.put(from + " " + pivotValues, element);
			}
			for (String metric : new String[] { "impressions", "clicks", "costInLocalCurrency", "externalWebsiteConversions" })
				element.put(metric, (element.containsKey(metric) ? (Double) element.get(metric) : 0.0) + Double.parseDouble((String) row.get(metric)));
		}
		page(call, new ArrayList<HashMap>(elements.values()));
	}

	/** Whether the URN is among the values of the list parameter, or the parameter is not given. */
	private static boolean within(Call call, String parameter, Object urn)
	{
		return !call.query.containsKey(parameter) || list(call.query.get(parameter), "^List\\(([^)]*)\\)").contains(urn);
	}
}
