/*
 * Provider request for the values of an XMLA global filter. It carries the filter, the list of
 * other global filters, XMLA metadata, a search term, a member to expand and a selected-values
 * flag. Only the filter is fixed at construction; the rest have public setters and keep their
 * defaults until assigned.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaMetadata;

import java.util.ArrayList;

public class XmlaGlobalFilterDataRequest extends ProviderBaseDataRequest
{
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

	private XmlaGlobalFilter _globalFilter;

	private XmlaGlobalFilter setGlobalFilter(XmlaGlobalFilter value)
	{
		return this._globalFilter = value;
	}

	public XmlaGlobalFilter getGlobalFilter()
	{
		return this._globalFilter;
	}

	/**
	 * Not set by the constructor, so it is null until a caller supplies the list.
	 */
	private ArrayList<GlobalFilter> _globalFilters;

	public ArrayList<GlobalFilter> setGlobalFilters(ArrayList<GlobalFilter> value)
	{
		return this._globalFilters = value;
	}

	public ArrayList<GlobalFilter> getGlobalFilters()
	{
		return this._globalFilters;
	}

	private XmlaMetadata _metadata;

	public XmlaMetadata setMetadata(XmlaMetadata value)
	{
		return this._metadata = value;
	}

	public XmlaMetadata getMetadata()
	{
		return this._metadata;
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

	public XmlaGlobalFilterDataRequest(RequestContext ctx, XmlaGlobalFilter xmlaGlobalFilter, BaseDataSource ds, BaseDataSourceItem dsItem, RequestCacheSettings cacheConfig)
	{
		// The filter's id fills the argument position where XmlaDataRequest passes the widget
		// identifier, and it is read before anything is stored, so a null filter throws. The data
		// source item is taken as a separate argument, not from the filter.
		super(ctx, xmlaGlobalFilter.getId(), ds, dsItem, cacheConfig);
		this.setGlobalFilter(xmlaGlobalFilter);
	}

}
