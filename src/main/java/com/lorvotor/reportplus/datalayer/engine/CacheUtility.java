/*
 * Looks up an object in an object cache storage and, on a miss, fetches it through a task executor
 * keyed by the cache key. The public method first checks the cache through the private helper. On
 * a miss it hands the executor a block that looks again, runs the refresh, stores a successful
 * result and then invokes the executor's completion block. The executor also gets the caller's
 * success block and an adapter that forwards its errors to the caller's error handler. The helper
 * is the only place that reads the cache, and it honours the skip and age settings.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.ITaskExecutionService;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.engine.db.DataLayerGetCachedObjectSuccessBlock;

/**
 * Stateless singleton.
 */
public class CacheUtility {

    /**
     * Created eagerly when the class loads; there are no instance fields, so one shared instance
     * serves all callers.
     */
    private static CacheUtility _instance = new CacheUtility();

    public static CacheUtility getInstance() {
        return _instance;
    }

    /**
     * Read-through lookup. On a miss, refreshOperationBlock runs through the task executor under
     * the cache key, a successful result is stored, and only then is it reported.
     */
    public void getCachedObject(IObjectCacheStorage cache, ITaskExecutionService taskExecutor, RequestCacheSettings cacheSettings, String key, TEUniqueOperationBlock refreshOperationBlock, ObjectBlock successBlock, DataLayerErrorBlock errorHandler) {
        // Explicitly final copies that the nested anonymous blocks capture.
        final IObjectCacheStorage capturedCache = cache;
        final ITaskExecutionService capturedTaskExecutor = taskExecutor;
        final RequestCacheSettings capturedCacheSettings = cacheSettings;
        final String capturedKey = key;
        final TEUniqueOperationBlock capturedRefreshOperationBlock = refreshOperationBlock;
        final ObjectBlock capturedSuccessBlock = successBlock;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;


        // First try rapid cache lookup
        getCachedObject(capturedCache, capturedKey, capturedCacheSettings, new DataLayerGetCachedObjectSuccessBlock() {
            @Override
            public void invoke(Object cachedObject) {
                // Null is the miss signal, so a stored null value cannot be told apart from a miss
                // and leads to another refresh.
                if (cachedObject != null) {
                    // A hit on the first lookup goes straight to the caller's success block
                    // without using the executor.
                    capturedSuccessBlock.invoke(cachedObject);
                } else {
                    // Fetch new instance
                    // Result should be saved back to cache
                    // Everything in single TE call block
                    capturedTaskExecutor.execute(capturedKey, new TEUniqueOperationBlock() {
                                @Override
                                public void invoke(TEUniqueOperationCompletionBlock block) {
                                    // Every branch below ends by invoking this completion block
                                    // once: hit, refresh failure, store success, store failure or
                                    // lookup failure.
                                    final TEUniqueOperationCompletionBlock capturedBlock = block;

                                    // Second try, under TE lock, in case the first one failed and somebody ran the fetch meanwhile
                                    getCachedObject(capturedCache, capturedKey, capturedCacheSettings, new DataLayerGetCachedObjectSuccessBlock() {
                                        @Override
                                        public void invoke(Object existingObject) {
                                            // Another run under the same key may have stored the
                                            // object after the first lookup missed.
                                            if (existingObject != null) {
                                                // A hit on the second lookup is reported as is and
                                                // not stored again.
                                                capturedBlock.invoke(true, existingObject);
                                            } else {
                                                // No cached item
                                                // Call actual operation
                                                capturedRefreshOperationBlock.invoke(new TEUniqueOperationCompletionBlock() {
                                                    @Override
                                                    public void invoke(boolean success, Object resultOrError) {
                                                        // Final copies so the store callbacks can report the
                                                        // same outcome.
                                                        final boolean capturedSuccess = success;
                                                        final Object capturedResultOrError = resultOrError;
                                                        if (capturedSuccess) {
                                                            // Store to cache
                                                            capturedCache.storeObject(capturedKey, capturedResultOrError, new DataLayerSuccessBlock() {
                                                                @Override
                                                                public void invoke() {
                                                                    // Success is reported only after the store has
                                                                    // completed, so a later lookup under this key can
                                                                    // find the object.
                                                                    capturedBlock.invoke(capturedSuccess, capturedResultOrError);
                                                                }
                                                            }, new DataLayerErrorBlock() {
                                                                // The fetched result is dropped and the run is
                                                                // reported as failed with the store error.
                                                                @Override
                                                                public void invoke(ReportPlusError storeError) {
                                                                    // Failed to store to cache
                                                                    capturedBlock.invoke(false, storeError);
                                                                }
                                                            });
                                                        } else {
                                                            // Failed fetches are never cached.
                                                            capturedBlock.invoke(capturedSuccess, capturedResultOrError);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }, new DataLayerErrorBlock() {
                                        @Override
                                        public void invoke(ReportPlusError lookupError) {
                                            // A lookup failure inside the executor is reported
                                            // through the completion block. A failure on the first
                                            // lookup instead goes straight to the caller's error
                                            // handler.
                                            capturedBlock.invoke(false, lookupError);
                                        }
                                    });
                                }
                            },
                            capturedSuccessBlock,
                            new ObjectBlock() {
                                // Adapts the executor's untyped error callback to the caller's
                                // DataLayerErrorBlock.
                                @Override
                                public void invoke(Object error) {
                                    // The cast assumes the executor reports a ReportPlusError; any
                                    // other type throws ClassCastException.
                                    capturedErrorHandler.invoke((ReportPlusError) error);
                                }
                            });
                }
            }
        }, capturedErrorHandler);
    }

    /**
     * With SkipCache set, both lookups report a miss without touching the cache. The refresh then
     * always runs, and its result is still stored.
     */
    private void getCachedObject(IObjectCacheStorage cache, String key, RequestCacheSettings cacheSettings, DataLayerGetCachedObjectSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {
        if (cacheSettings.getSkipCache()) {
            // Null takes the same miss path as an empty cache.
            successBlock.invoke(null);
        } else {
            // The NotOlderThan value from the settings goes to the storage as the lookup's age
            // limit.
            cache.getCachedObject(key, cacheSettings.getNotOlderThan(), successBlock, errorBlock);
        }
    }
}
