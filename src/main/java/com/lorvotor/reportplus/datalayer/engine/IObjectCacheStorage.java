/*
 * Asynchronous cache of arbitrary objects keyed by string. Lookups, stores and clearing each
 * report through a success block or a failure block.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.engine.db.DataLayerGetCachedObjectSuccessBlock;

import java.util.Calendar;

public interface IObjectCacheStorage {
	/**
	 * compareDate lets an implementation reject entries relative to a point in time;
	 * InMemoryCacheStorage returns only entries created strictly after it.
	 */
	public void getCachedObject(String cacheKey, Calendar compareDate, DataLayerGetCachedObjectSuccessBlock successBlock, DataLayerErrorBlock failBlock);

	public void storeObject(String cacheKey, Object data, DataLayerSuccessBlock successBlock, DataLayerErrorBlock failBlock);
	
	public void clearCache(DataLayerSuccessBlock successBlock, DataLayerErrorBlock failBlock);
}
