/*
 * Stores aggregation datasets in a SQL Server table. It reuses the generic SQL aggregation storage
 * for everything except query generation, where it supplies a SQL Server query generator.
 */
package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.sql.BaseSqlAggregationDatasetStorage;

public class MsSqlAggregationDatasetStorage extends BaseSqlAggregationDatasetStorage {
    public MsSqlAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext, String tableName, MsSqlClient client, DatasetMetadata metadata, BaseDataSource ds, BaseDataSourceItem dsItem) {
        // Every argument, including the SQL Server client, is passed unchanged to the base
        // storage, which keeps the table name and metadata read below.
        super(context, userContext, tableName, client, metadata, ds, dsItem);
    }

    public IQueryGenerator getQueryGenerator() {
        // A new generator is built on each call, bound to the table name and dataset metadata that
        // the base class stored from the constructor.
        return new MsSqlQueryGenerator(this._tableName, this._metadata);
    }
}
