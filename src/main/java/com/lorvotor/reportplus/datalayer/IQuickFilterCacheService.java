/*
 * Declares an in-memory cache of quick filter value results keyed by strings, where reads return
 * values through a typed callback while writes and clearing report plain success or an error.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.ValuesResult;

import java.util.Calendar;

/**
 * Quick Filter cache service (in-memory)
 */
public interface IQuickFilterCacheService {

    void getCachedValues(String cacheKey, Calendar currentCacheKeyDate, DataLayerQuickFilterSuccessBlock success, DataLayerErrorBlock error);

    void addValues(String cacheKey, ValuesResult valuesResult, DataLayerSuccessBlock success, DataLayerErrorBlock error);

    void clearCache(DataLayerSuccessBlock success, DataLayerErrorBlock error);
}
