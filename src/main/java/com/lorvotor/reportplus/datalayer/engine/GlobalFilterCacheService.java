/*
 * Implements IGlobalFilterCacheService on top of an InMemoryCacheStorage named "GlobalFilter".
 * Store and clear calls are forwarded with the caller's handlers unchanged. A lookup wraps the
 * typed success handler in an untyped storage callback that casts the cached object back to
 * GlobalFilterValuesResult.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerGlobalFilterSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IGlobalFilterCacheService;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValuesResult;
import com.lorvotor.reportplus.datalayer.engine.db.DataLayerGetCachedObjectSuccessBlock;

import java.util.Calendar;

/**
 * Provides in-memory caching of global filter values.
 */
public class GlobalFilterCacheService implements IGlobalFilterCacheService {
	/**
	 * Each service creates its own storage in the constructor, so cached entries belong to this
	 * instance.
	 */
	private InMemoryCacheStorage memoryCache;

	private IDataLayerContext context;

	public GlobalFilterCacheService(IDataLayerContext dlContext) {
		context = dlContext;
		memoryCache = new InMemoryCacheStorage("GlobalFilter");
	}

	@Override
	public void addValues(String cacheKey, GlobalFilterValuesResult result,
			DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		// The value is stored under the caller's key without any age check; freshness is decided
		// on read through notOlderThan.
		memoryCache.storeObject(cacheKey, result, handler, errorHandler);
	}

	@Override
	public void clearCache(DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		memoryCache.clearCache(handler, errorHandler);
	}

	@Override
	public void getCachedValues(
			String cacheKey,
			Calendar notOlderThan,
			final DataLayerGlobalFilterSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		final DataLayerGlobalFilterSuccessBlock capturedHandler = handler;
		// notOlderThan is handed to the storage unchanged, and the storage decides whether an
		// entry is recent enough.
		memoryCache.getCachedObject(cacheKey, notOlderThan, new DataLayerGetCachedObjectSuccessBlock() {
			@Override
			public void invoke(Object o) {
				// The cast relies on the key holding a GlobalFilterValuesResult, as addValues
				// stores it; an object of any other type would throw ClassCastException here.
				capturedHandler.invoke((GlobalFilterValuesResult) o);
			}
		}, errorHandler);
	}
}
