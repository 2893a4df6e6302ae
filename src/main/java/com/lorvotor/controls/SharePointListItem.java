package com.lorvotor.controls;

import java.util.HashMap;

/**
 * An item of a SharePoint list (not a library), from the REST list item object.
 */
public class SharePointListItem extends SharePointFileBase {
	private String _listId;

	public SharePointListItem(HashMap json, String parentWebUrl, String listId) {
		super(json, parentWebUrl);
		_listId = listId;
		String title = jsonString("Title");
		setName(title != null ? title : getListItemID());
		setPathIdentifier(parentWebUrl + "/_api/web/lists(guid'" + listId + "')/items(" + getListItemID() + ")");
		setOpenUrl(getPathIdentifier());
		setModifiedDate(jsonString("Modified"));
	}

	public String getListId() {
		return _listId;
	}

	public String getListItemID() {
		return jsonString("Id");
	}
}
