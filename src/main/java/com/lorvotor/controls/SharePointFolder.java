package com.lorvotor.controls;

import java.util.HashMap;

/**
 * A folder of a SharePoint library, from the REST folder object (Name, ServerRelativeUrl).
 */
public class SharePointFolder extends SharePointFileBase {
	public SharePointFolder(HashMap json, String parentWebUrl, String pathIdentifier) {
		super(json, parentWebUrl);
		setName(jsonString("Name"));
		setPathIdentifier(pathIdentifier);
		setIsFolder(true);
		setModifiedDate(jsonString("TimeLastModified"));
		String serverRelativeUrl = jsonString("ServerRelativeUrl");
		if (serverRelativeUrl != null)
			setOpenUrl(hostOfUrl(parentWebUrl) + serverRelativeUrl);
	}
}
