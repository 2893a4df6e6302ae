/*
 * Postgres aggregation storage specialized for Redshift: it is built with a RedshiftClient and
 * hands out a RedshiftQueryGenerator, so its SQL goes through the Redshift query builder and
 * dataset visitor while the rest stays with the Postgres base class.
 */
package com.lorvotor.reportplus.datalayer.providers.redshift;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.postgres.PostgresAggregationDatasetStorage;

public class RedshiftAggregationDatasetStorage extends PostgresAggregationDatasetStorage {

    public RedshiftAggregationDatasetStorage(IDataLayerContext dataLayerContext,
                        IDataLayerUserContext userContext,
                        String tableName,
                        RedshiftClient client,
                        DatasetMetadata metadata,
                        BaseDataSource ds,
                        BaseDataSourceItem dsItem) {
        // All arguments go to the Postgres base unchanged; the client is typed as RedshiftClient,
        // a PostgresSqlClient subclass.
        super(dataLayerContext, userContext, tableName, client, metadata, ds, dsItem);
    }


    @Override
    public IQueryGenerator getQueryGenerator() {
        // A fresh generator is built on each call from the base class's table name and metadata
        // fields.
        return new RedshiftQueryGenerator(_tableName, _metadata);
    }
}
