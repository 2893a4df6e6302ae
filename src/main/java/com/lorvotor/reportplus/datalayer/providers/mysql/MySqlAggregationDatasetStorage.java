/*
 * Aggregation storage for MySQL built on the shared SQL aggregation storage, adding a MySQL query
 * generator. It also adds a runColumnsQuery overload that unpacks an SqlQuery into its text,
 * parameters and result fields before delegating to the base overload.
 */
package com.lorvotor.reportplus.datalayer.providers.mysql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.SqlQuery;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetQueryStorage;
import com.lorvotor.reportplus.datalayer.providers.sql.BaseSqlAggregationDatasetStorage;

public class MySqlAggregationDatasetStorage extends BaseSqlAggregationDatasetStorage implements IDbDatasetQueryStorage {
    public MySqlAggregationDatasetStorage(IDataLayerContext context,
                                          IDataLayerUserContext userContext,
                                          String tableName, MySqlClient client,
                                          DatasetMetadata metadata,
                                          BaseDataSource dataSource,
                                          BaseDataSourceItem dataSourceItem) {
        super(context, userContext, tableName, client, metadata, dataSource, dataSourceItem);
    }

    @Override
    public IQueryGenerator getQueryGenerator() {
        // A new generator is built on every call from the table name and metadata held by the base
        // class.
        return new MySqlQueryGenerator(_tableName, _metadata);
    }

    /**
     * Takes the query itself, so the filter values of MySqlQueryBuilder reach the statement as
     * parameters.
     */
    public void runColumnsQuery(IDataLayerRequestContext requestContext, IQuery query, int maxRows, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // The cast requires an SqlQuery; any other IQuery implementation fails here with
        // ClassCastException.
        SqlQuery sqlQuery = (SqlQuery) query;
        // Passing the parameters separately keeps filter values out of the SQL text and binds them
        // on the statement.
        runColumnsQuery(requestContext, sqlQuery.getQuery(), sqlQuery.getParameters(), query.getResultFields(), maxRows, handler, errorHandler);
    }
}
