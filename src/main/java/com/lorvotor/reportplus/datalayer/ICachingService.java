/*
 * Entry point to caching, exposing separate caches for downloads, datasets, data, tabular data,
 * global filters and quick filters. It also creates named cache storages with options, starts the
 * service and clears all caches.
 */
package com.lorvotor.reportplus.datalayer;

public interface ICachingService {
    IDownloadCacheService getDownloadCache();
    IDatasetCacheService getDatasetCache();
    IDataCacheService getDataCache();
    ITabularDataCacheService getTabularDataCache();
    IGlobalFilterCacheService getGlobalFilterCache();
    IQuickFilterCacheService getQuickFilterCache();
    boolean getStorageSupportsInMemoryCopy();
    ICacheStorage newCacheStorage(String storageName, CacheStorageOptions options);
    boolean start();
    void clearCache(DataLayerSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
}
