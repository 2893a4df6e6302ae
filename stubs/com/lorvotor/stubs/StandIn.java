package com.lorvotor.stubs;

import com.lorvotor.controls.NativeJSONUtility;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.sqlite.Function;

/**
 * What the stand-ins share: each answers the calls to its service's hosts from the files under
 * stubs/data/SERVICE/.
 */
public abstract class StandIn
{
	/** The folder of the service's data files. */
	protected final Path data;

	protected StandIn(String service)
	{
		data = Paths.get("stubs", "data", service);
	}

	public abstract void handle(Call call) throws Exception;

	/** A JSON object of the keys and values given in turn. */
	protected static LinkedHashMap<String, Object> map(Object... keysAndValues)
	{
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/**
	 * The rows of a CSV file of the service's data, as column name to value: the first line names
	 * the columns, and no value holds a comma.
	 */
	protected ArrayList<LinkedHashMap<String, String>> rows(String file) throws IOException
	{
		List<String> lines = Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8);
		String[] columns = lines.get(0).split(",");
		ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
		for (String line : lines.subList(1, lines.size()))
		{
			String[] values = line.split(",", -1);
			LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < columns.length; i++)
				row.put(columns[i], values[i]);
			rows.add(row);
		}
		return rows;
	}

	/** Gives the SQLite connection the function NAME(value, part): the value cut as truncate does. */
	protected static void truncation(Connection connection, String name) throws SQLException
	{
		Function.create(connection, name, new Function()
		{
			protected void xFunc() throws SQLException
			{
				String value = value_text(0);
				result(value == null ? null : truncate(value, value_text(1)));
			}
		});
	}

	/**
	 * A date or date and time cut to the start of its part (year, quarter, month, week from Monday,
	 * day, hour or minute, in any case), as a date and time.
	 */
	private static String truncate(String value, String part)
	{
		LocalDateTime time = LocalDateTime.parse(value.length() == 10 ? value + "T00:00:00" : value.replace(' ', 'T'));
		switch (part.toUpperCase())
		{
			case "YEAR": time = time.withDayOfYear(1).truncatedTo(ChronoUnit.DAYS); break;
			case "QUARTER": time = time.withMonth((time.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS); break;
			case "MONTH": time = time.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS); break;
			case "WEEK": case "WEEK(MONDAY)": time = time.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).truncatedTo(ChronoUnit.DAYS); break;
			case "DAY": time = time.truncatedTo(ChronoUnit.DAYS); break;
			case "HOUR": time = time.truncatedTo(ChronoUnit.HOURS); break;
			case "MINUTE": time = time.truncatedTo(ChronoUnit.MINUTES); break;
			default: break;
		}
		return time.toString().length() == 16 ? time + ":00" : time.toString();
	}

	/** A call as the stand-in sees it: method, path below the host, query, headers and body. */
	public static final class Call
	{
		public final HttpExchange exchange;
		public final String method;
		public final String path;
		public final HashMap<String, String> query = new HashMap<String, String>();
		private String body;

		Call(HttpExchange exchange, String path)
		{
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			this.path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
			query.putAll(form(exchange.getRequestURI().getRawQuery()));
		}

		/** The fields of a URL-encoded query or form. */
		public static HashMap<String, String> form(String text)
		{
			HashMap<String, String> fields = new HashMap<String, String>();
			if (text != null && !text.isEmpty())
				for (String pair : text.split("&"))
				{
					int eq = pair.indexOf('=');
					fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			return fields;
		}

		public String header(String name)
		{
			return exchange.getRequestHeaders().getFirst(name);
		}

		public String body() throws IOException
		{
			if (body == null)
				body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			return body;
		}

		/** The body parsed as JSON. */
		public Object json() throws IOException
		{
			return NativeJSONUtility.parse(body());
		}

		public void answer(int status, String text) throws IOException
		{
			answer(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		/** Answers with the value serialized as JSON. */
		public void answerJson(int status, Object value) throws IOException
		{
			answer(status, "application/json; charset=utf-8", NativeJSONUtility.serialize(value).getBytes(StandardCharsets.UTF_8));
		}

		public void answer(int status, String contentType, byte[] body) throws IOException
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0)
				exchange.getResponseBody().write(body);
			exchange.close();
		}
	}
}
