/*
 * Declares an in-memory dataset cache keyed by strings, where lookups, additions and clearing
 * report their results through success or error callbacks rather than return values.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.Calendar;

/**
 * Dataset cache service (in-memory)
 */
public interface IDatasetCacheService {

    void initialize();

    /**
     * Lookup and add both hand the dataset back through the same cached transform-dataset success
     * callback type.
     */
    void getCachedDataset(String cacheKey, Calendar currentCacheKeyDate, RequestExecutionInformation information, DataLayerCachedTransformDatasetSuccessBlock success, DataLayerErrorBlock error);

    void addDataset(String fullCacheKey, IDataset dataset, DataLayerCachedTransformDatasetSuccessBlock success, DataLayerErrorBlock error);

    void clearCache(DataLayerSuccessBlock success, DataLayerErrorBlock error);

    void clearMemoryCache(DataLayerSuccessBlock success, DataLayerErrorBlock error);

    void closeAllConnections();
}
