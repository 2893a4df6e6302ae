/*
 * Requests the measure groups of an XMLA data source item. It adds no state, so the constructor
 * just hands the data source, item and schema version to the base request.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

import java.util.Calendar;

public class XmlaEditorMeasureGroupsRequest extends BaseXmlaEditorRequest {
    /// <summary>
    /// Instantiates new request
    /// </summary>
    public XmlaEditorMeasureGroupsRequest(BaseDataSource ds, BaseDataSourceItem dsItem, Calendar schemaVersion) {
        super(ds, dsItem, schemaVersion);
    }
}
