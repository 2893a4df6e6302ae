package com.lorvotor.controls;

import java.util.HashMap;

/**
 * A SharePoint site (web), from the REST web object; its path identifier is its URL.
 */
public class SharePointSite extends CloudFile {
	public SharePointSite(HashMap json) {
		super(json);
		setName(jsonString("Title"));
		setPathIdentifier(jsonString("Url"));
		setOpenUrl(jsonString("Url"));
		setIsFolder(true);
		setModifiedDate(jsonString("LastItemModifiedDate"));
	}
}
