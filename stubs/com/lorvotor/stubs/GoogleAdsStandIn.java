/*
 * Answers Google Ads API calls from CSV data: serve routes by path and headers, reachable checks
 * the customer or its chain of managers, and search rewrites the query into SQLite SQL. That SQL
 * runs on an in-memory database built for each call, and the rows are shaped by value and put,
 * then paged, with a summary row or a total count added.
 */
package com.lorvotor.stubs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sqlite.Function;

/**
 * A stand-in for the Google Ads API, written from the requests this project sends
 * (googleads.googleapis.com/vNN): the accessible customers, a customer's googleAds:search and
 * googleAdsFields:search. A query (Google Ads query language) runs on SQLite over the CSV files of
 * stubs/data/google-ads/: fields.csv is the field catalog, customers.csv the customers with their
 * managers (customer_client is made from it), and RESOURCE.csv the rows of a resource, of which a
 * search answers the selected fields, metrics summed per resource and selected segments, in pages
 * of PAGE_SIZE rows (the service's are 10000) followed by nextPageToken. Every call needs a
 * developer-token header; a customer is reached directly when accessible, else through the
 * manager above it named by the login-customer-id header.
 */
public class GoogleAdsStandIn extends GoogleApiStandIn
{
	private static final int PAGE_SIZE = 3;
	private static final Pattern QUERY = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)(?:\\s+FROM\\s+(\\w+))?(?:\\s+WHERE\\s+(.+?))?(?:\\s+ORDER\\s+BY\\s+(.+?))?(?:\\s+LIMIT\\s+(\\d+))?\\s*");
	private static final Pattern FIELD = Pattern.compile("\\b[a-z_]+(\\.[a-z_]+)+\\b");
	private static final List<String> LISTS = Arrays.asList("attribute_resources", "metrics", "segments");

	public GoogleAdsStandIn()
	{
		super("google-ads");
	}

	protected void serve(Call call) throws Exception
	{
		String path = call.path.replaceFirst("^/v\\d+/", "");
		if (call.header("developer-token") == null)
			adsError(call, 401, "UNAUTHENTICATED", "authenticationError", "DEVELOPER_TOKEN_PARAMETER_MISSING", "Developer token parameter is missing.");
		else if (path.equals("customers:listAccessibleCustomers"))
		{
			ArrayList names = new ArrayList();
			for (LinkedHashMap<String, String> customer : rows("customers.csv"))
				if (customer.get("accessible").equals("true"))
					names.add("customers/" + customer.get("id"));
			HashMap answer = new HashMap();
			answer.put("resourceNames", names);
			call.answerJson(200, answer);
		}
		else if (path.equals("googleAdsFields:search"))
			search(call, null);
		else if (path.matches("customers/\\d+/googleAds:search"))
		{
			String customer = path.split("/")[1];
			if (reachable(customer, call.header("login-customer-id")))
				search(call, customer);
			else
				adsError(call, 403, "PERMISSION_DENIED", "authorizationError", "USER_PERMISSION_DENIED", "User doesn't have permission to access customer. Note: If you're accessing a client customer, the manager's customer id must be set in the 'login-customer-id' header.");
		}
		else
			error(call, 404, "NOT_FOUND", "Not Found");
	}

	/** Whether the customer is accessible, or below the accessible manager LOGIN. */
	private boolean reachable(String customer, String login) throws Exception
	{
		HashMap<String, LinkedHashMap<String, String>> customers = customers();
		if (!customers.containsKey(customer) || login != null && !customers.containsKey(login))
			return false;
		if (login == null)
			return customers.get(customer).get("accessible").equals("true");
		for (String id = customer; id != null && !id.isEmpty(); id = customers.get(id).get("manager_id"))
			if (id.equals(login))
				return customers.get(login).get("accessible").equals("true");
		return false;
	}

	private HashMap<String, LinkedHashMap<String, String>> customers() throws Exception
	{
		HashMap<String, LinkedHashMap<String, String>> customers = new HashMap<String, LinkedHashMap<String, String>>();
		for (LinkedHashMap<String, String> customer : rows("customers.csv"))
			customers.put(customer.get("id"), customer);
		return customers;
	}

	/** A search of the field catalog (CUSTOMER null) or of the customer's resource rows. */
	private void search(Call call, String customer) throws Exception
	{
		HashMap body = (HashMap) call.json();
		Matcher query = QUERY.matcher(String.valueOf(body.get("query")));
		if (!query.matches() || (customer == null) != (query.group(2) == null))
		{
			adsError(call, 400, "INVALID_ARGUMENT", "queryError", "UNEXPECTED_END_OF_QUERY", "Error in query: " + body.get("query"));
			return;
		}
		HashMap<String, String> types = new HashMap<String, String>();
		for (LinkedHashMap<String, String> field : rows("fields.csv"))
			types.put(field.get("name"), field.get("data_type"));
		List<String> selected = new ArrayList<String>();
		for (String field : query.group(1).split(","))
			selected.add(field.trim());
		String table = customer == null ? "fields" : query.group(2);
		List<String> segments = new ArrayList<String>();
		StringBuilder select = new StringBuilder(customer == null ? "name" : "\"" + table + ".resource_name\"");
		StringBuilder summary = new StringBuilder("COUNT(*)");
		for (String field : selected)
		{
			boolean metric = field.startsWith("metrics.");
			select.append(", ").append(metric ? "SUM(\"" + field + "\")" : "\"" + field + "\"");
			if (metric)
				summary.append(", SUM(\"" + field + "\")");
			if (field.startsWith("segments."))
				segments.add("\"" + field + "\"");
		}
		List<String> conditions = new ArrayList<String>();
		if (customer != null)
			conditions.add("\"customer.id\" = ?");
		if (query.group(3) != null)
			conditions.add("(" + sql(query.group(3)) + ")");
		String where = conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
		String sql = "SELECT " + select + " FROM \"" + table + "\"" + where
			+ (customer == null ? "" : " GROUP BY \"" + table + ".resource_name\"" + (segments.isEmpty() ? "" : ", " + String.join(", ", segments)))
			+ (query.group(4) == null ? "" : " ORDER BY " + sql(query.group(4))) + (query.group(5) == null ? "" : " LIMIT " + query.group(5));
		try (Connection connection = database(table))
		{
			ArrayList results = new ArrayList();
			try (PreparedStatement statement = connection.prepareStatement(sql))
			{
				if (customer != null)
					statement.setLong(1, Long.parseLong(customer));
				try (ResultSet rows = statement.executeQuery())
				{
					while (rows.next())
					{
						HashMap result = new HashMap();
						if (customer == null)
							result.put("resourceName", "googleAdsFields/" + rows.getString(1));
						for (int i = 0; i < selected.size(); i++)
							put(result, selected.get(i), value(rows.getObject(i + 2), customer == null ? null : types.get(selected.get(i)), selected.get(i)));
						results.add(result);
					}
				}
			}
			HashMap answer = new HashMap();
			HashMap settings = body.get("search_settings") instanceof HashMap ? (HashMap) body.get("search_settings") : new HashMap();
			if (Boolean.TRUE.equals(settings.get("omit_results")))
				results.clear();
			// The page token here is a plain row offset, "0" by default, read from the query
			// string or the body; the service's page tokens are opaque strings and can't be built
			// from a number.
			int start = Integer.parseInt(call.query.getOrDefault("page_token", String.valueOf(body.getOrDefault("page_token", "0"))));
			boolean paged = customer != null;
			int end = paged ? Math.min(start + PAGE_SIZE, results.size()) : results.size();
			answer.put("results", new ArrayList(results.subList(Math.min(start, end), end)));
			if (end < results.size())
				answer.put("nextPageToken", String.valueOf(end));
			else if (Boolean.TRUE.equals(settings.get("return_summary_row")))
				answer.put("summaryRow", summaryRow(connection, "SELECT " + summary + " FROM \"" + table + "\"" + where, customer, selected, types));
			else if (!paged)
				answer.put("totalResultsCount", String.valueOf(results.size()));
			answer.put("fieldMask", String.join(",", camel(selected)));
			call.answerJson(200, answer);
		}
		catch (SQLException e)
		{
			adsError(call, 400, "INVALID_ARGUMENT", "queryError", "UNRECOGNIZED_FIELD", e.getMessage().replaceAll("(?s).*no such (?:column|table): \"?([\\w.]+)\"?.*", "Unrecognized field in the query: '$1'."));
		}
	}

	/** The metrics summed over every row of the search. */
	private static HashMap summaryRow(Connection connection, String sql, String customer, List<String> selected, HashMap<String, String> types) throws SQLException
	{
		HashMap row = new HashMap();
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			statement.setLong(1, Long.parseLong(customer));
			try (ResultSet sums = statement.executeQuery())
			{
				sums.next();
				int column = 2;
				for (String field : selected)
					if (field.startsWith("metrics."))
						put(row, field, value(sums.getObject(column++), types.get(field), field));
			}
		}
		return row;
	}

	/** The query text as SQLite takes it: field names quoted, REGEXP_MATCH as REGEXP. */
	private static String sql(String text)
	{
		StringBuilder sql = new StringBuilder();
		String[] parts = text.split("'", -1);
		for (int i = 0; i < parts.length; i++)
			sql.append(i % 2 == 1 ? "'" + parts[i] + "'" : FIELD.matcher(parts[i]).replaceAll("\"$0\"").replace("REGEXP_MATCH", "REGEXP"));
		return sql.toString();
	}

	/** A database in memory with the table: a resource's rows or the field catalog, and the REGEXP function. */
	private Connection database(String table) throws Exception
	{
		Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
		Function.create(connection, "REGEXP", new Function()
		{
			protected void xFunc() throws SQLException
			{
				// The pattern is compiled as a Java regular expression and must match the whole
				// text, whereas REGEXP_MATCH in the service uses RE2 syntax, so a pattern that
				// only one of the two syntaxes accepts behaves differently here.
				result(value_text(1) != null && Pattern.compile(value_text(0)).matcher(value_text(1)).matches() ? 1 : 0);
			}
		});
		List<LinkedHashMap<String, String>> rows;
		if (table.equals("customer_client"))
			rows = customerClients();
		else if (data.resolve(table + ".csv").toFile().isFile())
			rows = rows(table + ".csv");
		else
			return connection;
		List<String> columns = new ArrayList<String>(rows.get(0).keySet());
		if (!table.equals("fields") && !columns.contains(table + ".resource_name"))
			columns.add(table + ".resource_name");
		try (Statement statement = connection.createStatement())
		{
			statement.execute("CREATE TABLE \"" + table + "\" (\"" + String.join("\", \"", columns) + "\")");
		}
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO \"" + table + "\" VALUES (" + "?, ".repeat(columns.size() - 1) + "?)"))
		{
			for (LinkedHashMap<String, String> row : rows)
			{
				// a row's resource name: customers/CUSTOMER/resourceNames/ID
				row.putIfAbsent(table + ".resource_name", "customers/" + row.get("customer.id") + "/" + camel(Arrays.asList(table)).get(0) + "s/" + row.get(table + ".id"));
				for (int i = 0; i < columns.size(); i++)
				{
					String value = row.get(columns.get(i));
					insert.setObject(i + 1, value.isEmpty() ? null : value.equals("true") ? (Object) 1 : value.equals("false") ? (Object) 0
						: value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value.matches("-?\\d+\\.\\d+") ? (Object) Double.valueOf(value) : value);
				}
				insert.executeUpdate();
			}
		}
		return connection;
	}

	/** The customer_client rows: each customer, then the customers below it, a level deeper each. */
	private List<LinkedHashMap<String, String>> customerClients() throws Exception
	{
		HashMap<String, LinkedHashMap<String, String>> customers = customers();
		List<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
		for (String owner : customers.keySet())
			for (LinkedHashMap<String, String> client : customers.values())
			{
				int level = 0;
				String id = client.get("id");
				while (!id.isEmpty() && !id.equals(owner))
				{
					id = customers.get(id).get("manager_id");
					level++;
				}
				if (id.isEmpty())
					continue;
				LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
				row.put("customer.id", owner);
				row.put("customer_client.resource_name", "customers/" + owner + "/customerClients/" + client.get("id"));
				row.put("customer_client.id", client.get("id"));
				row.put("customer_client.level", String.valueOf(level));
				row.put("customer_client.manager", client.get("manager"));
				row.put("customer_client.descriptive_name", client.get("descriptive_name"));
				rows.add(row);
			}
		return rows;
	}

	/** The value as the API gives a field of the type (null: a column of the field catalog). */
	private static Object value(Object value, String type, String field)
	{
		if (value == null)
			return null;
		if (type == null)
			return LISTS.contains(field) ? new ArrayList<String>(Arrays.asList(value.toString().split(" ")))
				: field.equals("selectable") || field.equals("filterable") || field.equals("sortable") || field.equals("is_repeated") ? (Object) (((Number) value).intValue() == 1) : value;
		switch (type)
		{
			case "BOOLEAN": return ((Number) value).intValue() == 1;
			case "INT32": case "DOUBLE": case "FLOAT": return value;
			default: return value.toString();
		}
	}

	/** Puts the value at the field's path, each part in camel case: metrics.cost_micros at metrics, costMicros. */
	private static void put(HashMap result, String field, Object value)
	{
		if (value == null)
			return;
		List<String> path = camel(Arrays.asList(field.split("\\.")));
		HashMap parent = result;
		for (String part : path.subList(0, path.size() - 1))
			parent = (HashMap) parent.computeIfAbsent(part, k -> new HashMap());
		parent.put(path.get(path.size() - 1), value);
	}

	private static List<String> camel(List<String> names)
	{
		List<String> camel = new ArrayList<String>();
		for (String name : names)
		{
			Matcher underscore = Pattern.compile("_([a-z])").matcher(name);
			camel.add(underscore.replaceAll(m -> m.group(1).toUpperCase()));
		}
		return camel;
	}

	/** An error with the Google Ads failure in its details, as the service gives it. */
	private static void adsError(Call call, int code, String status, String kind, String reason, String message) throws Exception
	{
		HashMap errorCode = new HashMap();
		errorCode.put(kind, reason);
		HashMap failure = new HashMap();
		failure.put("errorCode", errorCode);
		failure.put("message", message);
		HashMap detail = new HashMap();
		// The detail's @type always names v20, whatever version the request path asked for, while
		// the service names the failure type of the version that was called.
		detail.put("@type", "type.googleapis.com/google.ads.googleads.v20.errors.GoogleAdsFailure");
		detail.put("errors", new ArrayList(Arrays.asList(failure)));
		HashMap error = new HashMap();
		error.put("code", code);
		error.put("message", code == 400 ? "Request contains an invalid argument." : message);
		error.put("status", status);
		error.put("details", new ArrayList(Arrays.asList(detail)));
		HashMap answer = new HashMap();
		answer.put("error", error);
		call.answerJson(code, answer);
	}
}
