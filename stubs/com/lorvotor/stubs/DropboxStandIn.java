package com.lorvotor.stubs;

import com.lorvotor.controls.NativeJSONUtility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/**
 * A stand-in for Dropbox's API v2 (api.dropboxapi.com and content.dropboxapi.com), written from
 * the requests this project sends (controls/DropboxFileManager): list_folder and
 * list_folder/continue with a cursor while has_more, get_metadata, download with the path in the
 * Dropbox-API-Arg header, get_current_account. Paths are those below the data folder, the root is
 * "", and a path that is not there gets Dropbox's 409 path/not_found.
 */
public class DropboxStandIn extends CloudDriveStandIn
{
	public DropboxStandIn()
	{
		super("dropbox");
	}

	protected void serve(Call call) throws Exception
	{
		if (call.path.equals("/2/users/get_current_account"))
		{
			call.answerJson(200, json("account_id", "dbid:AAH4f99T0taONIb", "email", "user@example.com", "name", json("display_name", "Stand-in User")));
			return;
		}
		HashMap arg = (HashMap) (call.path.equals("/2/files/download") ? NativeJSONUtility.parse(call.header("Dropbox-API-Arg")) : call.json());
		String path = (String) arg.get("path");
		int offset = 0;
		if (call.path.equals("/2/files/list_folder/continue"))
		{
			String[] cursor = new String(Base64.getUrlDecoder().decode((String) arg.get("cursor")), StandardCharsets.UTF_8).split("\n", 2);
			offset = Integer.parseInt(cursor[0]);
			path = cursor[1];
		}
		Path item = data.resolve(path.replaceFirst("^/", ""));
		if (!Files.exists(item))
			call.answerJson(409, json("error_summary", "path/not_found/..", "error", json(".tag", "path", "path", json(".tag", "not_found"))));
		else if (call.path.equals("/2/files/download"))
		{
			call.exchange.getResponseHeaders().set("Dropbox-API-Result", NativeJSONUtility.serialize(describe(item)));
			answerFile(call, item);
		}
		else if (call.path.equals("/2/files/get_metadata"))
			call.answerJson(200, describe(item));
		else
		{
			List<Path> children = children(item);
			ArrayList<Object> entries = page(children, offset, 0, this::describe);
			String cursor = (offset + entries.size()) + "\n" + path;
			call.answerJson(200, json("entries", entries, "cursor", Base64.getUrlEncoder().encodeToString(cursor.getBytes(StandardCharsets.UTF_8)),
					"has_more", next(children, offset, entries) != null));
		}
	}

	private HashMap<String, Object> describe(Path item) throws Exception
	{
		HashMap<String, Object> json = json(".tag", Files.isDirectory(item) ? "folder" : "file", "name", item.getFileName().toString(), "id", "id:" + id(item),
				"path_display", path(item), "path_lower", path(item).toLowerCase());
		if (!Files.isDirectory(item))
			json.putAll(json("server_modified", modified(item), "size", Files.size(item)));
		return json;
	}
}
