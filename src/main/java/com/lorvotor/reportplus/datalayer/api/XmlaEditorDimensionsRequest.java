/*
 * Wraps a data source and item into a base XMLA editor request, passing null as its third
 * constructor argument.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

public class XmlaEditorDimensionsRequest extends BaseXmlaEditorRequest {

	public XmlaEditorDimensionsRequest(BaseDataSource ds, BaseDataSourceItem dsItem) {
		super(ds, dsItem, null);
	}
}
