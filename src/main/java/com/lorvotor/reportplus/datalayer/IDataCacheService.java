/*
 * Cache of data entries by cache key, where reads take a from-date and adds take an expiration
 * string first; every call reports through success and error blocks.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.Calendar;

public interface IDataCacheService {
    void getCachedData(String cacheKey, Calendar dateFrom, DataLayerCachedDataSuccessBlock success, DataLayerErrorBlock error);
    void addData(String expiration, String cacheKey, DataLayerSuccessBlock success, DataLayerErrorBlock error);
    void clearCache(DataLayerSuccessBlock success, DataLayerErrorBlock error);
}
