package com.lorvotor.controls;

import java.util.HashMap;

/**
 * A user of a SharePoint site, from the REST user object.
 */
public class SharePointUser {
	private HashMap _json;

	public SharePointUser(HashMap json) {
		_json = json;
	}

	public String getTitle() {
		Object title = _json.get("Title");
		return title != null ? title.toString() : null;
	}
}
