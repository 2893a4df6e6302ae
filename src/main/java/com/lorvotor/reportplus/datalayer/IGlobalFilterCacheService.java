/*
 * Declares an in-memory cache of global filter value results keyed by strings, which is read,
 * written and cleared through success or error callbacks.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.GlobalFilterValuesResult;

import java.util.Calendar;

/**
 * Global Filter cache service (in-memory)
 */
public interface IGlobalFilterCacheService {

    void getCachedValues(String cacheKey, Calendar currentCacheKeyDate, DataLayerGlobalFilterSuccessBlock success, DataLayerErrorBlock error);

    /**
     * Adding reports only plain success, and the stored values are not handed back.
     */
    void addValues(String cacheKey, GlobalFilterValuesResult globalFilterValuesResult, DataLayerSuccessBlock success, DataLayerErrorBlock error);

    void clearCache(DataLayerSuccessBlock success, DataLayerErrorBlock error);
}
