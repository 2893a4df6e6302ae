package com.lorvotor.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the Google Drive API v3 (www.googleapis.com/drive/v3), written from the requests
 * this project sends (controls/GoogleFileManager): the children of a folder by the query
 * "'ID' in parents", paged by pageToken, a file's metadata, its content (alt=media), the export of a
 * Google spreadsheet as xlsx, about.user. The root folder's id is "root". A file named
 * NAME.gsheet.xlsx is the Google spreadsheet NAME, whose export is that xlsx file.
 */
public class GoogleDriveStandIn extends CloudDriveStandIn
{
	private static final String SPREADSHEET = "application/vnd.google-apps.spreadsheet";
	private static final String SHEET_SUFFIX = ".gsheet.xlsx";
	private static final Pattern PARENT = Pattern.compile("'([^']+)' in parents");

	public GoogleDriveStandIn()
	{
		super("googledrive");
	}

	protected void serve(Call call) throws Exception
	{
		String[] parts = call.path.split("/");
		if (call.path.equals("/drive/v3/about"))
		{
			call.answerJson(200, json("user", json("kind", "drive#user", "displayName", "Stand-in User", "emailAddress", "user@example.com", "permissionId", "0123456789")));
			return;
		}
		Matcher parent = PARENT.matcher(call.query.getOrDefault("q", ""));
		String id = parts.length > 4 ? parts[4] : parent.find() ? parent.group(1) : "";
		Path item = id.equals("root") ? data : item(id);
		if (item == null)
			call.answerJson(404, json("error", json("code", 404, "message", "File not found: " + id + ".")));
		else if (parts.length == 4)
		{
			List<Path> children = children(item);
			int offset = number(call.query.get("pageToken"), 0);
			ArrayList<Object> files = page(children, offset, number(call.query.get("pageSize"), 100), this::describe);
			call.answerJson(200, json("files", files, "nextPageToken", next(children, offset, files)));
		}
		else if (parts.length == 6 && parts[5].equals("export"))
		{
			if (mimeType(item).equals(SPREADSHEET) && contentType(item).equals(call.query.get("mimeType")))
				answerFile(call, item);
			else
				call.answerJson(403, json("error", json("code", 403, "message", "Export only supports Docs Editors files.")));
		}
		else if (!"media".equals(call.query.get("alt")))
			call.answerJson(200, describe(item));
		else if (mimeType(item).equals(SPREADSHEET))
			call.answerJson(403, json("error", json("code", 403, "message", "Only files with binary content can be downloaded. Use Export with Docs Editors files.")));
		else
			answerFile(call, item);
	}

	private static String mimeType(Path item)
	{
		if (Files.isDirectory(item))
			return "application/vnd.google-apps.folder";
		return item.getFileName().toString().endsWith(SHEET_SUFFIX) ? SPREADSHEET : contentType(item);
	}

	private HashMap<String, Object> describe(Path item) throws Exception
	{
		String id = id(item);
		ArrayList<Object> owners = new ArrayList<Object>();
		owners.add(json("permissionId", "0123456789"));
		return json("id", id, "name", item.getFileName().toString().replace(SHEET_SUFFIX, ""), "mimeType", mimeType(item), "modifiedTime", modified(item),
				"webViewLink", "https://drive.google.com/file/d/" + id + "/view", "owners", owners);
	}
}
