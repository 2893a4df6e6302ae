/*
 * Adds a dimension unique name to the XMLA editor request. The name comes from a constructor
 * argument, or from the JSON "itemName" entry once the parent has loaded its own fields. toJson
 * extends the parent's map under the same key, so the JSON round-trips.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.Calendar;
import java.util.HashMap;

public abstract class BaseXmlaEditorDimensionRequest extends BaseXmlaEditorRequest {

	private String _dimensionUniqueName;
	/**
	 * Private, so only the constructors can set the name.
	 */
	private String setDimensionUniqueName(String value) { return _dimensionUniqueName = value; }
	public String getDimensionUniqueName() { return _dimensionUniqueName; }

	public BaseXmlaEditorDimensionRequest(BaseDataSource ds, BaseDataSourceItem dsItem, Calendar schemaVersion, String dimensionUniqueName) {
		super(ds, dsItem, schemaVersion);
		setDimensionUniqueName(dimensionUniqueName);
	}

	public BaseXmlaEditorDimensionRequest(HashMap json) {
		super(json);
		setDimensionUniqueName(JsonUtility.loadString(json, "itemName"));
	}

	@Override
	public HashMap toJson() {
		HashMap json = super.toJson();
		// Written with a plain put, so a null name still produces an itemName key holding null.
		json.put("itemName", getDimensionUniqueName());
		return json;
	}

}
