/*
 * Keeps a category's cached files within a size limit and writes cache entries to a lazily created
 * storage. Each storeData call first queues an asynchronous maintenance pass, then marks the key
 * stale and stores the data under _dbLock, and reports the outcome through one of the two
 * handlers. The maintenance pass measures the directory and, if it exceeds the limit, repeatedly
 * asks the storage to evict least-recently-used entries, deleting each entry's file until enough
 * bytes are freed or nothing more is removed. Subclasses supply the directory, limit, minimum age,
 * entry-to-path mapping and a hook before each file deletion.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.reportplus.datalayer.CacheStorageOptions;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectContinueBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.ICacheStorage;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

public abstract class CacheServiceBase {
	protected IDataLayerContext context;
	protected String _cacheCategory;
	protected ILogger logger;
    /**
     * Taken for a whole maintenance pass; it is separate from _dbLock, which is taken only around
     * each evictLRU call, so stores can take _dbLock between eviction rounds.
     */
    private Object _evictionLock;
    protected Object _dbLock;
    private ICacheStorage storage;
	
	protected CacheServiceBase(IDataLayerContext context, String cacheCategory) {
        _evictionLock = new Object();
        _dbLock = new Object();

        this.context = context;
		_cacheCategory = cacheCategory;
		logger = LoggerFactory.getInstance().getLogger(cacheCategory + "CacheService");
	}

    protected abstract String getFileDir();
    /**
     * Compared directly against NativeFileUtility.getDirectorySize(getFileDir()), so it must be in
     * the same units as that size.
     */
    protected abstract long getCacheSizeLimit();
    protected abstract long getCacheMinAge();
    /**
     * Called before each deletion attempt, including attempts whose delete then fails.
     */
    protected abstract void willRemoveFile(String path);

    /**
     * Creates the storage on first use, with an in-memory copy only when the cache reports support
     * for it, and returns the same instance afterwards; closeAllConnections does nothing until
     * this has run once.
     */
    protected ICacheStorage getDbStorage() {
        if (storage == null) {
            CacheStorageOptions options = new CacheStorageOptions();
            if (context.getCache().getStorageSupportsInMemoryCopy()) {
                options.setInMemoryCopy(true);
            }
            options.setFileDir(getFileDir());
            storage = context.getCache().newCacheStorage(_cacheCategory, options);
        }
        return storage;
    }

    /**
     * The maintenance pass runs through the task executor's executeAsync, so storeData does not
     * wait for eviction to finish.
     */
    private void startCacheMaintenance() {
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                cacheMaintenance();
            }
        }, null);
    }

    /**
     * Mutable holder, because the anonymous blocks below can only capture effectively final locals
     * but must update these counters.
     */
    class CacheMaintenanceState {
        public long delta;
        public long deletedTotal;
        public boolean didRemove;
    }

    private void cacheMaintenance() {
        final CacheMaintenanceState state = new CacheMaintenanceState();

        NativeDataLayerUtility.lock(_evictionLock, new DataLayerLockBlock() {
            @Override
            public void invoke() {

                long globalStart = NativeDateUtility.getCurrentTime();
                long start = NativeDateUtility.getCurrentTime();
                long size = NativeFileUtility.getDirectorySize(getFileDir());
                long getSizeCost = NativeDateUtility.getElapsedMilliseconds(start);

                logger.debug("Cache size is {}. Took {}. ", size, getSizeCost);

                // A negative delta is the overshoot: with a limit of 100 and a directory size of
                // 130, delta is -30 and eviction runs; with a size of 90, delta is 10 and the pass
                // only logs the size.
                state.delta = getCacheSizeLimit() - size;
                if (state.delta < 0) {
                    state.deletedTotal = 0;
                    state.didRemove = false;
                    // Each round frees bytes by adding the size of each deleted file to delta;
                    // e.g. from -30, deleting files of 20 and 15 brings it to 5 and stops the
                    // loop. It also stops when evictLRU returns false.
                    do {
                        NativeDataLayerUtility.lock(_dbLock, new DataLayerLockBlock() {
                            @Override
                            public void invoke() {
                                state.didRemove = getDbStorage().evictLRU(getCacheMinAge(), new DataLayerObjectContinueBlock() {
                                    @Override
                                    public boolean invoke(Object entry) {
                                        String path = filePathFromCacheEntry(entry);
                                        // A file that is already gone counts as handled but adds
                                        // nothing to deletedTotal or delta.
                                        if (!NativeFileUtility.fileExists(path)) {
                                            return true;
                                        }
                                        long entrySize = NativeFileUtility.getFileSize(path);
                                        willRemoveFile(path);
                                        // The size is read before deletion because the file cannot
                                        // be measured afterwards; a failed delete returns false to
                                        // evictLRU and frees nothing.
                                        if (NativeFileUtility.deleteFile(path)) {
                                            state.deletedTotal += entrySize;
                                            state.delta += entrySize;
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    }
                                });
                            }
                        });

                    } while (state.didRemove && state.delta < 0);
                    if (!state.didRemove) {
                        logger.info("Could not remove any more files to remove and make necessary room. There may be errors (check previous log entries)");
                    }
                    logger.info("Cleaned up {} bytes for cache in {} millis", state.deletedTotal, NativeDateUtility.getElapsedMilliseconds(globalStart));
                }
            }
        });
    }

    class StoreDataState {
        public ReportPlusError error;
        public String cacheKey;
        public String data;
    }

    /**
     * The store itself runs synchronously under _dbLock; the handler is chosen after the lock is
     * released, from the error recorded by the shared eBlock.
     */
    protected void storeData(final String cacheKey, final String data, final DataLayerSuccessBlock successHandler, final DataLayerErrorBlock errorHandler) {

        final StoreDataState state = new StoreDataState();
        state.cacheKey = cacheKey;
        state.data = data;

        startCacheMaintenance();

        state.error = null;

        NativeDataLayerUtility.lock(_dbLock, new DataLayerLockBlock() {
            @Override
            public void invoke() {
                DataLayerErrorBlock eBlock = new DataLayerErrorBlock() {
                    @Override
                    public void invoke(ReportPlusError e) {
                        state.error = e;
                    }
                };
                ICacheStorage db = getDbStorage();
                // Marking the key stale comes first; if that reports an error, storeData is
                // skipped and that error goes to errorHandler.
                db.setStale(state.cacheKey, eBlock);
                if (state.error != null) {
                    return;
                }

                db.storeData(state.cacheKey, state.data, new DataLayerSuccessBlock() {
                    @Override
                    public void invoke() {
                        // There is nothing to do here
                    }
                }, eBlock);
            }
        });

        // Logged whether or not an error was recorded.
        logger.debug("Stored data for {}", state.cacheKey);

        if (state.error == null) {
            successHandler.invoke();
        } else {
            errorHandler.invoke(state.error);
        }
    }

    protected abstract String filePathFromCacheEntry(Object entry);

    /**
     * Uses _dbLock so closing does not interleave with a store or an eviction round.
     */
    public void closeAllConnections() {
        NativeDataLayerUtility.lock(_dbLock, new DataLayerLockBlock() {
            @Override
            public void invoke() {
                if (storage != null) {
                    storage.closeAllConnections();
                }
            }
        });
    }
}
