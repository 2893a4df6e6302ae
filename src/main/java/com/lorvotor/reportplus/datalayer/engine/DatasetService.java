/*
 * Creates data loaders and opens or creates sqlite-backed dataset storage through one
 * DbDatasetStorageFactory, and passes connection closing on to that factory. Open and create
 * failures go to the caller's error handler and a null return.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.IDatasetService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.db.DbDataLoader;
import com.lorvotor.reportplus.datalayer.engine.db.DbDataset;
import com.lorvotor.reportplus.datalayer.engine.db.DbDatasetStorageFactory;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;

public class DatasetService implements IDatasetService {

    private final IDataLayerContext context;
    /**
     * The same factory serves loadDataset, getNewDatasetStorage and both close methods, so
     * connections it opens can later be closed through this service.
     */
    private final DbDatasetStorageFactory datasetStorageFactory;

    public DatasetService(IDataLayerContext context, boolean useInstancesCache) {
        this.context = context;
        datasetStorageFactory = new DbDatasetStorageFactory(useInstancesCache);
    }

    public DatasetService(IDataLayerContext context) {
        // Defaults useInstancesCache to true.
        this(context, true);
    }

    @Override
    public IDataLoader getNewDataLoader(boolean withStats,
                                        boolean toBeCached,
                                        IDataLayerUserContext userContext) {
        return new DbDataLoader(toBeCached);
    }

    @Override
    public IDataset loadDataset(String path, DataLayerErrorBlock errorHandler) {
        // Any exception becomes a generic error plus a log line, and the method returns null.
        // DatasetCacheService treats that null as a cache miss.
        try {
            return new DbDataset(datasetStorageFactory.getDbDatasetStorage(path, context, null));
        } catch (Exception exc) {
            errorHandler.invoke(new ReportPlusError("Failed to load data"));
            NativeDataLayerUtility.logMessage("Failed to load database: " + path + " exception:" + exc);
        }
        return null;
    }

    @Override
    public IDbDatasetStorage getNewDatasetStorage(ArrayList<TableSchemaColumn> schema, boolean toBeCached, IDataLayerUserContext userContext, DataLayerErrorBlock errorHandler) {
        try {
            String path;
            // Cached storage is placed in the dataset cache category, otherwise in temp files.
            // Both get a new uuid-named sqlite path, so separate calls do not share a file.
            if (toBeCached) {
                path = context.getFileSystem().getPathForDatasetCacheFile(EngineConstants.datasetCacheCategory, NativeDataLayerUtility.newUuid(), "sqlite");
            } else {
                path = context.getFileSystem().getPathForTempFile("dataset", NativeDataLayerUtility.newUuid(), "sqlite");
            }

            // The column schema is turned into metadata before the factory builds the storage.
            DatasetMetadata metadata = EngineUtility.getMetadataFromSchema(schema);
            return datasetStorageFactory.getDbDatasetStorage(metadata, path, context, userContext);

        } catch (Exception exc) {
            // Errors from path creation, schema conversion or the factory all reach errorHandler
            // as "Internal Error", followed by a null return.
            errorHandler.invoke(new ReportPlusError("Internal Error"));
            NativeDataLayerUtility.logMessage("Failed to get new dataset storage - exception:" + exc);
        }
        return null;
    }

    @Override
    public void closeAllDatasetConnections() {
        datasetStorageFactory.closeAllDatasetConnections();
    }

    @Override
    public void close(String path) {
        datasetStorageFactory.close(path);
    }

}
