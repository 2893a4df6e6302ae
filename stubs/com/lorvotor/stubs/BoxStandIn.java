package com.lorvotor.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A stand-in for Box's content API (api.box.com/2.0), written from the requests this project
 * sends (controls/BoxFileManager): a folder's items paged by offset and limit, a file's or
 * folder's metadata with the fields asked for, a file's content, the current user. The root
 * folder's id is 0.
 */
public class BoxStandIn extends CloudDriveStandIn
{
	public BoxStandIn()
	{
		super("box");
	}

	protected void serve(Call call) throws Exception
	{
		String[] parts = call.path.split("/");
		if (call.path.equals("/2.0/users/me"))
		{
			call.answerJson(200, json("type", "user", "id", "11446498", "name", "Stand-in User", "login", "user@example.com"));
			return;
		}
		Path item = parts.length < 4 ? null : parts[3].equals("0") ? data : item(parts[3]);
		if (item == null || !parts[2].equals(type(item) + "s"))
			call.answerJson(404, json("type", "error", "status", 404, "code", "not_found", "message", "Not Found"));
		else if (parts.length == 5 && parts[4].equals("items"))
		{
			List<Path> children = children(item);
			int offset = number(call.query.get("offset"), 0);
			ArrayList<Object> entries = page(children, offset, number(call.query.get("limit"), 100), child -> describe(child, call.query.get("fields")));
			call.answerJson(200, json("total_count", children.size(), "entries", entries, "offset", offset, "limit", PAGE_SIZE));
		}
		else if (parts.length == 5 && parts[4].equals("content"))
			answerFile(call, item);
		else
			call.answerJson(200, describe(item, call.query.get("fields")));
	}

	private String type(Path item)
	{
		return Files.isDirectory(item) ? "folder" : "file";
	}

	/** The item's type and id, and of its other values those the fields name (all without fields). */
	private HashMap<String, Object> describe(Path item, String fields) throws Exception
	{
		HashMap<String, Object> json = json("type", type(item), "id", item.equals(data) ? "0" : id(item), "name", item.getFileName().toString(),
				"modified_at", modified(item), "owned_by", json("type", "user", "id", "11446498"));
		if (fields != null)
			json.keySet().retainAll(new ArrayList<String>(Arrays.asList((fields + ",type,id").split(","))));
		return json;
	}
}
