/*
 * Declares a cache of downloaded resources keyed by strings, where lookup, storage, clearing and
 * date queries all answer through success or error callbacks.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;

import java.util.Calendar;

public interface IDownloadCacheService {

    void getCachedResource(String cacheKey, Calendar currentCacheKeyDate, DataLayerResourceSuccessBlock success, DataLayerErrorBlock error);

    void addResource(String cacheKey, ResourceInfo resourceInfo, NativeStreamableResource resource, RequestExecutionInformation information, DataLayerResourceSuccessBlock success, DataLayerErrorBlock error);

    void clearCache(DataLayerSuccessBlock success, DataLayerErrorBlock error);

    /**
     * Returns the entry's date through a generic object callback, not a typed one.
     */
    void getCachedResourceDate(String cacheKey, DataLayerObjectSuccessBlock success, DataLayerErrorBlock error);
}
