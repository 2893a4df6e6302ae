/*
 * Declares a key-based cache of IDataTable results: lookup by key and request time, adding data
 * under a key, and clearing, each answering through callbacks.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.Calendar;

public interface ITabularDataCacheService
{
	void getCachedTabularData(String key, Calendar requestTime, DataLayerCachedTabularDataSuccessBlock success, DataLayerErrorBlock error);
	void addData(String key, IDataTable data, DataLayerSuccessBlock success, DataLayerErrorBlock error);
	void clearCache(DataLayerSuccessBlock success, DataLayerErrorBlock error);
}
