/*
 * Carries a data source, a data source item and a schema version timestamp, plus a request context
 * that every constructor creates fresh. It can be built from values or from a JSON map in which
 * the source and the item are optional nested objects. toJson writes the same keys back and omits
 * the source and item when they are null. Through IDataLayerDataSourceRequest it exposes the
 * stored data source and its context to the data layer.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.datalayer.BaseRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerDataSourceRequest;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.Calendar;
import java.util.HashMap;

public class BaseXmlaEditorRequest implements IJSONDeserializable, IDataLayerDataSourceRequest
{
	/**
	 * These keys are shared by the JSON constructor and toJson, so changing one changes the format
	 * in both directions.
	 */
	private static final String ds_key = "dataSource";
	private static final String dsi_key = "dataSourceItem";
	private static final String sv_key = "schemaVersion";

	private BaseRequestContext _context;
	private BaseRequestContext setContext(BaseRequestContext value)
	{ return _context = value; }
	public BaseRequestContext getContext()
	{ return _context; }

	private BaseDataSource _dataSource;
	public BaseDataSource setDataSource(BaseDataSource value)
	{ return _dataSource = value; }
	public BaseDataSource getDataSource()
	{ return _dataSource; }

	private BaseDataSourceItem _dataSourceItem;
	public BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value)
	{ return _dataSourceItem = value; }
	public BaseDataSourceItem getDataSourceItem()
	{ return _dataSourceItem; }

	private Calendar _schemaVersion;
	public Calendar setSchemaVersion(Calendar value)
	{ return _schemaVersion = value; }
	public Calendar getSchemaVersion()
	{ return _schemaVersion; }

	/**
	 * Private, and every public constructor chains through it, so the context is always set.
	 */
	private BaseXmlaEditorRequest() {
		setContext(new BaseRequestContext());
	}

	public BaseXmlaEditorRequest(BaseDataSource ds, BaseDataSourceItem dsItem, Calendar schemaVersion) {
		this();
		setDataSource(ds);
		setDataSourceItem(dsItem);
		setSchemaVersion(schemaVersion);
	}

	public BaseXmlaEditorRequest(HashMap json) {
		this();

		if (json.containsKey(ds_key)) {
			// The nested value goes through getJsonObject before deserializing rather than being
			// cast directly.
			HashMap dsJson = NativeDataLayerUtility.getJsonObject(json.get(ds_key));
			setDataSource(BaseDataSource.fromJson(dsJson));
		}

		if (json.containsKey(dsi_key)) {
			HashMap dsiJson = NativeDataLayerUtility.getJsonObject(json.get(dsi_key));
			setDataSourceItem(BaseDataSourceItem.fromJson(dsiJson));
		}

		// Loaded without a containsKey check, so what a missing key yields depends on
		// loadDateTime.
		setSchemaVersion(JsonUtility.loadDateTime(json, sv_key));
	}

	public HashMap toJson() {
		HashMap json = new HashMap();

		if (getDataSource() != null) {
			json.put(ds_key, getDataSource().toJson());
		}
		if (getDataSourceItem() != null) {
			json.put(dsi_key, getDataSourceItem().toJson());
		}
		JsonUtility.saveObject(json, sv_key, getSchemaVersion());

		return json;
	}

	// IDataLayerDataSourceRequest

	public BaseDataSource getResourceOrMainDataSource() {
		// Returns the stored data source as is, with no lookup through the data source item.
		return getDataSource();
	}

	public BaseRequestContext getBaseRequestContext() {
		return getContext();
	}
}
