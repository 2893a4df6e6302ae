/*
 * Acts as a dataset storage that holds no loaded data of its own: loading, merging, stats and
 * iteration either do nothing or report an error through the given error block. Its real work is
 * querying Athena. getQueryGenerator builds the SQL for the table and metadata given at
 * construction. runColumnsQuery then runs that SQL on an Athena client obtained for the data
 * source. The result reaches the caller through a LoaderToQueryResultAdapter, which is read once
 * the client reports success.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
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
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.providers.LoaderToQueryResultAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class AthenaAggregationDatasetStorage implements IDbDatasetStorage {
    private static ILogger logger = LoggerFactory.getInstance().getLogger("AthenaAggregationDatasetStorage");
    
    private String _tableName;
    private DatasetMetadata _metadata;
    private BaseDataSource _ds;
    private IDataLayerContext _context;
    private IDataLayerUserContext _userContext;
    /**
     * _maxRows is passed to every AthenaQueryGenerator that getQueryGenerator creates; no other
     * method in this class reads it.
     */
    private int _maxRows;

    /**
     * Stores each argument as given, with no null or range checks, so later calls depend on the
     * caller supplying valid contexts, metadata and data source.
     */
    public AthenaAggregationDatasetStorage(
        IDataLayerContext context,
        IDataLayerUserContext userContext,
        String tableName,
        DatasetMetadata metadata,
        BaseDataSource ds,
        int maxRows) {
        _context = context;
        _userContext = userContext;
        _tableName = tableName;
        _metadata = metadata;
        _ds = ds;
        _maxRows = maxRows;
    }

    @Override
    public String getPath() {
        // A null path means this storage has no location on disk.
        return null;
    }

    public void attachDataset(IDbDataset dataset, String alias) {
    }

    @Override
    public void beginLoading(DataLayerErrorBlock errorHandler) {
        // The failure is reported through the error block rather than thrown, so a caller that
        // starts loading has to watch the block to learn it was refused.
        errorHandler.invoke(new ReportPlusError("Data loading not supported"));
    }

    public void closeConnection() {
    }

    @Override
    public IDataRow createRow() {
        return null;
    }

    @Override
    public boolean endLoading(DataLayerErrorBlock errorHandler) {
        // Reports the error and also returns false, so a caller that only checks the return value
        // still sees the failure.
        errorHandler.invoke(new ReportPlusError("Data loading not supported"));
        return false;
    }

    public DatasetMetadata getMetadata() {
        return _metadata;
    }

    public IQueryGenerator getQueryGenerator() {
        // Each call builds a new generator from the table name, metadata and row limit fixed at
        // construction, so callers get no state carried over from earlier queries.
        return new AthenaQueryGenerator(_tableName, _metadata, _maxRows);
    }

    public DatasetStats getStats(ArrayList<TableSchemaColumn> schema) {
        return null;
    }

    public void merge(IDbDatasetStorage storage) {
    }

    @Override
    public boolean rowFinished(IDataRow row, DataLayerErrorBlock errorHandler) {
        // Returns true without looking at the row, because rows are never loaded into this
        // storage.
        return true;
    }

    public boolean supportsSecondaryLoaders() {
        return false;
    }

    /**
     * Holds the SQL, the handlers and the adapter behind one final reference, so the anonymous
     * callbacks below can reach them.
     */
    class RunColumnsQueryState {
        public LoaderToQueryResultAdapter loader;
        public String sql;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    public void runColumnsQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, int maxRowsToRead,
            DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final RunColumnsQueryState state = new RunColumnsQueryState();
        state.sql = sql;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        // The adapter is built from storage parameters derived from both contexts, and it is
        // handed to executeQuery as the loader. The success callback later reads the query result
        // from this same instance.
        state.loader = new LoaderToQueryResultAdapter(com.lorvotor.reportplus.datalayer.engine.util.EngineUtility.datasetStorageParams(_context, requestContext));

        // Gets a client for _ds and passes it to the block below; the same error handler receives
        // failures both from getting the client and from the query.
        AthenaUtils.runWithClient(
            _context,
            requestContext,
            _ds,
            null,
            new DataLayerTaskObjectBlock() {
                @Override
                public TaskHandle invoke(Object clientObj) {
                    // Catalog, database and workgroup are read from _ds each time the block runs,
                    // and the client object is expected to be an AthenaClientAdapter.
                    return ((AthenaClientAdapter)clientObj).executeQuery(
                        AthenaProviderModel.dataCatalog(_ds),
                        AthenaProviderModel.database(_ds),
                        state.sql,
                        AthenaProviderModel.workgroup(_ds),
                        state.loader,
                        new DataLayerSuccessBlock() {
                            @Override
                            public void invoke() {
                                // Runs only after executeQuery signals success, so the handler
                                // receives whatever the adapter collected for this SQL.
                                state.handler.invoke(state.loader.getQueryResult());
                            }},
                        state.errorHandler
                    );
                }
            },
            state.errorHandler
        );
    }

    public void runCqlLoaderQuery(IDataLayerRequestContext requestContext, String query, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row,
            ArrayList datasetsAlias, HashMap datasetsByAlias, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // The error block is the only callback invoked; the success handler is never called.
        errorHandler.invoke(new ReportPlusError("Not implemented"));
    }

    public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row,
            DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
    }

    public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, HashMap parameters, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row,
            DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
    }

    @Override
    public void keepData() {
    }

    public IDatasetIterator iterator(DataLayerErrorBlock errorHandler) {
        // The error is reported first and null is then returned, so callers must check for null
        // instead of iterating.
        errorHandler.invoke(new ReportPlusError("Iterator not implemented for Athena storage"));
        return null;
    }

}
