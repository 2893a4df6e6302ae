/*
 * Caches quick-filter value results in memory under string keys by delegating to an
 * InMemoryCacheStorage named "QuickFilter", created per service instance. Reads pass the caller's
 * cutoff time through to the storage and cast the stored object back to ValuesResult before
 * handing it to the caller's handler.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerQuickFilterSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IQuickFilterCacheService;
import com.lorvotor.reportplus.datalayer.api.ValuesResult;
import com.lorvotor.reportplus.datalayer.engine.db.DataLayerGetCachedObjectSuccessBlock;

import java.util.Calendar;

public class QuickFilterCacheService implements IQuickFilterCacheService {

    public QuickFilterCacheService() {
        memoryCache = new InMemoryCacheStorage("QuickFilter");
    }

    public void addValues(String cacheKey, ValuesResult result, DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler) {
        memoryCache.storeObject(cacheKey, result, successHandler, errorHandler);
    }

    public void clearCache(DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        memoryCache.clearCache(handler, errorHandler);
    }

    /**
     * The cast matches what addValues stores; any other object under the same key would fail with
     * a ClassCastException inside the callback.
     */
    public void getCachedValues(String cacheKey, Calendar notOlderThan, final DataLayerQuickFilterSuccessBlock resultHandler, DataLayerErrorBlock errorHandler) {
        memoryCache.getCachedObject(cacheKey, notOlderThan, new DataLayerGetCachedObjectSuccessBlock() {
            public void invoke(Object obj) {
                resultHandler.invoke((ValuesResult)obj);
            }
        }, errorHandler);
    }

    private InMemoryCacheStorage memoryCache;
}
