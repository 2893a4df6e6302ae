/*
 * A plain SharePoint list whose name, paths and URLs all come from SharePointListBase.
 */
package com.lorvotor.controls;

import java.util.HashMap;

public class SharePointList extends SharePointListBase {
	public SharePointList(HashMap json, String parentWebUrl) {
		super(json, parentWebUrl);
	}
}
