package com.lorvotor.stubs;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the QuickBooks Online accounting API (quickbooks.api.intuit.com), written from
 * the requests this project sends: the query "SELECT * FROM Entity [WHERE ...]" paged by
 * STARTPOSITION and MAXRESULTS, its WHERE run on SQLite over the entity's rows, and the reports
 * from start_date to end_date, each summed from its file under reports/ (a line in a section where
 * the file says so), of the company (realm) whose folder is under stubs/data/quickbooks/.
 */
public class QuickBooksStandIn extends StandIn
{
	private static final Pattern QUERY = Pattern.compile("(?is)SELECT\\s+\\*\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+STARTPOSITION\\s+(\\d+))?(?:\\s+MAXRESULTS\\s+(\\d+))?");

	public QuickBooksStandIn()
	{
		super("quickbooks");
	}

	@Override
	public void handle(Call call) throws Exception
	{
		String[] parts = call.path.split("/");
		Matcher query = QUERY.matcher(call.query.getOrDefault("query", "").trim());
		String report = parts.length == 6 && parts[4].equals("reports") ? parts[3] + "/reports/" + parts[5] + ".csv" : "";
		if (call.header("Authorization") == null)
			call.answerJson(401, fault("AuthenticationFailed", "3200", 401, "AUTHENTICATION"));
		else if (parts.length < 5 || !Files.isDirectory(data.resolve(parts[3])))
			call.answerJson(403, fault("ApplicationAuthorizationFailed", "3100", 403, "SERVICE"));
		else if (parts[4].equals("query") && query.matches() && Files.isRegularFile(data.resolve(parts[3] + "/" + query.group(1) + ".csv")))
			query(call, parts[3] + "/", query.group(1), query.group(2), query.group(3) == null ? 1 : Integer.parseInt(query.group(3)),
					query.group(4) == null ? 100 : Integer.parseInt(query.group(4)));
		else if (Files.isRegularFile(data.resolve(report)))
			report(call, report, parts[5]);
		else
			call.answerJson(400, fault("QueryParserError", "4000", 400, "ValidationFault"));
	}

	private static LinkedHashMap<String, Object> fault(String message, String code, int status, String type)
	{
		ArrayList<Object> errors = new ArrayList<Object>();
		errors.add(map("Message", "message=" + message + "; errorCode=00" + code + "; statusCode=" + status, "code", code));
		return map("Fault", map("Error", errors, "type", type));
	}

	/** The entity's records that meet the WHERE (none: all) from the 1-based start position, at most max of them. */
	private void query(Call call, String company, String entity, String where, int start, int max) throws Exception
	{
		ArrayList<LinkedHashMap<String, String>> rows = rows(company + entity + ".csv");
		if (where != null)
			try
			{
				rows = where(entity, rows, where);
			}
			catch (SQLException e)
			{
				call.answerJson(400, fault("QueryParserError", "4000", 400, "ValidationFault"));
				return;
			}
		ArrayList<Object> records = new ArrayList<Object>();
		for (LinkedHashMap<String, String> row : rows.subList(Math.min(start - 1, rows.size()), Math.min(start - 1 + max, rows.size())))
		{
			LinkedHashMap<String, Object> record = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, String> e : row.entrySet())
				if (e.getKey().endsWith("Ref"))
					record.put(e.getKey(), map("value", e.getValue()));
				else if (e.getValue().matches("true|false"))
					record.put(e.getKey(), Boolean.valueOf(e.getValue()));
				else if (e.getValue().matches("-?\\d+(\\.\\d+)?") && !e.getKey().matches("Id|DocNumber"))
					record.put(e.getKey(), Double.valueOf(e.getValue()));
				else if (!e.getValue().isEmpty())
					record.put(e.getKey(), e.getValue());
			records.add(record);
		}
		LinkedHashMap<String, Object> response = map(entity, records, "startPosition", start, "maxResults", records.size());
		call.answerJson(200, map("QueryResponse", records.isEmpty() ? map() : response, "time", Instant.now().toString()));
	}

	/**
	 * The rows that meet the WHERE, run on SQLite over a table of them: NUMERIC columns, so that
	 * numbers compare as numbers, text without case as the service compares; a quote is escaped \'.
	 */
	private static ArrayList<LinkedHashMap<String, String>> where(String entity, ArrayList<LinkedHashMap<String, String>> rows, String where) throws SQLException
	{
		ArrayList<String> columns = new ArrayList<String>(rows.get(0).keySet());
		ArrayList<LinkedHashMap<String, String>> found = new ArrayList<LinkedHashMap<String, String>>();
		try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:"))
		{
			db.createStatement().execute("CREATE TABLE \"" + entity + "\" (\"" + String.join("\" NUMERIC COLLATE NOCASE, \"", columns) + "\" NUMERIC COLLATE NOCASE)");
			try (PreparedStatement insert = db.prepareStatement("INSERT INTO \"" + entity + "\" VALUES (" + "?, ".repeat(columns.size() - 1) + "?)"))
			{
				for (LinkedHashMap<String, String> row : rows)
				{
					for (int i = 0; i < columns.size(); i++)
						insert.setString(i + 1, row.get(columns.get(i)).isEmpty() ? null : row.get(columns.get(i)));
					insert.executeUpdate();
				}
			}
			try (ResultSet ids = db.createStatement().executeQuery("SELECT rowid FROM \"" + entity + "\" WHERE " + where.replace("\\'", "''") + " ORDER BY rowid"))
			{
				while (ids.next())
					found.add(rows.get(ids.getInt(1) - 1));
			}
		}
		return found;
	}

	/**
	 * The report's lines from its file: the first column dates the amount of the last, the columns
	 * between name the line; the amounts dated from start_date to end_date are summed per line.
	 * A column Section, where given, puts the line in that section (empty: at the top).
	 */
	private void report(Call call, String file, String name) throws Exception
	{
		String start = call.query.getOrDefault("start_date", "0000-01-01");
		String end = call.query.getOrDefault("end_date", "9999-12-31");
		LinkedHashMap<List<String>, Double> totals = new LinkedHashMap<List<String>, Double>();
		int section = -1;
		for (LinkedHashMap<String, String> row : rows(file))
		{
			ArrayList<String> values = new ArrayList<String>(row.values());
			section = new ArrayList<String>(row.keySet()).indexOf("Section") - 1;
			if (values.get(0).compareTo(start) >= 0 && values.get(0).compareTo(end) <= 0)
				totals.merge(values.subList(1, values.size() - 1), Double.valueOf(values.get(values.size() - 1)), Double::sum);
		}
		ArrayList<Object> lines = new ArrayList<Object>();
		LinkedHashMap<String, ArrayList<Object>> sections = new LinkedHashMap<String, ArrayList<Object>>();
		for (Map.Entry<List<String>, Double> total : totals.entrySet())
		{
			ArrayList<Object> columns = new ArrayList<Object>();
			for (int i = 0; i < total.getKey().size(); i++)
				if (i != section)
					columns.add(map("value", total.getKey().get(i)));
			columns.add(map("value", String.format(Locale.ROOT, "%.2f", total.getValue())));
			String in = section < 0 ? "" : total.getKey().get(section);
			if (!in.isEmpty() && !sections.containsKey(in))
			{
				sections.put(in, new ArrayList<Object>());
				lines.add(map("Header", map("ColData", new ArrayList<Object>(List.of(map("value", in)))), "Rows", map("Row", sections.get(in)), "type", "Section"));
			}
			(in.isEmpty() ? lines : sections.get(in)).add(map("ColData", columns, "type", "Data"));
		}
		call.answerJson(200, map("Header", map("ReportName", name, "StartPeriod", start, "EndPeriod", end, "Currency", "USD"),
				"Rows", map("Row", lines)));
	}
}
