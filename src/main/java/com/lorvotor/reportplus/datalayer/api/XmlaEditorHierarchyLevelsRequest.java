/*
 * Requests the levels of one hierarchy by adding the hierarchy's unique name to the base XMLA
 * editor request. The name travels in JSON under the generic key "itemName", which the JSON
 * constructor reads and toJson writes, so the value survives a round trip.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.Calendar;
import java.util.HashMap;

public class XmlaEditorHierarchyLevelsRequest extends BaseXmlaEditorRequest {
    /// <summary>
    /// Unique name of the hierarchy
    /// </summary>
    private String setHierarchyUniqueName(String value) { return _hierarchyUniqueName = value; }
    private String _hierarchyUniqueName;
    public String getHierarchyUniqueName() {
        return _hierarchyUniqueName;
    }

    /// <summary>
    /// Instantiates new request
    /// </summary>
    public XmlaEditorHierarchyLevelsRequest(BaseDataSource ds, BaseDataSourceItem dsItem, Calendar schemaVersion, String hierarchyUniqueName) {
        super(ds, dsItem, schemaVersion);
        setHierarchyUniqueName(hierarchyUniqueName);
    }
    
    public XmlaEditorHierarchyLevelsRequest(HashMap json) {
        super(json);
        setHierarchyUniqueName(JsonUtility.loadString(json, "itemName"));
    }    

    @SuppressWarnings({ "rawtypes" })
    @Override public HashMap toJson() {
        // The base class fills the map first, so this class only appends its own key to the
        // result.
        HashMap json = super.toJson();

        JsonUtility.saveObject(json, "itemName", getHierarchyUniqueName());

        return json;
    }
}
