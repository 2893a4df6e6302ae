package com.lorvotor.controls;

import java.util.HashMap;

/**
 * A site below another, with the resource it stands for beside the site itself.
 */
public class SharePointSubsite extends SharePointSite {
	private String _secondaryResource;

	public SharePointSubsite(HashMap json, String secondaryResource) {
		super(json);
		_secondaryResource = secondaryResource;
	}

	public String getSecondaryResource() {
		return _secondaryResource;
	}
}
