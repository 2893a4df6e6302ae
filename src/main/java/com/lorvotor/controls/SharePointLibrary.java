package com.lorvotor.controls;

import java.util.HashMap;

/**
 * A document library; it is listed through its root folder, so its path identifier ends in
 * "/RootFolder".
 */
public class SharePointLibrary extends SharePointListBase {
	public SharePointLibrary(HashMap json, String parentWebUrl) {
		super(json, parentWebUrl);
		setPathIdentifier(getPathIdentifier() + "/RootFolder");
	}
}
