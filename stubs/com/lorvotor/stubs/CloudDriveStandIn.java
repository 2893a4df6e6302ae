package com.lorvotor.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * What the stand-ins of the cloud drives share: the drive is the service's data folder, an item's
 * id is a number made from its path below it, a folder is listed in name order and in pages of
 * PAGE_SIZE items (a page size the request asks for is kept when smaller), and every call must
 * carry a Bearer token.
 */
public abstract class CloudDriveStandIn extends StandIn
{
	protected static final int PAGE_SIZE = 2;

	protected CloudDriveStandIn(String service)
	{
		super(service);
	}

	public void handle(Call call) throws Exception
	{
		String authorization = call.header("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer "))
			call.answer(401, "No access token");
		else
			serve(call);
	}

	protected abstract void serve(Call call) throws Exception;

	/** The item's path below the data folder, "/reports/sales.csv"; "" for the data folder. */
	protected String path(Path item)
	{
		String relative = data.relativize(item).toString().replace('\\', '/');
		return relative.isEmpty() ? "" : "/" + relative;
	}

	protected String id(Path item)
	{
		return Integer.toUnsignedString(path(item).hashCode());
	}

	/** The file or folder with the id; null when there is none. */
	protected Path item(String id) throws Exception
	{
		try (Stream<Path> items = Files.walk(data))
		{
			return items.filter(item -> id(item).equals(id)).findFirst().orElse(null);
		}
	}

	protected static List<Path> children(Path folder) throws Exception
	{
		try (Stream<Path> items = Files.list(folder))
		{
			return items.sorted().collect(Collectors.toList());
		}
	}

	/** Describes an item as the service does. */
	protected interface Describer
	{
		HashMap<String, Object> describe(Path item) throws Exception;
	}

	/**
	 * The items of the page that starts at offset, described, with at most size of them (PAGE_SIZE
	 * when size is less than 1 or more).
	 */
	protected static ArrayList<Object> page(List<Path> items, int offset, int size, Describer describer) throws Exception
	{
		ArrayList<Object> page = new ArrayList<Object>();
		for (int i = offset; i < Math.min(items.size(), offset + (size < 1 || size > PAGE_SIZE ? PAGE_SIZE : size)); i++)
			page.add(describer.describe(items.get(i)));
		return page;
	}

	/** The offset of the page after the page from offset, as text; null when no item follows. */
	protected static String next(List<Path> items, int offset, List<Object> page)
	{
		return offset + page.size() < items.size() ? String.valueOf(offset + page.size()) : null;
	}

	protected static int number(String text, int otherwise)
	{
		return text == null || text.isEmpty() ? otherwise : Integer.parseInt(text);
	}

	protected static String modified(Path item) throws Exception
	{
		return Files.getLastModifiedTime(item).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	/** The content type of a file by its name. */
	protected static String contentType(Path file)
	{
		String name = file.getFileName().toString();
		if (name.endsWith(".csv"))
			return "text/csv";
		if (name.endsWith(".xlsx"))
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		return "text/plain";
	}

	/** A JSON object of the keys and values, in pairs; a null value leaves its key out. */
	protected static HashMap<String, Object> json(Object... keysAndValues)
	{
		HashMap<String, Object> json = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			if (keysAndValues[i + 1] != null)
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return json;
	}

	protected static void answerFile(Call call, Path file) throws Exception
	{
		call.answer(200, "application/octet-stream", Files.readAllBytes(file));
	}
}
