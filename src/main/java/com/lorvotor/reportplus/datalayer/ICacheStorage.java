/*
 * Key-based store for cached string data. Reads, writes, clearing and marking stale report through
 * success and error blocks. Reads can be limited by a from-date, and evictLRU takes a size limit
 * and a callback that decides whether eviction continues.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.Calendar;

public interface ICacheStorage {
    void getCachedData(String key, Calendar dateFrom, DataLayerGetCachedDataSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    void getLastUpdateCachedData(String key, DataLayerObjectSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    void storeData(String key, String data, DataLayerSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    void clearCache(DataLayerSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    void closeAllConnections();
    boolean evictLRU(long maxSize, DataLayerObjectContinueBlock continueIf);
    void setStale(String cacheKey, DataLayerErrorBlock errorBlock);
}
