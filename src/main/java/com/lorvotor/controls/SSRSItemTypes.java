package com.lorvotor.controls;

/**
 * Type of a report server catalog item; types the data layer does not list are UNKNOWN.
 */
public enum SSRSItemTypes {
	SSRSITEM_TYPE_UNKNOWN, SSRSITEM_TYPE_FOLDER, SSRSITEM_TYPE_REPORT, SSRSITEM_TYPE_LINKED_REPORT, SSRSITEM_TYPE_SITE;

	/**
	 * From the TypeName (2010) or Type (2005) of a CatalogItem.
	 */
	static SSRSItemTypes fromName(String name) {
		if ("Folder".equals(name))
			return SSRSITEM_TYPE_FOLDER;
		if ("Report".equals(name))
			return SSRSITEM_TYPE_REPORT;
		if ("LinkedReport".equals(name))
			return SSRSITEM_TYPE_LINKED_REPORT;
		if ("Site".equals(name))
			return SSRSITEM_TYPE_SITE;
		return SSRSITEM_TYPE_UNKNOWN;
	}
}
