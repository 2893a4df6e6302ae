/*
 * Mutable holder for everything needed to build one REST API request: the API configuration, URL
 * parameter values, filters keyed by field name, the names of fields to fetch, the data layer and
 * request contexts, the data source and its item, token state and credentials.
 * IRequestBodyProducer receives it to produce a request body, and a request performer reads the
 * configuration's service headers from it. The constructor sets nothing, so every property reads
 * null until it is assigned. Each setter stores its argument and returns that same value, so an
 * assignment can be used as an expression.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public class BuildUrlContext
{
	public BuildUrlContext()
	{
	}

	/**
	 * Shared by reference: NoTokenRefreshRequestPerformer writes an Authorization header into this
	 * configuration's service headers. Every context that holds the same configuration object sees
	 * that header.
	 */
	private com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration _configuration;
	public com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration setConfiguration(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration value)
	{
		this._configuration = value;
		return value;
	}
	public com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration getConfiguration()
	{
		return _configuration;
	}

	/**
	 * Raw HashMap, so the compiler does not check the types of its keys or values. Producers and
	 * consumers must agree on them.
	 */
	private java.util.HashMap _urlParameterValues;
	public java.util.HashMap setUrlParameterValues(java.util.HashMap value)
	{
		this._urlParameterValues = value;
		return value;
	}
	public java.util.HashMap getUrlParameterValues()
	{
		return _urlParameterValues;
	}

	/**
	 * Raw map from field name to filter. The value type is not enforced here.
	 */
	private java.util.HashMap _filtersByFieldName;
	public java.util.HashMap setFiltersByFieldName(java.util.HashMap value)
	{
		this._filtersByFieldName = value;
		return value;
	}
	public java.util.HashMap getFiltersByFieldName()
	{
		return _filtersByFieldName;
	}

	/**
	 * Field names the request should return. The list is stored as given, not copied.
	 */
	private java.util.ArrayList<String> _namesOfFieldsToFetch;
	public java.util.ArrayList<String> setNamesOfFieldsToFetch(java.util.ArrayList<String> value)
	{
		this._namesOfFieldsToFetch = value;
		return value;
	}
	public java.util.ArrayList<String> getNamesOfFieldsToFetch()
	{
		return _namesOfFieldsToFetch;
	}

	private com.lorvotor.reportplus.datalayer.IDataLayerContext _dataLayerContext;
	public com.lorvotor.reportplus.datalayer.IDataLayerContext setDataLayerContext(com.lorvotor.reportplus.datalayer.IDataLayerContext value)
	{
		this._dataLayerContext = value;
		return value;
	}
	public com.lorvotor.reportplus.datalayer.IDataLayerContext getDataLayerContext()
	{
		return _dataLayerContext;
	}

	private com.lorvotor.reportplus.datalayer.IDataLayerRequestContext _requestContext;
	public com.lorvotor.reportplus.datalayer.IDataLayerRequestContext setRequestContext(com.lorvotor.reportplus.datalayer.IDataLayerRequestContext value)
	{
		this._requestContext = value;
		return value;
	}
	public com.lorvotor.reportplus.datalayer.IDataLayerRequestContext getRequestContext()
	{
		return _requestContext;
	}

	private com.lorvotor.reportplus.dashboardmodel.BaseDataSource _dataSource;
	public com.lorvotor.reportplus.dashboardmodel.BaseDataSource setDataSource(com.lorvotor.reportplus.dashboardmodel.BaseDataSource value)
	{
		this._dataSource = value;
		return value;
	}
	public com.lorvotor.reportplus.dashboardmodel.BaseDataSource getDataSource()
	{
		return _dataSource;
	}

	private com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem _dataSourceItem;
	public com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem setDataSourceItem(com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem value)
	{
		this._dataSourceItem = value;
		return value;
	}
	public com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem getDataSourceItem()
	{
		return _dataSourceItem;
	}

	/**
	 * Stored alongside the credentials. The performer in this package takes its token state as a
	 * separate argument rather than from here.
	 */
	private com.lorvotor.controls.TokenState _tokenState;
	public com.lorvotor.controls.TokenState setTokenState(com.lorvotor.controls.TokenState value)
	{
		this._tokenState = value;
		return value;
	}
	public com.lorvotor.controls.TokenState getTokenState()
	{
		return _tokenState;
	}

	private com.lorvotor.controls.RQCredentials _credentials;
	public com.lorvotor.controls.RQCredentials setCredentials(com.lorvotor.controls.RQCredentials value)
	{
		this._credentials = value;
		return value;
	}
	public com.lorvotor.controls.RQCredentials getCredentials()
	{
		return _credentials;
	}

}
