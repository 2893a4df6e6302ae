/*
 * XMLA provider request for one widget's data spec. The data source item and the schema version
 * are both read from the stored spec each time they are asked for.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;

import java.util.Calendar;

public class XmlaDataServiceDataRequest extends XmlaDataServiceBaseRequest
{
	private XmlaDataSpec _dataSpec;

	private XmlaDataSpec setDataSpec(XmlaDataSpec value)
	{
		return this._dataSpec = value;
	}

	public XmlaDataSpec getDataSpec()
	{
		return this._dataSpec;
	}

	private String _widgetId;

	private String setWidgetId(String value)
	{
		return this._widgetId = value;
	}

	public String getWidgetId()

	{
		return this._widgetId;
	}

	/**
	 * The constructor does not set this; it stays null until a caller links the widget data
	 * request.
	 */
	private WidgetDataRequest _widgetRequest;

	public WidgetDataRequest setWidgetRequest(WidgetDataRequest value)
	{
		return this._widgetRequest = value;
	}

	public WidgetDataRequest getWidgetRequest()
	{
		return this._widgetRequest;
	}

	public XmlaDataServiceDataRequest(DashboardContext ctx, String widgetIdentifier, BaseDataSource ds, XmlaDataSpec spec, IXmlaDataProvider provider, RequestCacheSettings cacheConfig)
	{
		super(ctx, ds, provider, cacheConfig);
		this.setDataSpec(spec);
		this.setWidgetId(widgetIdentifier);
	}

	/**
	 * The spec is not dereferenced in the constructor, so a null spec only fails when this or
	 * getSchemaVersion is called.
	 */
	public BaseDataSourceItem getDataSourceItem()
	{
		return getDataSpec().getDataSourceItem();
	}

	public Calendar getSchemaVersion()
	{
		return getDataSpec().getSchemaVersion();
	}
}
