package com.lorvotor.stubs;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * A stand-in for the Appfigures API v2 (api.appfigures.com), written from the requests this
 * project sends: the account (the root), the user's products, the sales reports grouped by dates,
 * countries, regions (of regions.csv) and products, the events and the ads report, between
 * startDate and endDate, and the reviews (a page per product in JSON, of none for a product asked
 * for without reviews, else a row a review); each of the products asked for (or all), as CSV or
 * TSV (the header line alone when no row matches) or JSON as format says; from
 * stubs/data/appfigures/.
 */
public class AppFiguresStandIn extends StandIn
{
	private static final List<String> GROUPS = Arrays.asList("dates", "countries", "regions", "products");
	private static final List<String> MEASURES = Arrays.asList("downloads", "updates", "revenue");

	public AppFiguresStandIn()
	{
		super("appfigures");
	}

	@Override
	public void handle(Call call) throws Exception
	{
		String path = call.path.replaceAll("/+$", "");
		if (call.header("Authorization") == null)
			call.answerJson(401, map("status", 401, "message", "Unauthorized", "additional", "No credentials"));
		else if (path.equals("/v2"))
			call.answerJson(200, map("user", rows("user.csv").get(0)));
		else if (path.equals("/v2/products/mine"))
			answer(call, rows("products.csv"), "id", columns("products.csv"));
		else if (path.startsWith("/v2/sales/") && GROUPS.containsAll(Arrays.asList(path.substring(10).split("\\+"))))
			answer(call, sales(call, path.substring(10).split("\\+")), null, columns(path.substring(10).split("\\+")));
		else if (path.equals("/v2/events"))
			answer(call, asked(call, rows("events.csv")), "id", columns("events.csv"));
		else if (path.equals("/v2/reports/ads"))
			answer(call, asked(call, rows("ads.csv")), null, columns("ads.csv"));
		else if (path.equals("/v2/reviews") && "json".equals(call.query.get("format")))
			call.answerJson(200, reviews(call, asked(call, rows("reviews.csv"))));
		else if (path.equals("/v2/reviews"))
			answer(call, asked(call, rows("reviews.csv")), null, columns("reviews.csv"));
		else
			call.answerJson(404, map("status", 404, "message", "Not found", "additional", path));
	}

	/**
	 * The rows as CSV (TSV when format=tsv) under the line of the columns (that line alone when
	 * no row), or as JSON keyed by the key column (else by position) when format=json.
	 */
	private static void answer(Call call, ArrayList<LinkedHashMap<String, String>> rows, String key, List<String> columns) throws Exception
	{
		if ("json".equals(call.query.get("format")))
		{
			LinkedHashMap<String, Object> json = new LinkedHashMap<String, Object>();
			for (LinkedHashMap<String, String> row : rows)
				json.put(key == null ? String.valueOf(json.size()) : row.get(key), row);
			call.answerJson(200, json);
			return;
		}
		String separator = "tsv".equals(call.query.get("format")) ? "\t" : ",";
		StringBuilder csv = new StringBuilder();
		csv.append(String.join(separator, columns)).append('\n');
		for (LinkedHashMap<String, String> row : rows)
			csv.append(String.join(separator, row.values())).append('\n');
		call.answer(200, "text/" + (separator.equals(",") ? "csv" : "tab-separated-values") + "; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The columns of a data file, from its first line. */
	private List<String> columns(String file) throws Exception
	{
		return Arrays.asList(Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8).get(0).split(","));
	}

	/** The columns of a sales report: a column per group, in their order, then the measures. */
	private static List<String> columns(String[] groups)
	{
		ArrayList<String> columns = new ArrayList<String>();
		for (String group : groups)
			columns.add(group.equals("dates") ? "date" : group.equals("countries") ? "country" : group.equals("regions") ? "region" : "product");
		columns.addAll(MEASURES);
		return columns;
	}

	/**
	 * The rows of the products asked for (or of all) and, where dated yyyy-MM-dd, between
	 * startDate and endDate.
	 */
	private static ArrayList<LinkedHashMap<String, String>> asked(Call call, ArrayList<LinkedHashMap<String, String>> rows)
	{
		String start = call.query.getOrDefault("startDate", "0000-01-01");
		String end = call.query.getOrDefault("endDate", "9999-12-31");
		List<String> products = call.query.containsKey("products") ? Arrays.asList(call.query.get("products").split(",")) : null;
		rows.removeIf(row -> products != null && !products.contains(row.get("product"))
				|| row.get("date").matches("\\d{4}-\\d\\d-\\d\\d") && (row.get("date").compareTo(start) < 0 || row.get("date").compareTo(end) > 0));
		return rows;
	}

	/**
	 * The sales asked for summed by the groups, in their order: a row per date, country, region
	 * or product.
	 */
	private ArrayList<LinkedHashMap<String, String>> sales(Call call, String[] groups) throws Exception
	{
		HashMap<String, String> regions = new HashMap<String, String>();
		for (LinkedHashMap<String, String> row : rows("regions.csv"))
			regions.put(row.get("country"), row.get("region"));
		TreeMap<String, LinkedHashMap<String, String>> sums = new TreeMap<String, LinkedHashMap<String, String>>();
		List<String> columns = columns(groups).subList(0, groups.length);
		for (LinkedHashMap<String, String> row : asked(call, rows("sales.csv")))
		{
			row.put("region", regions.get(row.get("country")));
			LinkedHashMap<String, String> key = new LinkedHashMap<String, String>();
			for (String column : columns)
				key.put(column, row.get(column));
			LinkedHashMap<String, String> sum = sums.computeIfAbsent(String.join("|", key.values()), k -> key);
			for (String measure : MEASURES)
				sum.merge(measure, row.get(measure), (a, b) -> new BigDecimal(a).add(new BigDecimal(b)).toPlainString());
		}
		return new ArrayList<LinkedHashMap<String, String>>(sums.values());
	}

	/**
	 * The reviews as a page of reviews per product id: of each product asked for (with no review,
	 * a page of none), else of each product reviewed.
	 */
	private static LinkedHashMap<String, Object> reviews(Call call, ArrayList<LinkedHashMap<String, String>> rows)
	{
		LinkedHashMap<String, Object> pages = new LinkedHashMap<String, Object>();
		Function<String, Object> none = k -> map("total", 0, "pages", 1, "this_page", 1, "reviews", new ArrayList<Object>());
		for (String product : call.query.containsKey("products") ? call.query.get("products").split(",") : new String[0])
			pages.computeIfAbsent(product, none);
		for (LinkedHashMap<String, String> row : rows)
		{
			LinkedHashMap<String, Object> page = (LinkedHashMap<String, Object>) pages.computeIfAbsent(row.get("product"), none);
			page.put("total", (Integer) page.get("total") + 1);
			LinkedHashMap<String, Object> review = new LinkedHashMap<String, Object>(row);
			review.put("stars", Double.valueOf(row.get("stars")));
			((ArrayList<Object>) page.get("reviews")).add(review);
		}
		return pages;
	}
}
