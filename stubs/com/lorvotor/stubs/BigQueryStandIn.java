/*
 * Answers BigQuery-style JSON from local files. handle checks the token, then sends each path to a
 * list of folders or CSV files, a model's columns, or a query. A query loads every table into a
 * fresh in-memory SQLite database and rewrites a few functions as text. Its result is kept in jobs
 * until its last page is read. Unlike BigQuery, the SQL runs on SQLite, so GoogleSQL beyond those
 * rewrites may fail or give other results.
 */
package com.lorvotor.stubs;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A stand-in for the BigQuery REST API v2 (bigquery.googleapis.com/bigquery/v2), written from the
 * requests this project sends. Projects and datasets are the folders of stubs/data/bigquery/,
 * tables the files PROJECT/DATASET/TABLE.csv (a header of NAME:TYPE, in the service's type names),
 * models the files PROJECT/DATASET/MODEL.model.csv (a row role,name,type a column); lists come
 * PAGE items a page. A query (jobs.query) runs on SQLite over every table, named
 * `PROJECT.DATASET.TABLE` (and TABLE in the default dataset), once its BigQuery date functions are
 * put in SQLite's words; its rows come PAGE a page, the next ones by page token
 * (jobs.getQueryResults). Calls need a Bearer token.
 */
public class BigQueryStandIn extends StandIn
{
	/**
	 * Lists and query results always come two items a page here, whatever maxResults asks, and
	 * page tokens are plain offsets; BigQuery honours maxResults and gives opaque page tokens.
	 */
	private static final int PAGE = 2;
	private static final List<String> TYPES = Arrays.asList("STRING", "INTEGER", "FLOAT", "NUMERIC", "BOOLEAN", "DATE", "DATETIME", "TIME", "TIMESTAMP");

	/** The results of the queries whose last page has not been read, by job id. */
	private final ConcurrentHashMap<String, Result> jobs = new ConcurrentHashMap<String, Result>();

	public BigQueryStandIn()
	{
		super("bigquery");
	}

	private static final class Result
	{
		final String projectId;
		final ArrayList<Object> fields = new ArrayList<Object>();
		final ArrayList<Object> rows = new ArrayList<Object>();

		Result(String projectId)
		{
			this.projectId = projectId;
		}
	}

	@Override
	public void handle(Call call) throws Exception
	{
		// Any Bearer token is accepted here; BigQuery also rejects tokens that are not valid or
		// that lack access.
		if (call.header("Authorization") == null || !call.header("Authorization").startsWith("Bearer "))
		{
			error(call, 401, "Request is missing required authentication credential.", "unauthorized", "UNAUTHENTICATED");
			return;
		}
		// /bigquery/v2/projects/PROJECT/datasets/DATASET/tables, .../models/MODEL, /bigquery/v2/projects/PROJECT/queries/JOB
		String[] parts = call.path.replaceFirst("^/bigquery/v2/projects/?", "").split("/");
		int offset = call.query.containsKey("pageToken") ? Integer.parseInt(call.query.get("pageToken")) : 0;
		if (parts.length == 1 && parts[0].isEmpty())
			list(call, "projects", folders(data), offset);
		else if (parts.length == 2 && parts[1].equals("queries") && call.method.equals("POST"))
			query(call, parts[0]);
		else if (parts.length == 3 && parts[1].equals("queries"))
			page(call, parts[2], offset);
		else if (!Files.isDirectory(data.resolve(parts[0])) || parts.length > 2 && !Files.isDirectory(data.resolve(parts[0]).resolve(parts[2])))
			error(call, 404, "Not found: " + (parts.length > 2 ? "Dataset " + parts[0] + ":" + parts[2] : "Project " + parts[0]), "notFound", "NOT_FOUND");
		else if (parts.length == 2 && parts[1].equals("datasets"))
			list(call, "datasets", folders(data.resolve(parts[0])), offset);
		else if (parts.length == 4 && parts[3].equals("tables"))
			list(call, "tables", files(data.resolve(parts[0]).resolve(parts[2]), ".csv"), offset);
		else if (parts.length == 4 && parts[3].equals("models"))
			list(call, "models", files(data.resolve(parts[0]).resolve(parts[2]), ".model.csv"), offset);
		else if (parts.length == 5 && parts[3].equals("models"))
			model(call, data.resolve(parts[0]).resolve(parts[2]).resolve(parts[4] + ".model.csv"));
		else
			call.answer(404, "Not found");
	}

	private static List<Path> folders(Path dir) throws Exception
	{
		try (Stream<Path> paths = Files.list(dir))
		{
			return paths.filter(Files::isDirectory).sorted().collect(Collectors.toList());
		}
	}

	/** The files of the folder with the extension; a table's (.csv) are not a model's (.model.csv). */
	private static List<Path> files(Path dir, String extension) throws Exception
	{
		try (Stream<Path> paths = Files.list(dir))
		{
			return paths.filter(p -> p.toString().endsWith(extension) && (extension.equals(".model.csv") || !p.toString().endsWith(".model.csv")))
				.sorted().collect(Collectors.toList());
		}
	}

	private static String name(Path file)
	{
		return file.getFileName().toString().replaceFirst("(\\.model)?\\.csv$", "");
	}

	/** One page of the list: each path as the entry the service gives for a project, dataset, table or model. */
	private void list(Call call, String key, List<Path> paths, int offset) throws Exception
	{
		ArrayList<Object> entries = new ArrayList<Object>();
		for (Path path : paths.subList(Math.min(offset, paths.size()), Math.min(offset + PAGE, paths.size())))
		{
			Path relative = data.relativize(path);
			LinkedHashMap<String, Object> reference = new LinkedHashMap<String, Object>();
			reference.put("projectId", relative.getName(0).toString());
			if (relative.getNameCount() > 1)
				reference.put("datasetId", relative.getName(1).toString());
			LinkedHashMap<String, Object> entry = new LinkedHashMap<String, Object>();
			if (key.equals("projects"))
			{
				entry.put("id", reference.get("projectId"));
				entry.put("projectReference", reference);
			}
			else if (key.equals("datasets"))
			{
				entry.put("id", reference.get("projectId") + ":" + reference.get("datasetId"));
				entry.put("datasetReference", reference);
			}
			else
			{
				reference.put(key.equals("tables") ? "tableId" : "modelId", name(path));
				entry.put("id", reference.get("projectId") + ":" + reference.get("datasetId") + "." + name(path));
				entry.put(key.equals("tables") ? "tableReference" : "modelReference", reference);
				// Every table is listed as TABLE and every model as LINEAR_REG here, whereas
				// BigQuery gives each one's actual type, such as VIEW or another model type.
				entry.put(key.equals("tables") ? "type" : "modelType", key.equals("tables") ? "TABLE" : "LINEAR_REG");
			}
			entries.add(entry);
		}
		LinkedHashMap<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put(key, entries);
		if (offset + PAGE < paths.size())
			answer.put("nextPageToken", String.valueOf(offset + PAGE));
		answer.put("totalItems", paths.size());
		call.answerJson(200, answer);
	}

	/** A model: its feature and label columns, from its file's rows role,name,type. */
	private void model(Call call, Path file) throws Exception
	{
		if (!Files.exists(file))
		{
			error(call, 404, "Not found: Model " + name(file), "notFound", "NOT_FOUND");
			return;
		}
		LinkedHashMap<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("featureColumns", new ArrayList<Object>());
		answer.put("labelColumns", new ArrayList<Object>());
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size()))
		{
			String[] cells = line.split(",");
			LinkedHashMap<String, Object> column = new LinkedHashMap<String, Object>();
			column.put("name", cells[1]);
			column.put("type", new LinkedHashMap<String, Object>(Map.of("typeKind", cells[2])));
			((ArrayList<Object>) answer.get(cells[0].equals("label") ? "labelColumns" : "featureColumns")).add(column);
		}
		call.answerJson(200, answer);
	}

	/** jobs.query: runs the query and answers with its first page. */
	private void query(Call call, String projectId) throws Exception
	{
		HashMap body = (HashMap) call.json();
		HashMap dataset = (HashMap) body.get("defaultDataset");
		Result result = new Result(projectId);
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:"))
		{
			load(connection, dataset != null ? (String) dataset.get("projectId") : null, dataset != null ? (String) dataset.get("datasetId") : null);
			try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sqlite((String) body.get("query"))))
			{
				read(rows, result);
			}
		}
		catch (SQLException e)
		{
			String message = e.getMessage().replaceFirst("^\\[SQLITE_ERROR\\] SQL error or missing database \\((.*)\\)$", "$1");
			if (message.startsWith("no such table: "))
				error(call, 404, "Not found: Table " + message.substring(15).replaceFirst("\\.", ":") + " was not found in location US", "notFound", "NOT_FOUND");
			else
				error(call, 400, message, "invalidQuery", "INVALID_ARGUMENT");
			return;
		}
		String jobId = "job_" + UUID.randomUUID().toString().replace("-", "");
		jobs.put(jobId, result);
		page(call, jobId, 0);
	}

	/** A page of a query's rows; the last page forgets the job. */
	private void page(Call call, String jobId, int offset) throws Exception
	{
		Result result = jobs.get(jobId);
		if (result == null)
		{
			error(call, 404, "Not found: Job " + jobId, "notFound", "NOT_FOUND");
			return;
		}
		LinkedHashMap<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("kind", offset == 0 ? "bigquery#queryResponse" : "bigquery#getQueryResultsResponse");
		answer.put("schema", new LinkedHashMap<String, Object>(Map.of("fields", result.fields)));
		LinkedHashMap<String, Object> reference = new LinkedHashMap<String, Object>();
		reference.put("projectId", result.projectId);
		reference.put("jobId", jobId);
		// The location is always US here; BigQuery reports the location where the job actually
		// ran.
		reference.put("location", "US");
		answer.put("jobReference", reference);
		answer.put("totalRows", String.valueOf(result.rows.size()));
		// The job is dropped after its last page is served, so reading it again answers 404;
		// BigQuery keeps finished jobs' results readable.
		if (offset + PAGE < result.rows.size())
			answer.put("pageToken", String.valueOf(offset + PAGE));
		else
			jobs.remove(jobId);
		answer.put("rows", new ArrayList<Object>(result.rows.subList(Math.min(offset, result.rows.size()), Math.min(offset + PAGE, result.rows.size()))));
		// jobComplete is always true because the query has already run; BigQuery can answer false
		// when a query outlasts timeoutMs.
		answer.put("jobComplete", true);
		call.answerJson(200, answer);
	}

	/** Every table of the data folder as `PROJECT.DATASET.TABLE`, and those of the default dataset as TABLE too. */
	private void load(Connection connection, String projectId, String datasetId) throws Exception
	{
		for (Path project : folders(data))
			for (Path dataset : folders(project))
				for (Path file : files(dataset, ".csv"))
				{
					String table = project.getFileName() + "." + dataset.getFileName() + "." + name(file);
					List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
					String[] header = lines.get(0).split(",");
					String[] types = new String[header.length];
					StringBuilder columns = new StringBuilder();
					for (int i = 0; i < header.length; i++)
					{
						types[i] = header[i].split(":")[1];
						columns.append(i > 0 ? ", " : "").append('"').append(header[i].split(":")[0]).append("\" ").append(types[i]);
					}
					try (Statement statement = connection.createStatement())
					{
						statement.execute("CREATE TABLE `" + table + "` (" + columns + ")");
						if (project.getFileName().toString().equals(projectId) && dataset.getFileName().toString().equals(datasetId))
							statement.execute("CREATE VIEW `" + name(file) + "` AS SELECT * FROM `" + table + "`");
					}
					try (PreparedStatement insert = connection.prepareStatement("INSERT INTO `" + table + "` VALUES (" + "?, ".repeat(header.length - 1) + "?)"))
					{
						for (String line : lines.subList(1, lines.size()))
						{
							String[] cells = line.split(",", -1);
							for (int i = 0; i < header.length; i++)
								insert.setObject(i + 1, cells[i].isEmpty() ? null
									: types[i].equals("INTEGER") ? (Object) Long.valueOf(cells[i])
									: types[i].equals("FLOAT") || types[i].equals("NUMERIC") ? (Object) Double.valueOf(cells[i]) : cells[i]);
							insert.executeUpdate();
						}
					}
				}
		truncation(connection, "DATETIME_TRUNC");
	}

	/** The query in SQLite's words: SAFE_CAST(x AS DATETIME) as text, the date part of DATETIME_TRUNC as a string. */
	private static String sqlite(String query)
	{
		return query.replace("SAFE_CAST(", "CAST(").replace(" AS DATETIME)", " AS TEXT)")
			.replaceAll(", (YEAR|QUARTER|MONTH|WEEK\\(MONDAY\\)|DAY|HOUR|MINUTE|MICROSECOND)\\)", ", '$1')");
	}

	/** The schema and rows of the result: a column's type as its table declares it, else as its values show. */
	private static void read(ResultSet rows, Result result) throws SQLException
	{
		int count = rows.getMetaData().getColumnCount();
		String[] types = new String[count];
		for (int i = 0; i < count; i++)
			types[i] = TYPES.contains(rows.getMetaData().getColumnTypeName(i + 1)) ? rows.getMetaData().getColumnTypeName(i + 1) : null;
		ArrayList<Object[]> values = new ArrayList<Object[]>();
		while (rows.next())
		{
			Object[] row = new Object[count];
			for (int i = 0; i < count; i++)
			{
				row[i] = rows.getObject(i + 1);
				if (types[i] == null && row[i] != null)
					types[i] = row[i] instanceof Integer || row[i] instanceof Long ? "INTEGER" : row[i] instanceof Number ? "FLOAT"
						: row[i].toString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d") ? "DATETIME"
						: row[i].toString().matches("\\d{4}-\\d\\d-\\d\\d") ? "DATE" : "STRING";
			}
			values.add(row);
		}
		for (int i = 0; i < count; i++)
		{
			LinkedHashMap<String, Object> field = new LinkedHashMap<String, Object>();
			field.put("name", rows.getMetaData().getColumnLabel(i + 1));
			field.put("type", types[i] != null ? types[i] : "STRING");
			field.put("mode", "NULLABLE");
			result.fields.add(field);
		}
		for (Object[] row : values)
		{
			ArrayList<Object> cells = new ArrayList<Object>();
			for (Object value : row)
			{
				LinkedHashMap<String, Object> cell = new LinkedHashMap<String, Object>();
				cell.put("v", value == null ? null : value instanceof Double ? BigDecimal.valueOf((Double) value).toPlainString() : value.toString());
				cells.add(cell);
			}
			result.rows.add(new LinkedHashMap<String, Object>(Map.of("f", cells)));
		}
	}

	/** The service's error answer. */
	private static void error(Call call, int code, String message, String reason, String status) throws Exception
	{
		LinkedHashMap<String, Object> detail = new LinkedHashMap<String, Object>();
		detail.put("message", message);
		detail.put("domain", "global");
		detail.put("reason", reason);
		LinkedHashMap<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("code", code);
		error.put("message", message);
		error.put("errors", new ArrayList<Object>(List.of(detail)));
		error.put("status", status);
		call.answerJson(code, new LinkedHashMap<String, Object>(Map.of("error", error)));
	}
}
