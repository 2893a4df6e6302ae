/*
 * Requests the hierarchies of one dimension for the XMLA editor. All state, including the
 * dimension's unique name, lives in the dimension request base class, so both constructors only
 * pass their arguments up.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

import java.util.Calendar;
import java.util.HashMap;

public class XmlaEditorHierarchiesRequest extends BaseXmlaEditorDimensionRequest {
    /// <summary>
    /// Instantiates new request
    /// </summary>
    public XmlaEditorHierarchiesRequest(BaseDataSource ds, BaseDataSourceItem dsItem, Calendar schemaVersion, String dimensionUniqueName) {
        super(ds, dsItem, schemaVersion, dimensionUniqueName);
    }
    
    public XmlaEditorHierarchiesRequest(HashMap json) {
        super(json);
    }
}
