/*
 * Adapts a generic object cache storage to tabular data. Reads cast the stored object to
 * IDataTable before handing it on, writes store the table under its key, and clearing is passed
 * straight to the storage. Every call is asynchronous, so results reach callers only through the
 * success and error blocks.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerCachedTabularDataSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.ITabularDataCacheService;
import com.lorvotor.reportplus.datalayer.engine.db.DataLayerGetCachedObjectSuccessBlock;

import java.util.Calendar;

public class TabularDataCacheService implements ITabularDataCacheService {
	/**
	 * A public, mutable static category name that no method in this class reads.
	 */
	public static String tabularDataCacheCategory = "tabulardata";
	private IObjectCacheStorage objectStorage;

	public TabularDataCacheService(IObjectCacheStorage objectCacheStorage) {
		objectStorage = objectCacheStorage;
	}

	@Override
	public void getCachedTabularData(String cacheKey, Calendar notOlderThan, DataLayerCachedTabularDataSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
			final DataLayerCachedTabularDataSuccessBlock localHandler = handler;
			// The storage returns an untyped object, and the cast below assumes that only
			// IDataTable values are stored under the keys used here, as addData stores them.
			objectStorage.getCachedObject(cacheKey, notOlderThan,
					new DataLayerGetCachedObjectSuccessBlock() {
				@Override
				public void invoke(Object cachedObject) {
					IDataTable table = (IDataTable)cachedObject;
					localHandler.invoke(table);
				}
			}, errorHandler);
	}

	@Override
	public void addData(String cacheKey, IDataTable tabularData, DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
			final DataLayerSuccessBlock localHandler = handler;
			objectStorage.storeObject(cacheKey, tabularData, new DataLayerSuccessBlock() { 
				@Override
				public void invoke() {
					localHandler.invoke();
				}}, errorHandler);
	}

	@Override
	public void clearCache(DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		objectStorage.clearCache(handler, errorHandler);
	}
}
