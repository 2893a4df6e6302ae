/*
 * Builds file and directory paths for cache, dataset cache and temporary use, and clears cache
 * categories through callbacks.
 */
package com.lorvotor.reportplus.datalayer;

public interface IFileSystemService {

    IFileStorage getCacheFileStorage();

    String getPathForCacheFile(String cacheKey, String category, String extension);

    String getPathForDatasetCacheFile(String cacheKey, String category, String extension);

    /**
     * Argument order differs from the cache path methods: the extension comes first and the cache
     * key last.
     */
    String getPathForTempFile(String extension, String category, String cacheKey);

    String getPathForTempDir(String category, String cacheKey);

    void clearCacheCategory(String category, DataLayerSuccessBlock success, DataLayerErrorBlock error);
}
