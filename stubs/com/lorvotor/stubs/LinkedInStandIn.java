package com.lorvotor.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the LinkedIn Marketing API (api.linkedin.com, Rest.li 2.0 query syntax),
 * written from the requests this project sends: the member (me), ad accounts, an account's
 * campaigns, campaign groups and creatives (search by account; a creative's account is its
 * campaign's) and conversions (by account), an organization's posts (ugcPosts by author), the
 * standardized industries, countries, regions, seniorities, titles and functions, and ad
 * analytics (q=analytics with one pivot or
 * q=statistics with pivots: campaign, campaign group, account, share, company and the member's
 * industry, country, region, seniority, title and function; dateRange, timeGranularity and the
 * accounts, campaigns, campaignGroups, shares and companies filters). Under /rest/ it answers the
 * lookups of creatives (batch gets of posts, InMail contents and an account's campaigns by ids)
 * and of standardized data (industries, geo and titles by ids, all seniorities and functions).
 * Everything is computed from the CSV files in stubs/data/linkedin/; lists are paged by start and
 * count, all elements when no count is sent.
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
				ArrayList<HashMap> campaigns = new ArrayList<HashMap>();
				for (HashMap row : rows("campaigns.csv"))
				{
					row.put("id", Long.parseLong((String) row.get("id")));
					row.put("account", "urn:li:sponsoredAccount:" + row.get("account"));
					row.put("campaignGroup", "urn:li:sponsoredCampaignGroup:" + row.get("campaignGroup"));
					if (searched(call, row.get("account")))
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
			case "/v2/adCampaignGroupsV2":
				ArrayList<HashMap> groups = new ArrayList<HashMap>();
				for (HashMap row : rows("campaignGroups.csv"))
					if (searched(call, row.get("account")))
						groups.add(row);
				page(call, groups);
				break;
			case "/v2/adCreativesV2":
				HashMap<String, String> campaignAccounts = new HashMap<String, String>();
				for (HashMap row : rows("campaigns.csv"))
					campaignAccounts.put("urn:li:sponsoredCampaign:" + row.get("id"), "urn:li:sponsoredAccount:" + row.get("account"));
				ArrayList<HashMap> creatives = new ArrayList<HashMap>();
				for (HashMap row : rows("creatives.csv"))
					if (searched(call, campaignAccounts.get(row.get("campaign"))))
						creatives.add(row);
				page(call, creatives);
				break;
			case "/v2/conversions":
				ArrayList<HashMap> conversions = new ArrayList<HashMap>();
				for (HashMap row : rows("conversions.csv"))
					if (row.get("account").equals(call.query.get("account")))
						conversions.add(row);
				page(call, conversions);
				break;
			case "/v2/industries":
			case "/v2/countries":
			case "/v2/regions":
			case "/v2/seniorities":
			case "/v2/titles":
			case "/v2/functions":
				ArrayList<HashMap> standardized = new ArrayList<HashMap>();
				for (HashMap row : rows("standardized.csv"))
					if (call.path.equals("/v2/" + row.get("category")))
					{
						HashMap element = map("id", urn(row), "name", localized(row));
						if (!row.get("countryCode").equals(""))
							element.put("countryCode", row.get("countryCode"));
						standardized.add(element);
					}
				page(call, standardized);
				break;
			case "/rest/industryTaxonomyVersions/DEFAULT/industries":
			case "/rest/geo":
			case "/rest/titles":
			case "/rest/seniorities":
			case "/rest/functions":
				standardizedLookup(call);
				break;
			case "/rest/posts":
				batch(call, rows("posts.csv"), "id", row -> post(row));
				break;
			case "/rest/inMailContents":
				batch(call, rows("inMailContents.csv"), "id", row -> map("name", row.get("name"), "subject", row.get("subject")));
				break;
			default:
				Matcher account = Pattern.compile("^/rest/adAccounts/urn:li:sponsoredAccount:([^/]+)/adCampaigns$").matcher(call.path);
				if (!account.find())
				{
					error(call, 404, 0, "No virtual resource found");
					return;
				}
				ArrayList<HashMap> accountCampaigns = new ArrayList<HashMap>();
				for (HashMap row : rows("campaigns.csv"))
					if (row.get("account").equals(account.group(1)))
						accountCampaigns.add(row);
				batch(call, accountCampaigns, "id", row -> map("campaignGroup", "urn:li:sponsoredCampaignGroup:" + row.get("campaignGroup")));
		}
	}

	/** The analytics pivot, the category (of standardized.csv, a column of analytics.csv) and the URN prefix of each standardized datum. */
	private static final String[][] STANDARDIZED = { { "MEMBER_INDUSTRY", "industries", "urn:li:industry:" }, { "MEMBER_COUNTRY_V2", "countries", "urn:li:geo:" },
		{ "MEMBER_REGION_V2", "regions", "urn:li:geo:" }, { "MEMBER_SENIORITY", "seniorities", "urn:li:seniority:" }, { "MEMBER_JOB_TITLE", "titles", "urn:li:title:" },
		{ "MEMBER_JOB_FUNCTION", "functions", "urn:li:function:" } };

	/** The URN of a row of standardized.csv. */
	private static String urn(HashMap row)
	{
		for (String[] datum : STANDARDIZED)
			if (datum[1].equals(row.get("category")))
				return datum[2] + row.get("id");
		return null;
	}

	private static HashMap localized(HashMap row)
	{
		return map("localized", map("en_US", row.get("name")));
	}

	/**
	 * The standardized data under /rest/: with ids (industries, geo of countries and regions,
	 * titles) the results by id, without (seniorities, functions) all elements of the category.
	 */
	private void standardizedLookup(Call call) throws Exception
	{
		String resource = call.path.substring(call.path.lastIndexOf('/') + 1);
		ArrayList<HashMap> category = new ArrayList<HashMap>();
		for (HashMap row : rows("standardized.csv"))
			if (row.get("category").equals(resource) || resource.equals("geo") && (row.get("category").equals("countries") || row.get("category").equals("regions")))
				category.add(row);
		if (!ids(call).isEmpty())
		{
			batch(call, category, "id", row -> resource.equals("geo") ? map("defaultLocalizedName", map("value", row.get("name"))) : map("name", localized(row)));
			return;
		}
		ArrayList elements = new ArrayList();
		for (HashMap row : category)
			elements.add(map("id", Long.parseLong((String) row.get("id")), "name", localized(row)));
		call.answerJson(200, map("elements", elements));
	}

	/** A post as its batch lookup gives it: the sponsored content's context, the article's title and the commentary. */
	private static HashMap post(HashMap row)
	{
		HashMap post = map("commentary", row.get("commentary"));
		if (!row.get("dscStatus").equals(""))
			post.put("adContext", map("dscStatus", row.get("dscStatus"), "dscAdType", row.get("dscAdType"), "dscName", row.get("dscName")));
		if (!row.get("title").equals(""))
			post.put("content", map("article", map("title", row.get("title"))));
		return post;
	}

	/** The ids=... values of the query, one for each. */
	private static List<String> ids(Call call)
	{
		ArrayList<String> ids = new ArrayList<String>();
		String query = call.exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith("ids="))
				ids.add(URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8));
		return ids;
	}

	/** Answers a batch get: the results, by the asked ids, of the rows whose key column holds one. */
	private static void batch(Call call, List<? extends HashMap> rows, String key, Function<HashMap, HashMap> result) throws Exception
	{
		List<String> ids = ids(call);
		HashMap results = new LinkedHashMap();
		for (HashMap row : rows)
			if (ids.contains(row.get(key)))
				results.put(row.get(key), result.apply(row));
		call.answerJson(200, map("results", results));
	}

	private static void error(Call call, int status, int code, String message) throws Exception
	{
		HashMap error = new HashMap();
		error.put("serviceErrorCode", code);
		error.put("message", message);
		error.put("status", status);
		call.answerJson(status, error);
	}

	/** Whether the account URN is among the accounts of the search, or the search names none. */
	private static boolean searched(Call call, Object account)
	{
		List<String> accounts = list(call.query.getOrDefault("search", ""), "account:\\(values:List\\(([^)]*)\\)");
		return accounts.isEmpty() || accounts.contains(account);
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
		int count = call.query.containsKey("count") ? Integer.parseInt(call.query.get("count")) : elements.size();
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
		List<String> known = new ArrayList<String>(Arrays.asList("CAMPAIGN", "CAMPAIGN_GROUP", "ACCOUNT", "SHARE", "COMPANY"));
		for (String[] datum : STANDARDIZED)
			known.add(datum[0]);
		Matcher range = Pattern.compile("start:\\(year:(\\d+),month:(\\d+),day:(\\d+)\\),end:\\(year:(\\d+),month:(\\d+),day:(\\d+)\\)").matcher(call.query.getOrDefault("dateRange", ""));
		if (!range.find() || pivots.isEmpty() || !known.containsAll(pivots))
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
			HashMap urns = new HashMap(campaigns.get(row.get("campaign")));
			urns.put("SHARE", row.get("share"));
			urns.put("COMPANY", row.get("company"));
			for (String[] datum : STANDARDIZED)
				urns.put(datum[0], datum[2] + row.get(datum[1]));
			LocalDate day = LocalDate.parse((String) row.get("date"));
			if (day.isBefore(start) || day.isAfter(end) || !within(call, "accounts", urns.get("ACCOUNT")) || !within(call, "campaigns", urns.get("CAMPAIGN"))
					|| !within(call, "campaignGroups", urns.get("CAMPAIGN_GROUP")) || !within(call, "shares", urns.get("SHARE")) || !within(call, "companies", urns.get("COMPANY")))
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
