/*
 * XMLA provider request for the values of a global filter. The data source item and the schema
 * version come from the stored filter, and the constructor also keeps the global filter request it
 * was made for. The search term, member to expand and selected-values flag are set after
 * construction.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;

import java.util.Calendar;

public class XmlaDataServiceGlobalFilterDataRequest extends XmlaDataServiceBaseRequest
{
	private XmlaGlobalFilter _globalFilter;

	private XmlaGlobalFilter setGlobalFilter(XmlaGlobalFilter value)
	{
		return this._globalFilter = value;
	}

	public XmlaGlobalFilter getGlobalFilter()
	{
		return this._globalFilter;
	}

	private String _searchTerm;

	public String setSearchTerm(String value)
	{
		return this._searchTerm = value;
	}

	public String getSearchTerm()
	{
		return this._searchTerm;
	}

	private String _uniqueNameToExpand;

	public String setUniqueNameToExpand(String value)
	{
		return this._uniqueNameToExpand = value;
	}

	public String getUniqueNameToExpand()
	{
		return this._uniqueNameToExpand;
	}

	private boolean _returnSelectedValues;

	public boolean setReturnSelectedValues(boolean value)
	{
		return this._returnSelectedValues = value;
	}

	public boolean getReturnSelectedValues()
	{
		return this._returnSelectedValues;
	}

	private GlobalFilterDataRequest _originalRequest;

	public GlobalFilterDataRequest setOriginalRequest(GlobalFilterDataRequest value)
	{
		return this._originalRequest = value;
	}

	public GlobalFilterDataRequest getOriginalRequest()
	{
		return this._originalRequest;
	}

	public XmlaDataServiceGlobalFilterDataRequest(GlobalFilterContext ctx, XmlaGlobalFilter xmlaGlobalFilter, BaseDataSource ds, IXmlaDataProvider provider, RequestCacheSettings cacheConfig, GlobalFilterDataRequest originalRequest)
	{
		super(ctx, ds, provider, cacheConfig);
		this.setGlobalFilter(xmlaGlobalFilter);
		this.setOriginalRequest(originalRequest);
	}

	/**
	 * The cast holds because the constructor only accepts a GlobalFilterContext and the base class
	 * keeps its context setter private, so the context cannot be replaced later.
	 */
	public GlobalFilterContext getGlobalFilterContext()
	{
		return (GlobalFilterContext)getRequestContext();
	}

	public BaseDataSourceItem getDataSourceItem()
	{
		// Read from the filter on every call; a null filter fails here, not at construction.
		return getGlobalFilter().getDataSourceItem();
	}

	public Calendar getSchemaVersion()
	{
		return getGlobalFilter().getSchemaVersion();
	}
}
