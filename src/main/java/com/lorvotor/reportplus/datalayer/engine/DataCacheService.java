package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.CacheStorageOptions;
import com.lorvotor.reportplus.datalayer.DataLayerCachedDataSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerGetCachedDataSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.ICacheStorage;
import com.lorvotor.reportplus.datalayer.IDataCacheService;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.Calendar;

/**
 * Exposes one cache storage in the data cache category, created on first use from the context's
 * caching service. All three operations delegate to that storage.
 */
public class DataCacheService implements IDataCacheService {

	/**
	 * Initializes a new instance of the {@see DataCacheService} class.
	 * @param ctx The DL context.
	 */
	public DataCacheService(IDataLayerContext ctx)
	{
		context = ctx;
	}
	
	private IDataLayerContext context;
	private ICacheStorage storage;
	
	private ICacheStorage getStorage()
	{
		// Creates the storage lazily under a lock on this service, so concurrent first callers
		// share a single storage. The context's caching service must already be set by the first
		// cache call, because getCache() is dereferenced here.
		NativeDataLayerUtility.lock(this, new DataLayerLockBlock() {
            @Override
            public void invoke() {
                if (DataCacheService.this.storage == null)
                {				
				
		            // Every call on this service uses the same storage, created with default
		            // storage options.
		            DataCacheService.this.storage = context.getCache().newCacheStorage(EngineConstants.dataCacheCategory, new CacheStorageOptions());
                }
			
            }
		});
		
		return storage;
	}
	
	/**
	 * Gets the cached data for the cache with the specified key and periodicity.
	 * @param cacheKey The key of the managed cache to obtain data from
	 * @param notOlderThan The lower bound for the acceptable age of cached data.
	 * @param handler A handler that will be called with the data when it is loaded
	 * @param errorHandler The handler for loading errors
	 */
	public void getCachedData(final String cacheKey, Calendar notOlderThan, final DataLayerCachedDataSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerCachedDataSuccessBlock cachedDataHandler = handler;
		// The success block passes the cached string to the caller's handler unchanged. Errors
		// reach errorHandler directly from the storage.
		getStorage().getCachedData(cacheKey, notOlderThan, new DataLayerGetCachedDataSuccessBlock () {

			@Override
			public void invoke(String data) {
				cachedDataHandler.invoke(data);
				
			}
			
		}, errorHandler);
	}

	/**
	 * Stores data within the specified cache.
	 * @param data The data to cache
	 * @param cacheKey The key of the managed cache
	 * @param handler The handler for as invoked with status information about the operation's success
	 * @param errorHandler The error handler will be called if there are problems with the execution
	 */
	public void addData(String cacheKey, String data, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// The key and data go to the storage as given; this method does no validation or
		// transformation.
		getStorage().storeData(cacheKey, data, handler, errorHandler);
	}
	
	/**
	 * Purges all data from the manager cache.
	 * @param handler The handler for the operation
	 * @param errorHandler The error handler will be called if there are problems with the execution
	 */
	public void clearCache(DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		getStorage().clearCache(handler, errorHandler);
	}
}
