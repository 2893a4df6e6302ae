package com.lorvotor.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A stand-in for OneDrive through Microsoft Graph (graph.microsoft.com/v1.0), written from the
 * requests this project sends (controls/OneDriveFileManager): the children of the signed-in
 * user's root (me/drive/root) or of an item (drives/ID/items/ID), paged by $skiptoken in the
 * full @odata.nextLink, an item's metadata, its content, the user (me).
 */
public class OneDriveStandIn extends CloudDriveStandIn
{
	private static final String DRIVE = "b!stand-in";

	public OneDriveStandIn()
	{
		super("onedrive");
	}

	protected void serve(Call call) throws Exception
	{
		if (call.path.equals("/v1.0/me"))
		{
			call.answerJson(200, json("id", "48d31887-5fad-4d73-a9f5-3c356e68a038", "displayName", "Stand-in User", "mail", "user@example.com",
					"userPrincipalName", "user@example.com"));
			return;
		}
		String[] parts = call.path.split("/");
		boolean root = call.path.startsWith("/v1.0/me/drive/root");
		Path item = root ? data : parts.length > 5 && parts[3].equals(DRIVE) ? item(parts[5]) : null;
		String last = parts[parts.length - 1];
		if (item == null)
			call.answerJson(404, json("error", json("code", "itemNotFound", "message", "The resource could not be found.")));
		else if (last.equals("children"))
		{
			List<Path> children = children(item);
			int offset = number(call.query.get("$skiptoken"), 0);
			ArrayList<Object> value = page(children, offset, number(call.query.get("$top"), 200), this::describe);
			String next = next(children, offset, value);
			call.answerJson(200, json("value", value, "@odata.nextLink", next == null ? null : "https://graph.microsoft.com" + call.path + "?$skiptoken=" + next));
		}
		else if (last.equals("content"))
			answerFile(call, item);
		else
			call.answerJson(200, describe(item));
	}

	private HashMap<String, Object> describe(Path item) throws Exception
	{
		HashMap<String, Object> json = json("id", id(item), "name", item.getFileName().toString(), "lastModifiedDateTime", modified(item),
				"webUrl", "https://onedrive.live.com/?id=" + id(item), "parentReference", json("driveId", DRIVE, "id", id(item.getParent())));
		json.put(Files.isDirectory(item) ? "folder" : "file", Files.isDirectory(item) ? json("childCount", children(item).size()) : json("mimeType", contentType(item)));
		return json;
	}
}
