/*
 * Requests the sets of one dimension for the XMLA editor. The dimension's unique name and all
 * other state live in the dimension request base class, and both constructors only forward their
 * arguments.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

import java.util.Calendar;
import java.util.HashMap;

public class XmlaEditorSetsRequest extends BaseXmlaEditorDimensionRequest {
    /// <summary>
    /// Instantiates new request
    /// </summary>
    public XmlaEditorSetsRequest(BaseDataSource ds, BaseDataSourceItem dsItem, Calendar schemaVersion, String dimensionUniqueName) {
        super(ds, dsItem, schemaVersion, dimensionUniqueName);
    }
    
    public XmlaEditorSetsRequest(HashMap json) {
        super(json);
    }    
}
