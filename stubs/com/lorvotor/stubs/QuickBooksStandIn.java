package com.lorvotor.stubs;

import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the QuickBooks Online accounting API (quickbooks.api.intuit.com), written from
 * the requests this project sends: the query "SELECT * FROM Entity" paged by STARTPOSITION and
 * MAXRESULTS, and the profit and loss report from start_date to end_date, of the company (realm)
 * whose folder is under stubs/data/quickbooks/.
 */
public class QuickBooksStandIn extends StandIn
{
	private static final Pattern QUERY = Pattern.compile("(?i)SELECT \\* FROM (\\w+)(?: STARTPOSITION (\\d+))?(?: MAXRESULTS (\\d+))?");

	public QuickBooksStandIn()
	{
		super("quickbooks");
	}

	@Override
	public void handle(Call call) throws Exception
	{
		String[] parts = call.path.split("/");
		Matcher query = QUERY.matcher(call.query.getOrDefault("query", "").replaceAll("\\s+", " ").trim());
		if (call.header("Authorization") == null)
			call.answerJson(401, fault("AuthenticationFailed", "3200", 401, "AUTHENTICATION"));
		else if (parts.length < 5 || !Files.isDirectory(data.resolve(parts[3])))
			call.answerJson(403, fault("ApplicationAuthorizationFailed", "3100", 403, "SERVICE"));
		else if (parts[4].equals("query") && query.matches())
			query(call, parts[3] + "/", query.group(1), query.group(2) == null ? 1 : Integer.parseInt(query.group(2)),
					query.group(3) == null ? 100 : Integer.parseInt(query.group(3)));
		else if (call.path.endsWith("/reports/ProfitAndLoss"))
			profitAndLoss(call, parts[3] + "/");
		else
			call.answerJson(400, fault("QueryParserError", "4000", 400, "ValidationFault"));
	}

	private static LinkedHashMap<String, Object> fault(String message, String code, int status, String type)
	{
		ArrayList<Object> errors = new ArrayList<Object>();
		errors.add(map("Message", "message=" + message + "; errorCode=00" + code + "; statusCode=" + status, "code", code));
		return map("Fault", map("Error", errors, "type", type));
	}

	/** The entity's records from the 1-based start position, at most max of them. */
	private void query(Call call, String company, String entity, int start, int max) throws Exception
	{
		ArrayList<LinkedHashMap<String, String>> rows = rows(company + entity + ".csv");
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
	 * A row per income account (its invoices) and per expense account (its bills) dated in the
	 * period, then the net income.
	 */
	private void profitAndLoss(Call call, String company) throws Exception
	{
		String start = call.query.getOrDefault("start_date", "0000-01-01");
		String end = call.query.getOrDefault("end_date", "9999-12-31");
		LinkedHashMap<String, Double> totals = new LinkedHashMap<String, Double>();
		for (String entity : new String[] { "Invoice", "Bill" })
			for (LinkedHashMap<String, String> row : rows(company + entity + ".csv"))
				if (row.get("TxnDate").compareTo(start) >= 0 && row.get("TxnDate").compareTo(end) <= 0)
					totals.merge(row.get("AccountRef"), Double.valueOf(row.get("TotalAmt")), Double::sum);
		ArrayList<Object> lines = new ArrayList<Object>();
		double net = 0;
		for (String type : new String[] { "Income", "Expense" })
			for (LinkedHashMap<String, String> account : rows(company + "Account.csv"))
				if (account.get("AccountType").equals(type) && totals.containsKey(account.get("Id")))
				{
					double amount = totals.get(account.get("Id"));
					net += type.equals("Income") ? amount : -amount;
					lines.add(line(account.get("Name"), amount));
				}
		lines.add(line("Net Income", net));
		call.answerJson(200, map("Header", map("ReportName", "ProfitAndLoss", "StartPeriod", start, "EndPeriod", end, "Currency", "USD"),
				"Rows", map("Row", lines)));
	}

	private static LinkedHashMap<String, Object> line(String account, double amount)
	{
		ArrayList<Object> columns = new ArrayList<Object>();
		columns.add(map("value", account));
		columns.add(map("value", String.format(Locale.ROOT, "%.2f", amount)));
		return map("ColData", columns, "type", "Data");
	}
}
