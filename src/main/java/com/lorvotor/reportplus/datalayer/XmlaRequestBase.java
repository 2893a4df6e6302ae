/*
 * Builds an XMLA request context from a parsed JSON map, turning its optional "dataSource" and
 * "dataSourceItem" entries into model objects through their fromJson factories, and keeps them in
 * fields that subclasses and callers read back.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;

import java.util.HashMap;

public class XmlaRequestBase extends BaseRequestContext implements IJSONDeserializable {

	public XmlaRequestBase(HashMap json) {
		String ds_key = "dataSource";
		// A missing key is not an error: the matching field stays null.
		if (json.containsKey(ds_key)){
			HashMap dsJson = NativeDataLayerUtility.getJsonObject(json.get(ds_key));
			setDataSource( BaseDataSource.fromJson(dsJson) );
		}
		String dsi_key = "dataSourceItem";
		if (json.containsKey(dsi_key)){
			HashMap dsiJson = NativeDataLayerUtility.getJsonObject(json.get(dsi_key));
			setDataSourceItem( BaseDataSourceItem.fromJson(dsiJson) );
		}
	}

	// region DataSource

	private BaseDataSource _dataSource;

	/**
	 * Returns the stored value so the call can be used inline as an expression.
	 */
	public BaseDataSource setDataSource(BaseDataSource value) {
		_dataSource = value;
		return value;
	}

	public BaseDataSource getDataSource() {
		return _dataSource;
	}

	// endregion

	// region DataSourceItem

	private BaseDataSourceItem _dataSourceItem;

	public BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) {
		_dataSourceItem = value;
		return value;
	}

	public BaseDataSourceItem getDataSourceItem() {
		return _dataSourceItem;
	}

	// endregion
}
