package com.lorvotor.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What the stand-ins of Google's APIs share: every call must carry a Bearer token, a body must be
 * JSON, errors have Google's shape ({"error": {"code", "message", "status"}}), and the data are CSV
 * files (a header line, then values without commas or quotes).
 */
public abstract class GoogleApiStandIn extends StandIn
{
	protected GoogleApiStandIn(String service)
	{
		super(service);
	}

	public void handle(Call call) throws Exception
	{
		String authorization = call.header("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer "))
			error(call, 401, "UNAUTHENTICATED", "Request is missing required authentication credential.");
		else if (call.method.equals("POST") && !String.valueOf(call.header("Content-Type")).startsWith("application/json"))
			error(call, 400, "INVALID_ARGUMENT", "Invalid JSON payload received.");
		else
			serve(call);
	}

	protected abstract void serve(Call call) throws Exception;

	protected static void error(Call call, int code, String status, String message) throws IOException
	{
		HashMap error = new HashMap();
		error.put("code", code);
		error.put("message", message);
		error.put("status", status);
		HashMap answer = new HashMap();
		answer.put("error", error);
		call.answerJson(code, answer);
	}

	/** The rows of the CSV file, each a map of column name to value, in file order. */
	protected List<LinkedHashMap<String, String>> rows(String file) throws IOException
	{
		List<String> lines = Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8);
		String[] names = lines.get(0).split(",");
		List<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
		for (String line : lines.subList(1, lines.size()))
		{
			String[] values = line.split(",", -1);
			LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < names.length; i++)
				row.put(names[i], values[i]);
			rows.add(row);
		}
		return rows;
	}
}
