package com.lorvotor.controls;

import java.util.HashMap;

/**
 * A file of a SharePoint library, from the REST file object (Name, ServerRelativeUrl,
 * TimeLastModified).
 */
public class SharePointFile extends SharePointFileBase {
	public SharePointFile(HashMap json, String parentWebUrl, String pathIdentifier) {
		super(json, parentWebUrl);
		setName(jsonString("Name"));
		setPathIdentifier(pathIdentifier);
		setModifiedDate(jsonString("TimeLastModified"));
		String serverRelativeUrl = jsonString("ServerRelativeUrl");
		if (serverRelativeUrl != null) {
			setOpenUrl(hostOfUrl(parentWebUrl) + serverRelativeUrl);
			setDownloadUrl(getOpenUrl());
		}
	}
}
