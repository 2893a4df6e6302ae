package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands out native database storages, and can keep one instance per storage path so that repeated
 * lookups share it. Without the cache every call creates a fresh storage and the close methods do
 * nothing. With it, all map reads and writes happen while holding the lock of sInstances, and
 * entries leave the map only through the close methods, which also close their connections.
 */
public class DbDatasetStorageFactory  extends DbDatasetStorageFactoryBase {

    public static final String FEATURE_NAME = "DATASET_STORAGE";
    /**
     * Fixed at construction; false turns every lookup into a new storage and the close methods
     * into no-ops.
     */
    private final boolean useInstancesCache;
    /**
     * The map is always reached through this reference, and the reference object is the lock for
     * every map access here.
     */
    protected final AtomicReference<HashMap<String, INativeDbDatasetStorage>> sInstances = new AtomicReference<HashMap<String, INativeDbDatasetStorage>>(new HashMap<String, INativeDbDatasetStorage>());

    public DbDatasetStorageFactory(boolean useInstancesCache) {
        this.useInstancesCache = useInstancesCache;
    }

    public INativeDbDatasetStorage getNewDbDatasetStorage(DatasetMetadata metadata, IDataLayerContext context, IDataLayerUserContext userContext) {
        if (!useInstancesCache) {
            return getDbDatasetStorage(metadata, null, context, userContext);
        }

        INativeDbDatasetStorage dataset;
        synchronized(sInstances) {
            // The storage is created through getDbDatasetStorage with a null path and registered
            // under the path it reports, all inside the same lock.
            dataset = getDbDatasetStorage(metadata, null, context, userContext);
            sInstances.get().put(dataset.getPath(), dataset);
            return dataset;
        }
    }

    public INativeDbDatasetStorage getDbDatasetStorage(DatasetMetadata metadata, String path, IDataLayerContext context, IDataLayerUserContext userContext) {
        if (!useInstancesCache) {
            return createNativeStorage(metadata, path, context, userContext);
        }
        synchronized(sInstances) {
            // A cached hit returns the existing instance and ignores metadata; a miss creates a
            // storage and stores it under the path that storage reports.
            if (sInstances.get().containsKey(path)) {
                return sInstances.get().get(path);
            } else {
                INativeDbDatasetStorage dataset = createNativeStorage(metadata, path, context, userContext);
                sInstances.get().put(dataset.getPath(), dataset);
                return dataset;
            }
        }
    }

    public INativeDbDatasetStorage getDbDatasetStorage(String path, IDataLayerContext context, IDataLayerUserContext userContext) {
        if (!useInstancesCache) {
            return createNativeStorage(path, context, userContext);
        }
        synchronized(sInstances) {
            // Same lookup as above, for opening a storage by path without metadata.
            if (sInstances.get().containsKey(path)) {
                return sInstances.get().get(path);
            } else {
                INativeDbDatasetStorage dataset = createNativeStorage(path, context, userContext);
                sInstances.get().put(dataset.getPath(), dataset);
                return dataset;
            }
        }
    }

    public void closeAllDatasetConnections() {
        if (!useInstancesCache) {
            return;
        }
        synchronized(sInstances) {
            // Every cached storage's connection is closed before the map is emptied, so later
            // lookups create new instances.
            for(INativeDbDatasetStorage dataset : sInstances.get().values())
            {
                dataset.closeConnection();
            }

            sInstances.get().clear();
        }
    }

    public void close(String path) {
        if (!useInstancesCache) {
            return;
        }
        synchronized(sInstances) {
            HashMap<String, INativeDbDatasetStorage> map = sInstances.get();
            INativeDbDatasetStorage dataset = map.get(path);
            // Unknown paths are ignored; otherwise the connection is closed and the entry removed,
            // so the next lookup for that path creates a new storage.
            if (dataset == null) {
                return;
            }

            dataset.closeConnection();
            map.remove(path);
        }
    }

}
