/*
 * Abstract base for requests sent to an XMLA data provider. The context, data source, provider and
 * cache settings are fixed at construction through private setters. The row limit, cell limit and
 * connection info have public setters and stay null until a caller sets them. Subclasses decide
 * which data source item and schema version the request refers to.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

import java.util.Calendar;

public abstract class XmlaDataServiceBaseRequest
{
	private DashboardContext _requestContext;

	private DashboardContext setRequestContext(DashboardContext value)
	{
		return this._requestContext = value;
	}

	public DashboardContext getRequestContext()
	{
		return this._requestContext;
	}

	private BaseDataSource _dataSource;

	private BaseDataSource setDataSource(BaseDataSource value)
	{
		return this._dataSource = value;
	}

	/**
	 * The data source from which we are looking for a model.
	 */
	public BaseDataSource getDataSource()
	{
		return this._dataSource;
	}

	private RequestCacheSettings _cacheSettings;

	private RequestCacheSettings setCacheSettings(RequestCacheSettings value)
	{
		return this._cacheSettings = value;
	}

	/**
	 * Contains the caching settings of the current request.
	 */
	public RequestCacheSettings getCacheSettings()
	{
		return this._cacheSettings;
	}

	/**
	 * Maximum number of rows to return for the request.
	 */
	private Number _maxRows;

	/**
	 * Not set by the constructor, so it is null until a caller assigns it.
	 */
	public Number setMaxRows(Number value)
	{
		return this._maxRows = value;
	}

	public Number getMaxRows()
	{
		return this._maxRows;
	}

	/**
	 * Like the row limit, this stays null unless it is set after construction.
	 */
	private Number _maxCells;

	/**
	 * A limit on the number of cells allowed on the result.
	 */
	public Number setMaxCells(Number value)
	{
		return this._maxCells = value;
	}

	public Number getMaxCells()
	{
		return this._maxCells;
	}

	private IXmlaDataProvider _dataProvider;

	private IXmlaDataProvider setDataProvider(IXmlaDataProvider value)
	{
		return this._dataProvider = value;
	}

	public IXmlaDataProvider getDataProvider()
	{
		return this._dataProvider;
	}

	/**
	 * Public and not set by the constructor, so callers can attach connection details after the
	 * request is built.
	 */
	private DataSourceConnectionInfo _connectionInfo;

	public DataSourceConnectionInfo setConnectionInfo(DataSourceConnectionInfo value)
	{
		return this._connectionInfo = value;
	}

	public DataSourceConnectionInfo getConnectionInfo()
	{
		return this._connectionInfo;
	}

	public XmlaDataServiceBaseRequest(DashboardContext ctx, BaseDataSource ds, IXmlaDataProvider provider, RequestCacheSettings cacheConfig)
	{
		this.setRequestContext(ctx);
		this.setDataSource(ds);
		this.setDataProvider(provider);
		this.setCacheSettings(cacheConfig);
	}

	/**
	 * Subclasses derive both of these from the object they wrap, a data spec or a global filter.
	 */
	public abstract BaseDataSourceItem getDataSourceItem();
	public abstract Calendar getSchemaVersion();
}
