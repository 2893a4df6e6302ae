package com.lorvotor.reportplus.datalayer.providers.snowflake;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.sql.BaseJdbcClient;
import com.lorvotor.reportplus.datalayer.providers.sql.BaseSqlAggregationDatasetStorage;

/**
 * SQL aggregation storage whose only Snowflake-specific part is the query generator.
 */
public class SnowflakeAggregationDatasetStorage extends BaseSqlAggregationDatasetStorage {

    /**
     * Initializes a new instance of the SnowflakeAggregationDatasetStorage class
     * @param context          The data layer context.
     * @param userContext      The user context.
     * @param tableName        The table name.
     * @param jdbcClient       The jdbcClient used for accessing the database.
     * @param metadata         The metadata.
     * @param dataSource       The data source.
     * @param dataSourceItem   The data source item.
     */
    public SnowflakeAggregationDatasetStorage(
            IDataLayerContext context,
            IDataLayerUserContext userContext,
            String tableName,
            BaseJdbcClient jdbcClient,
            DatasetMetadata metadata,
            BaseDataSource dataSource,
            BaseDataSourceItem dataSourceItem) {
        super(context, userContext, tableName, jdbcClient, metadata, dataSource, dataSourceItem);

    }

    @Override
    public IQueryGenerator getQueryGenerator() {
        // A new generator is built on every call from the inherited table name and metadata
        // fields. Those fields are passed unchanged to the base constructor.
        return new SnowflakeQueryGenerator(_tableName, _metadata);
    }
}
