package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

import java.util.HashMap;

/**
 *  Abstract base class for the different types of requests that the data layer accepts.
 *  @mlnotsupported
 **/
public abstract class BaseDataLayerRequest implements IDataLayerDataSourceRequest
{
	private RequestCacheSettings _cacheSettings;
	public RequestCacheSettings setCacheSettings(RequestCacheSettings value)
	{
		_cacheSettings = value;
		return value;
	}
	public RequestCacheSettings getCacheSettings()
	{
		return _cacheSettings;
	}

	/**
	 *  Create a base request with given caching settings.
	 */
	protected BaseDataLayerRequest(RequestCacheSettings cacheConfig)
	{
		setCacheSettings(cacheConfig);
	}

	/**
	 * @hide
	 */
	@SuppressWarnings("unchecked")
	protected BaseDataLayerRequest(HashMap json)
	{
		boolean forceRefresh = JsonUtility.loadBool(json, "forceRefresh");
		// A saved request keeps no cache settings. forceRefresh picks the offset: true gives 0
		// minutes from now, false gives -60.
		this.setCacheSettings(RequestCacheSettings.createNotOlderThanSettings(NativeDataLayerUtility.getDateTimeWithMinutesFromNow(forceRefresh ? 0 : -60)));
	}
	/**
	 *  Get the base request context class.
	 */
	public abstract BaseRequestContext getBaseRequestContext();
	/**
	 *  Get the main data source of this request.
	 */
	public abstract BaseDataSource getResourceOrMainDataSource();

	public abstract HashMap toJson();
}
