package com.lorvotor.controls;

import java.util.HashMap;

/**
 * A SharePoint list or library, from the REST list object with its RootFolder expanded; the root
 * folder's ServerRelativeUrl is also kept at the top of the JSON.
 */
public class SharePointListBase extends CloudFile {
	private String _parentWebUrl;

	public SharePointListBase(HashMap json, String parentWebUrl) {
		super(json);
		_parentWebUrl = parentWebUrl;
		Object rootFolder = json.get("RootFolder");
		if (rootFolder instanceof HashMap && ((HashMap)rootFolder).get("ServerRelativeUrl") != null && !json.containsKey("ServerRelativeUrl"))
			json.put("ServerRelativeUrl", ((HashMap)rootFolder).get("ServerRelativeUrl"));
		setName(jsonString("Title"));
		setPathIdentifier(parentWebUrl + "/_api/web/lists(guid'" + getListId() + "')");
		setIsFolder(true);
		setModifiedDate(jsonString("LastItemModifiedDate"));
		String serverRelativeUrl = jsonString("ServerRelativeUrl");
		setOpenUrl(serverRelativeUrl != null ? SharePointFileBase.hostOfUrl(parentWebUrl) + serverRelativeUrl : getPathIdentifier());
	}

	public String getParentWebUrl() {
		return _parentWebUrl;
	}

	public String getListId() {
		String id = jsonString("Id");
		return id != null ? SharePointFileBase.normalizeId(id) : null;
	}
}
