/*
 * Dataset storage that runs column queries through an ISqlClient and builds SQL generators for its
 * dataset. A column query sends the SQL and the converted fields to the client, which fills a
 * fresh LoaderToQueryResultAdapter. When the client reports success, the loader's result goes to
 * the caller's handler; failures go straight to the error handler. Query generators are
 * DefaultSqlQueryGenerator instances built from the dataset metadata and the two factories held
 * here.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.LoaderToQueryResultAdapter;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;

import java.util.ArrayList;

public class BaseAggregationDbDatasetStorage extends NoNonsenseAggregationDbDatasetStorage
{

    /**
     * The client and both factories are set once in the constructor and reused by every call.
     */
    private ISqlClient _sqlClient;
    private IQueryBuilderFactory _queryBuilderFactory;
    private IQueryVisitorFactory _queryVisitorFactory;

    public BaseAggregationDbDatasetStorage(IDataLayerContext context, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, DatasetMetadata datasetMetadata, ISqlClient sqlClient, IQueryBuilderFactory queryBuilderFactory, IQueryVisitorFactory queryVisitorFactory)
    {
        super(context, dataSource, dataSourceItem, datasetMetadata);

        _sqlClient = sqlClient;
        _queryBuilderFactory = queryBuilderFactory;
        _queryVisitorFactory = queryVisitorFactory;
    }

    @Override
    public void runColumnsQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, int maxRowsToRead, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final DataLayerObjectSuccessBlock successHandler = handler;
        // Each call gets its own loader, so the rows of one query stay apart from another's. The
        // success callback captures the loader so it can read the finished result.
        final LoaderToQueryResultAdapter loader = new LoaderToQueryResultAdapter(EngineUtility.datasetStorageParams(_dataLayerContext, requestContext));

        // The client takes dashboard Field objects, so the dataset fields are converted first.
        ArrayList<Field> convertedFields = EngineUtility.toFieldList(fields);
        _sqlClient.runDataQuery(_dataLayerContext, requestContext, _dataSource, _dataSourceItem, sql, convertedFields, loader, new DataLayerSuccessBlock()
        {
            @Override
            public void invoke()
            {
                // The result is read only inside the success callback, after the client has
                // finished filling the loader.
                successHandler.invoke(loader.getQueryResult());
            }
        }, errorHandler);

    }

    @Override
    public IQueryGenerator getQueryGenerator()
    {
        // A new generator is built on every call, using the table name taken from the dataset
        // metadata.
        return new DefaultSqlQueryGenerator(_datasetMetadata.getTableName(), _datasetMetadata, _queryBuilderFactory, _queryVisitorFactory);
    }
}
