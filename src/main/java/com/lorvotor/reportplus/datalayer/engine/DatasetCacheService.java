/*
 * Caches datasets in two tiers: an in-memory object store and dataset files on disk whose paths
 * are recorded in a database storage reached through getDbStorage() while holding _dbLock.
 * initialize removes leftover ".tmp" files and their dataset files. addDataset puts memory
 * datasets into the in-memory store and then writes them to a new sqlite file, while database
 * datasets only have their existing file path recorded. getCachedDataset checks memory first and
 * then the database tier, loading the file through the context's dataset service. clearCache runs
 * memory, file system and database clearing in that order.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.controls.StringBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCachedTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerGetCachedDataSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.IDatasetCacheService;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IInMemoryDataset;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestExecutionInformation;
import com.lorvotor.reportplus.datalayer.engine.db.DataLayerGetCachedObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;
import java.util.Calendar;

public class DatasetCacheService extends CacheServiceBase implements IDatasetCacheService {

    /**
     * Receives memory datasets from addDataset and is the first place getCachedDataset looks;
     * clearMemoryCache empties only this store.
     */
    private IObjectCacheStorage inMemoryStorage;

    public DatasetCacheService(IDataLayerContext ctx, IObjectCacheStorage objectCacheStorage) {
        // Passing the dataset cache category makes the base class state, such as _cacheCategory,
        // refer to dataset files.
        super(ctx, EngineConstants.datasetCacheCategory);
        inMemoryStorage = objectCacheStorage;
    }

    @Override
    public void initialize() {
        // remove any leftover temp files, helps fight system quit unexpectedly problems
        final ArrayList<String> toDelete = new ArrayList<String>();
        // Collects every ".tmp" file in the cache directory together with the dataset file of the
        // same name without that suffix.
        NativeFileUtility.enumerateFiles(getFileDir(), "tmp", new StringBlock() {
            @Override
            public void invoke(String filePath) {
                // found tmp file, also delete associated dataset file
                toDelete.add(filePath);
                // Strips the ".tmp" suffix, so "dir/a.sqlite.tmp" becomes "dir/a.sqlite"; that
                // file is queued only if it exists.
                String datasetFilePath = CPStringUtility.substring(filePath, 0, filePath.length() - ".tmp".length());
                if (NativeFileUtility.fileExists(datasetFilePath)) {
                    toDelete.add(datasetFilePath);
                }
            }
        });
        // Deletion waits until enumeration has finished, so the directory is not changed while it
        // is being walked; a failed delete is only logged and the loop goes on.
        if (toDelete.size() > 0) {
            logger.info("[cache] will remove {} leftover files (system may have quit unexpectedly)", toDelete.size());
            for (int i = 0; i < toDelete.size(); i++) {
                String fp = toDelete.get(i);
                if (!NativeFileUtility.deleteFile(fp)) {
                    logger.error("[cache] could not delete leftover file {}", fp);
                }
            }
        }
    }

    protected String getFileDir() {
        // Null uuid and extension give the category's directory rather than a single file path.
        return context.getFileSystem().getPathForDatasetCacheFile(_cacheCategory, null, null);
    }

    protected long getCacheSizeLimit() {
        // Read from settings on each call, so a settings change takes effect without rebuilding
        // the service.
        return context.getSettings().getGeneral().getDatasetCacheSizeLimit();
    }

    protected long getCacheMinAge() {
        return context.getSettings().getGeneral().getDatasetCacheMinAge();
    }

    @Override
    public void addDataset(String cacheKey,
                           final IDataset dataset,
                           final DataLayerCachedTransformDatasetSuccessBlock handler,
                           final DataLayerErrorBlock errorHandler) {

        final String capturedCacheKey = cacheKey;
        final IDataset capturedDataset = dataset;
        final DataLayerCachedTransformDatasetSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;

        // The key is set before storing, so the dataset that reaches the handler, and the one kept
        // in memory, carry it.
        capturedDataset.setCacheKey(capturedCacheKey);

        // For a memory dataset the steps run in a fixed order: store in memory, save to a fresh
        // uuid-named sqlite file, record that path, then call handler. Every step reports failure
        // to the same errorHandler.
        if (capturedDataset.isMemoryDataset()) {
            inMemoryStorage.storeObject(capturedCacheKey, capturedDataset, new DataLayerSuccessBlock() {
                @Override
                public void invoke() {
                    String capturedPath = context.getFileSystem().getPathForDatasetCacheFile(
                            EngineConstants.datasetCacheCategory,
                            NativeDataLayerUtility.newUuid(),
                            "sqlite"
                    );
                    ((IInMemoryDataset) capturedDataset).saveInFile(context, capturedPath, new DataLayerSuccessBlock() {
                        @Override
                        public void invoke() {
                            storeData(capturedCacheKey, capturedPath, new DataLayerSuccessBlock() {
                                @Override
                                public void invoke() {
                                    capturedHandler.invoke(new TransformDataset(capturedDataset, null));
                                }
                            }, capturedErrorHandler);
                        }
                    }, capturedErrorHandler);
                }

            }, capturedErrorHandler);
        } else {
            // A non-memory dataset is cast to IDbDataset. It already has a backing file, so only
            // that path is recorded, and keepData is called after the record succeeds.
            final IDbDataset capturedDbDataset = (IDbDataset) capturedDataset;
            storeData(capturedCacheKey, capturedDbDataset.getFilePath(), new DataLayerSuccessBlock() {
                @Override
                public void invoke() {
                    capturedDbDataset.keepData();
                    capturedHandler.invoke(new TransformDataset(capturedDataset, null));
                }
            }, capturedErrorHandler);
        }
    }

    /**
     * Mutable holder, so the anonymous callbacks can write results that the outer code reads once
     * the lock call has returned.
     */
    class GetCachedDatasetState {
        public long startTime;
        public ReportPlusError error;
        public Object cachedData;
        public String cacheKey;
        public Calendar notOlderThan;
        public RequestExecutionInformation executionInfo;
        public DataLayerCachedTransformDatasetSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    @Override
    public void getCachedDataset(String cacheKey, Calendar notOlderThan, RequestExecutionInformation executionInfo, final DataLayerCachedTransformDatasetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {

        final GetCachedDatasetState state = new GetCachedDatasetState();
        state.cacheKey = cacheKey;
        state.notOlderThan = notOlderThan;
        state.executionInfo = executionInfo;
        state.handler = handler;
        state.errorHandler = errorHandler;

        state.startTime = NativeDataLayerUtility.getCurrentTime();

        // Memory lookup, limited by notOlderThan. A non-null result is a hit and goes straight to
        // handler with no metric recorded.
        inMemoryStorage.getCachedObject(state.cacheKey, state.notOlderThan, new DataLayerGetCachedObjectSuccessBlock() {
            @Override
            public void invoke(Object data) {
                if (data != null) {
                    state.executionInfo.setDatasetCacheHit(true);
                    state.executionInfo.setDatasetLoadedFromMemory(true);

                    ((IDataset) data).setCacheKey(state.cacheKey);

                    state.handler.invoke(new TransformDataset((IDataset) data, null));
                } else {
                    // Reset before the database lookup, so a miss leaves cachedData null and the
                    // handler gets null.
                    state.error = null;
                    state.cachedData = null;
                    // The code after this call reads state written inside the block, so this path
                    // depends on the lock and getCachedData running their callbacks before lock
                    // returns.
                    NativeDataLayerUtility.lock(_dbLock, new DataLayerLockBlock() {

                        @Override
                        public void invoke() {
                            getDbStorage().getCachedData(state.cacheKey, state.notOlderThan, new DataLayerGetCachedDataSuccessBlock() {

                                @Override
                                public void invoke(String path) {
                                    // A null path is a database miss; state stays empty and the
                                    // handler later receives null.
                                    if (path == null) return;

                                    // A load failure is only logged and is not passed to
                                    // errorHandler; loadDataset then returns null, which is
                                    // handled like a miss.
                                    IDataset loadedDataset = context.getDataset().loadDataset(path, new DataLayerErrorBlock() {

                                        @Override
                                        public void invoke(ReportPlusError e) {
                                            logger.error("Failed to load cache dataset: {}", e);
                                        }
                                    });

                                    if (loadedDataset == null) return;

                                    logger.debug("Loaded cached dataset with path: {}", path);

                                    // update stats
                                    state.executionInfo.setDatasetCacheHit(true);
                                    state.executionInfo.setDatasetLoadedFromMemory(false);

                                    loadedDataset.setCacheKey(state.cacheKey);

                                    // create transform dataset without any pending transform functions
                                    state.cachedData = new TransformDataset(loadedDataset, null);
                                }
                            }, new DataLayerErrorBlock() {

                                @Override
                                public void invoke(ReportPlusError e) {
                                    state.error = e;
                                }
                            });
                        }

                    });

                    // An error from the database storage takes precedence. Otherwise the fetch
                    // time since startTime is recorded and the handler gets the loaded dataset or
                    // null.
                    if (state.error != null) {
                        state.errorHandler.invoke(state.error);
                    } else {
                        // keep track of timing
                        state.executionInfo.addMetric("DatasetCacheFetch", NativeDataLayerUtility.getElapsedMilliseconds(state.startTime));

                        // return (possibly) new data
                        state.handler.invoke(state.cachedData);
                    }
                }
            }
        }, state.errorHandler);
    }

    /**
     * Holds the stage blocks, so an error handler can start the next stage and the last stage can
     * report lastError.
     */
    class ClearCacheState {
        public ReportPlusError lastError;
        public DataLayerSuccessBlock dbClear;
        public DataLayerErrorBlock dbErrorHandler;
        public DataLayerSuccessBlock fsClear;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    @Override
    public void clearCache(final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // Each stage's error handler records the error and still runs the next stage. lastError is
        // never reset, so the final stage reports the most recent earlier error. For example, a
        // file system failure followed by a successful database clear still ends in errorHandler
        // with the file system error.
        final ClearCacheState state = new ClearCacheState();
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.lastError = null;
        state.dbClear = new DataLayerSuccessBlock() {
            public void invoke() {
                NativeDataLayerUtility.lock(_dbLock, new DataLayerLockBlock() {
                    @Override
                    public void invoke() {
                        // The success block is empty because the result is decided after lock
                        // returns, from lastError.
                        getDbStorage().clearCache(new DataLayerSuccessBlock() {
                            public void invoke() {
                            }
                        }, new DataLayerErrorBlock() {
                            public void invoke(ReportPlusError e) {
                                state.lastError = e;
                            }
                        });
                    }
                });
                if (state.lastError != null) {
                    state.errorHandler.invoke(state.lastError);
                } else {
                    state.handler.invoke();
                }
            }
        };
        state.dbErrorHandler = new DataLayerErrorBlock() {
            public void invoke(ReportPlusError error) {
                state.lastError = error;
                state.dbClear.invoke();
            }
        };
        state.fsClear = new DataLayerSuccessBlock() {
            public void invoke() {
                // Open dataset connections are closed before the category's files are cleared.
                context.getDataset().closeAllDatasetConnections();
                context.getFileSystem().clearCacheCategory(EngineConstants.datasetCacheCategory, state.dbClear, state.dbErrorHandler);
            }
        };
        DataLayerErrorBlock fsErrorHandler = new DataLayerErrorBlock() {
            public void invoke(ReportPlusError error) {
                state.lastError = error;
                state.fsClear.invoke();
            }
        };
        // Starts the chain with the in-memory stage.
        inMemoryStorage.clearCache(state.fsClear, fsErrorHandler);
    }

    @Override
    public void clearMemoryCache(final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        inMemoryStorage.clearCache(handler, errorHandler);
    }

    @Override
    protected void willRemoveFile(String path) {
        // Closes any open dataset on the file before it is removed.
        context.getDataset().close(path);
    }

    protected String filePathFromCacheEntry(Object entry) {
        // Cache entries are file path strings, as addDataset passes paths to storeData.
        return (String) entry;
    }

}
