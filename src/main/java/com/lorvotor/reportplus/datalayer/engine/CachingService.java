/*
 * Owns one instance of each cache service and rebuilds and empties them on request. The
 * constructor builds the download, dataset, data and tabular caches, with an in-memory dataset
 * store and the supplied object storage for tabular data, plus the two filter caches. clearCache
 * closes connections, recreates every cache except the quick filter cache, then runs a chain of
 * asynchronous clears in a fixed order, where each step's success block starts the next. Storage
 * creation for services that ask the context's cache is delegated to DbCacheStorage.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.datalayer.CacheStorageOptions;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.ICacheStorage;
import com.lorvotor.reportplus.datalayer.ICachingService;
import com.lorvotor.reportplus.datalayer.IDataCacheService;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDatasetCacheService;
import com.lorvotor.reportplus.datalayer.IDownloadCacheService;
import com.lorvotor.reportplus.datalayer.IGlobalFilterCacheService;
import com.lorvotor.reportplus.datalayer.IQuickFilterCacheService;
import com.lorvotor.reportplus.datalayer.ITabularDataCacheService;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.db.DbCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class CachingService implements ICachingService {

	public static ILogger logger = LoggerFactory.getInstance().getLogger("CachingService");
	
	private IDownloadCacheService downloadCache;
	private IDatasetCacheService datasetCache;
	private IDataCacheService dataCache;
	private ITabularDataCacheService tabularDataCache;
	private IGlobalFilterCacheService globalFilterCache;
	private IQuickFilterCacheService quickFilterCache;
	protected IDataLayerContext context;
	private IObjectCacheStorage objectCacheStorage;

	public CachingService(IDataLayerContext ctx, IObjectCacheStorage tabularCacheProvider) {
		context = ctx;
		objectCacheStorage = tabularCacheProvider;
		recreateAllButFilterCaches();
		globalFilterCache = new GlobalFilterCacheService(context);
        quickFilterCache = new QuickFilterCacheService();
	}
	
	/**
	 * Shared by the constructor and clearCache; the tabular cache is built on the
	 * objectCacheStorage passed to the constructor.
	 */
	private void recreateAllButFilterCaches() {
		downloadCache = new DownloadCacheService(context);
		
		// use in memory for datasets
		datasetCache = new DatasetCacheService(context, new InMemoryCacheStorage(EngineConstants.datasetCacheCategory));
		dataCache = new DataCacheService(context);
		
		tabularDataCache = new TabularDataCacheService(objectCacheStorage);
	}
	
	@Override
	public boolean start() {
		return true;
	}
	
	@Override
	public IDatasetCacheService getDatasetCache() {
		return datasetCache;
	}

	@Override
	public IDownloadCacheService getDownloadCache() {
		return downloadCache;
	}

	@Override
	public IDataCacheService getDataCache() {
		return dataCache;
	}

	@Override
	public ITabularDataCacheService getTabularDataCache() {
		return tabularDataCache;
	}

	@Override
	public IGlobalFilterCacheService getGlobalFilterCache() {
		return globalFilterCache;
	}
	
	@Override
	public IQuickFilterCacheService getQuickFilterCache() {
		return quickFilterCache;
	}

	@Override
	public boolean getStorageSupportsInMemoryCopy() {
		return DbCacheStorage.storageSupportsInMemoryCopy(context);
	}

	@Override
	public ICacheStorage newCacheStorage(String cacheName, CacheStorageOptions options) {
		return DbCacheStorage.getNewInstance(context, cacheName, options);
	}

    /**
     * The chain's blocks refer to one another and are assigned after creation, so they live in
     * fields of this holder instead of final locals, which would have to exist before the blocks
     * that use them.
     */
    class ClearCacheState {
        public ReportPlusError lastError;
        public DataLayerSuccessBlock tdClear;
        public DataLayerErrorBlock tdErrorHandler;
        public DataLayerSuccessBlock dataClear;
        public DataLayerErrorBlock dataErrorHandler;
        public DataLayerSuccessBlock datasetClear;
        public DataLayerErrorBlock datasetErrorHandler;
        public DataLayerSuccessBlock downloadClear;
        public DataLayerErrorBlock downloadErrorHandler;
        public DataLayerSuccessBlock tabularClear;
        public DataLayerErrorBlock tabularErrorHandler;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    @Override
    public void clearCache(DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final ClearCacheState state = new ClearCacheState();
        state.handler = handler;
        state.errorHandler = errorHandler;

        state.lastError = null;

        // We first need to recreate cache dbs,
        // then to clear their dirs
        // Error from one clear should not prevent others

        datasetCache.closeAllConnections();

        // The global filter cache is rebuilt here too, but the quick filter cache keeps its
        // existing instance.
        recreateAllButFilterCaches();
        globalFilterCache = new GlobalFilterCacheService(context);


        // Final step: its error goes straight to the caller's errorHandler instead of through
        // lastError. On success with no earlier error, the tabular cache is replaced by one on a
        // new InMemoryCacheStorage with a CacheObjectCloner rather than on objectCacheStorage.
        state.tdClear = new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                tabularDataCache.clearCache(new DataLayerSuccessBlock() {
                    @Override
                    public void invoke() {
                        if (state.lastError != null) {
                            state.errorHandler.invoke(state.lastError);
                        } else {
                            tabularDataCache = new TabularDataCacheService(new InMemoryCacheStorage(TabularDataCacheService.tabularDataCacheCategory, new CacheObjectCloner()));
                            state.handler.invoke();
                        }
                    }
                }, state.errorHandler);
            }
        };
        state.tdErrorHandler = new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                state.lastError = error;
                state.tdClear.invoke();
            }
        };

        state.dataClear = new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                dataCache.clearCache(state.tdClear, state.tdErrorHandler);
            }
        };
        state.dataErrorHandler = new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                state.lastError = error;
                state.dataClear.invoke();
            }
        };

        state.datasetClear = new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                // Dataset connections are closed again right before the dataset cache is cleared.
                context.getDataset().closeAllDatasetConnections();
                datasetCache.clearCache(state.dataClear, state.dataErrorHandler);
            }
        };
        state.datasetErrorHandler = new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                state.lastError = error;
                state.datasetClear.invoke();
            }
        };

        state.downloadClear = new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                downloadCache.clearCache(state.datasetClear, state.datasetErrorHandler);
            }
        };
        state.downloadErrorHandler = new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                state.lastError = error;
                state.downloadClear.invoke();
            }
        };

        state.tabularClear = new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                // Clears the tabular cache built on objectCacheStorage by
                // recreateAllButFilterCaches.
                tabularDataCache.clearCache(state.downloadClear, state.downloadErrorHandler);
            }
        };
        state.tabularErrorHandler = new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                state.lastError = error;
                state.tabularClear.invoke();
            }
        };

        final DataLayerSuccessBlock excelClear = new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                context.getFileSystem().clearCacheCategory(EngineConstants.excelCacheCategory, state.tabularClear, state.tabularErrorHandler);
            }
        };
        DataLayerErrorBlock excelErrorHandler = new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                // A failure here continues exactly like success, with the excel clear.
                state.lastError = error;
                excelClear.invoke();
            }
        };


        // Starts the chain; every later step is reached only through callbacks from this call.
        context.getFileSystem().clearCacheCategory(EngineConstants.tempCacheCategory, excelClear, excelErrorHandler);
    }

}
