/*
 * Serves an aggregation dataset for BigQuery without holding any rows locally. It keeps the table
 * name or subquery, the field metadata and the data source pair given at construction, and passes
 * them on to query generation and execution. getQueryGenerator turns the metadata into a
 * BigQueryGenerator, and runColumnsQuery sends finished SQL through BigQueryClient, collecting the
 * rows into a query result. The loading, loader-query and iterator entry points report an error
 * through the given error block instead of doing work, so callers can use this storage only
 * through generated column queries.
 */
package com.lorvotor.reportplus.datalayer.providers.bigquery;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.LoaderToQueryResultAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class BigQueryAggregationDatasetStorage implements IDbDatasetStorage {
    private static ILogger logger = LoggerFactory.getInstance().getLogger("BigQueryAggregationDatasetStorage");

    /**
     * Table name or subquery text passed to each generator built by getQueryGenerator.
     */
    private String _tableName;
    /**
     * Field metadata shared by getMetadata and each new generator; the provider may already have
     * appended calculated fields with SQL expressions to it.
     */
    private DatasetMetadata _metadata;
    /**
     * Data source and item passed on to BigQueryClient.runQuery for each columns query.
     */
    private BaseDataSource _ds;
    private BaseDataSourceItem _dsItem;
    private IDataLayerContext _context;
    private IDataLayerUserContext _userContext;

    public BigQueryAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext, String tableName, DatasetMetadata metadata, BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        _context = context;
        _userContext = userContext;
        _tableName = tableName;
        _metadata = metadata;
        _ds = ds;
        _dsItem = dsItem;
    }

    public String getPath()
    {
        return null;
    }

    public void attachDataset(IDbDataset dataset, String alias)
    {
    }

    public void beginLoading(DataLayerErrorBlock errorHandler)
    {
        // Refuses loading up front; the error block is invoked synchronously, so no rows are ever
        // written into this storage.
        errorHandler.invoke(new ReportPlusError("Data loading not supported"));
    }

    public void closeConnection()
    {
    }

    public IDataRow createRow()
    {
        return null;
    }

    public boolean endLoading(DataLayerErrorBlock errorHandler)
    {
        // Returns false along with the error, so callers that check only the result still see the
        // failure.
        errorHandler.invoke(new ReportPlusError("Data loading not supported"));
        return false;
    }

    public DatasetMetadata getMetadata()
    {
        return _metadata;
    }

    public IQueryGenerator getQueryGenerator()
    {
        // A new generator is built on each call from the current table name and metadata, so
        // fields added to the metadata before the call are included.
        return new BigQueryGenerator(_tableName, _metadata);
    }

    public DatasetStats getStats(ArrayList<TableSchemaColumn> schema)
    {
        return null;
    }

    public void merge(IDbDatasetStorage storage)
    {
    }

    public boolean rowFinished(IDataRow row, DataLayerErrorBlock errorHandler)
    {
        return true;
    }

    public boolean supportsSecondaryLoaders()
    {
        return false;
    }

    public void runColumnsQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, int maxRowsToRead, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // The adapter acts as the data loader for this query and accumulates the rows it receives;
        // it is final so the success block below can read it.
        final LoaderToQueryResultAdapter loader = new LoaderToQueryResultAdapter(EngineUtility.datasetStorageParams(_context, requestContext));

        BigQueryClient.runQuery(_context, requestContext, sql, _ds, _dsItem, loader, new DataLayerSuccessBlock() {
            @Override
            public void invoke()
            {
                // Runs only after BigQueryClient reports success, so the result holds every row
                // the adapter received.
                handler.invoke(loader.getQueryResult());
            }
        }, errorHandler);
    }

    public void runCqlLoaderQuery(IDataLayerRequestContext requestContext, String query, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row, ArrayList datasetsAlias, HashMap datasetsByAlias, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
    }

    public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, HashMap parameters, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
    }

    public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
    }

    public void keepData()
    {
    }

    public IDatasetIterator iterator(DataLayerErrorBlock errorHandler)
    {
        // Returns null after reporting the error; callers must not use the iterator once the error
        // block has fired.
        errorHandler.invoke(new ReportPlusError("Iterator not implemented for BigQuery storage"));
        return null;
    }
}
