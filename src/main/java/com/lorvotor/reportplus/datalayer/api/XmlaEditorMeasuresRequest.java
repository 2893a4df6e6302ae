package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Request for measures, optionally narrowed to one measure group.
 */
public class XmlaEditorMeasuresRequest extends BaseXmlaEditorRequest {
    private String setMeasureGroupName(String value) { return _measureGroupName = value; }
    private String _measureGroupName;
    /// <summary>
    /// Measure group name for when we expect measures only from a specific measure group
    /// </summary>
    public String getMeasureGroupName() {
        return _measureGroupName;
    }

    /// <summary>
    /// Instantiates new request
    /// </summary>
    /// <param name="measureGroupName">Measure group name for when we expect measures only from a specific measure group</param>
    public XmlaEditorMeasuresRequest(BaseDataSource ds, BaseDataSourceItem dsItem, Calendar schemaVersion, String measureGroupName) {
        super(ds, dsItem, schemaVersion);
        setMeasureGroupName(measureGroupName);
    }
    
    public XmlaEditorMeasuresRequest(HashMap json) {
        super(json);
        // The measure group name is stored under "itemName", the same key
        // XmlaEditorHierarchyLevelsRequest uses for a hierarchy name. Reading and writing here
        // must keep that key in step.
        setMeasureGroupName(JsonUtility.loadString(json, "itemName"));
    }    

    @SuppressWarnings({ "rawtypes" })
    @Override public HashMap toJson() {
        HashMap json = super.toJson();

        JsonUtility.saveObject(json, "itemName", getMeasureGroupName());

        return json;
    }
}
