package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IUserSettingsService;
import com.lorvotor.reportplus.datalayer.UserSettings;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.DatasetStorageParams;

/**
 * Creates NativeDbSqliteStorage instances, with or without metadata, configured by size limits
 * read from the user's settings when the context offers a settings service.
 */
public class DbDatasetStorageFactoryBase {
    protected static INativeDbDatasetStorage createNativeStorage(DatasetMetadata metadata, String path, IDataLayerContext context, IDataLayerUserContext userContext) {
        return new NativeDbSqliteStorage(metadata, path, context, datasetStorageParams(context, userContext));
    }

    protected static INativeDbDatasetStorage createNativeStorage(String path, IDataLayerContext context, IDataLayerUserContext userContext) {
        return new NativeDbSqliteStorage(path, context, datasetStorageParams(context, userContext));
    }

    /**
     * With a settings service, the four limits come from the user's settings in the order
     * in-memory cells, storage cells, total strings size, string cell size; without one, all four
     * are null.
     */
    private static DatasetStorageParams datasetStorageParams(IDataLayerContext context, IDataLayerUserContext userContext) {
        IUserSettingsService userSettingsService = context.getUserSettingsService();
        if (userSettingsService != null) {
            UserSettings us = userSettingsService.getUserSettings(userContext);
            return new DatasetStorageParams(us.getMaxInMemoryCells(), us.getMaxStorageCells(), us.getMaxTotalStringsSize(), us.getMaxStringCellSize());
        }

        return new DatasetStorageParams(null, null, null, null);
    }
}
