/*
 * Reads a dimension-element search request from a JSON map, with the base constructor filling the
 * data source and item before the search term and the two boolean flags are loaded from their own
 * keys.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

public class XmlaSearchDimensionElementsRequest extends XmlaRequestBase {
	// region SearchTerm

	private String _searchTerm;

	public String setSearchTerm(String value) {
		_searchTerm = value;
		return value;
	}

	public String getSearchTerm() {
		return _searchTerm;
	}

	// endregion

	// region ShowLevels

	private boolean _showLevels;

	public boolean setShowLevels(boolean value) {
		_showLevels = value;
		return value;
	}

	public boolean getShowLevels() {
		return _showLevels;
	}

	// endregion

	// region ShowSets

	private boolean _showSets;

	public boolean setShowSets(boolean value) {
		_showSets = value;
		return value;
	}

	public boolean getShowSets() {
		return _showSets;
	}

	// endregion


	public XmlaSearchDimensionElementsRequest(HashMap json) {
		// Java requires this call first, so the base fields are set before the subclass fields.
		super(json);

		this.setSearchTerm(JsonUtility.loadString(json, "searchTerm"));
		this.setShowLevels(JsonUtility.loadBool(json, "showLevels"));
		this.setShowSets(JsonUtility.loadBool(json, "showSets"));
	}
}
