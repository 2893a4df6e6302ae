/*
 * Request for the schema of one data source item, with a flag that says whether cached data is
 * skipped. Every field is set once in the constructor through private setters.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

public class XmlaDataServiceSchemaRequest
{
	private BaseDataSource _dataSource;

	private BaseDataSource setDataSource(BaseDataSource value)
	{
		return this._dataSource = value;
	}

	public BaseDataSource getDataSource()
	{
		return this._dataSource;
	}

	private BaseDataSourceItem _dataSourceItem;

	private BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value)
	{
		return this._dataSourceItem = value;
	}

	public BaseDataSourceItem getDataSourceItem()
	{
		return this._dataSourceItem;
	}

	private boolean _skipCache;

	private boolean setSkipCache(boolean value)
	{
		return this._skipCache = value;
	}

	public boolean getSkipCache()
	{
		return this._skipCache;
	}

	private BaseRequestContext _context;

	private BaseRequestContext setContext(BaseRequestContext value)
	{
		return this._context = value;
	}

	public BaseRequestContext getContext()
	{
		return this._context;
	}

	public XmlaDataServiceSchemaRequest(BaseRequestContext context, BaseDataSource ds, BaseDataSourceItem dsItem, boolean skipCachedData)
	{
		// The request holds its own new BaseRequestContext filled through copyFromContext, rather
		// than the caller's context object.
		this.setContext(new BaseRequestContext());
		this.getContext().copyFromContext(context);
		this.setDataSource(ds);
		this.setDataSourceItem(dsItem);
		this.setSkipCache(skipCachedData);
	}

}
