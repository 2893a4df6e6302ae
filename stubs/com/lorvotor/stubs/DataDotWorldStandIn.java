/*
 * Answers from local files with little checking: any Authorization header passes whatever its
 * value, where data.world rejects a token it does not know, and only POST reaches a query, where
 * data.world also takes a query sent by GET.
 */
package com.lorvotor.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A stand-in for the data.world API (api.data.world/v0), written from the requests this project
 * sends: the user's own datasets paged by limit and next, and SQL queries on a dataset, run on
 * SQLite over its tables (a CSV file each, and the Tables catalog) with DATE_TRUNC(value, 'year'
 * ... 'minute'), answered as CSV or JSON; from stubs/data/datadotworld/ (datasets.csv, and
 * OWNER/DATASET/TABLE.csv).
 */
public class DataDotWorldStandIn extends StandIn
{
	public DataDotWorldStandIn()
	{
		super("datadotworld");
	}

	@Override
	public void handle(Call call) throws Exception
	{
		String[] parts = call.path.split("/");
		if (call.header("Authorization") == null)
			call.answerJson(401, map("code", 401, "message", "Unauthorized"));
		else if (call.path.equals("/v0/user/datasets/own"))
			datasets(call);
		else if (call.method.equals("POST") && parts.length == 5 && parts[2].equals("sql") && Files.isDirectory(data.resolve(parts[3]).resolve(parts[4])))
			sql(call, data.resolve(parts[3]).resolve(parts[4]));
		else
			call.answerJson(404, map("code", 404, "message", "Not found: " + call.path));
	}

	/** A page of the datasets from the position the next token names. */
	private void datasets(Call call) throws Exception
	{
		ArrayList<LinkedHashMap<String, String>> rows = rows("datasets.csv");
		int start = Integer.parseInt(call.query.getOrDefault("next", "0"));
		int end = Math.min(rows.size(), start + Integer.parseInt(call.query.getOrDefault("limit", "10")));
		LinkedHashMap<String, Object> page = map("count", rows.size(), "records", new ArrayList<Object>(rows.subList(start, end)));
		if (end < rows.size())
			page.put("nextPageToken", String.valueOf(end));
		call.answerJson(200, page);
	}

	private void sql(Call call, Path dataset) throws Exception
	{
		String query = (String) ((HashMap) call.json()).get("query");
		try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:"))
		{
			load(db, dataset);
			truncation(db, "DATE_TRUNC");
			try (ResultSet result = db.createStatement().executeQuery(query))
			{
				int count = result.getMetaData().getColumnCount();
				ArrayList<String> columns = new ArrayList<String>();
				for (int i = 1; i <= count; i++)
					columns.add(result.getMetaData().getColumnLabel(i));
				StringBuilder csv = new StringBuilder(String.join(",", columns)).append('\n');
				ArrayList<Object> records = new ArrayList<Object>();
				while (result.next())
				{
					LinkedHashMap<String, Object> record = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= count; i++)
					{
						record.put(columns.get(i - 1), result.getObject(i));
						String value = result.getObject(i) == null ? "" : String.valueOf(result.getObject(i));
						csv.append(i > 1 ? "," : "").append(value.matches(".*[,\"\\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
					}
					csv.append('\n');
					records.add(record);
				}
				if ("text/csv".equals(call.header("Accept")))
					call.answer(200, "text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
				else
					call.answerJson(200, map("results", records));
			}
		}
		catch (SQLException e)
		{
			call.answerJson(400, map("code", 400, "message", e.getMessage()));
		}
	}

	/** A table per CSV file of the dataset (columns of numbers typed REAL), and the Tables catalog. */
	private void load(Connection db, Path dataset) throws Exception
	{
		db.createStatement().execute("CREATE TABLE Tables (tableId TEXT, tableName TEXT)");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dataset, "*.csv"))
		{
			for (Path file : files)
			{
				String table = file.getFileName().toString().replace(".csv", "");
				ArrayList<LinkedHashMap<String, String>> rows = rows(data.relativize(file).toString());
				ArrayList<String> columns = new ArrayList<String>(rows.get(0).keySet());
				ArrayList<String> definitions = new ArrayList<String>();
				for (String column : columns)
				{
					boolean numbers = true;
					for (LinkedHashMap<String, String> row : rows)
						numbers &= row.get(column).matches("-?\\d+(\\.\\d+)?");
					definitions.add("\"" + column + "\" " + (numbers ? "REAL" : "TEXT"));
				}
				db.createStatement().execute("CREATE TABLE \"" + table + "\" (" + String.join(", ", definitions) + ")");
				String insert = "INSERT INTO \"" + table + "\" VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
				for (LinkedHashMap<String, String> row : rows)
					try (PreparedStatement statement = db.prepareStatement(insert))
					{
						for (int i = 0; i < columns.size(); i++)
							statement.setString(i + 1, row.get(columns.get(i)));
						statement.executeUpdate();
					}
				try (PreparedStatement statement = db.prepareStatement("INSERT INTO Tables VALUES (?, ?)"))
				{
					statement.setString(1, table);
					statement.setString(2, table);
					statement.executeUpdate();
				}
			}
		}
	}
}
