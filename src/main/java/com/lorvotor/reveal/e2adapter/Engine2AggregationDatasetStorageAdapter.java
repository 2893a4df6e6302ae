/*
 * Runs column queries for the aggregation dataset storage through an Engine2AdapterQueryRunner and
 * an IQueryInterpreterConnector instead of through SQL text. For each query a fresh data loader is
 * taken from the context's dataset. A DummyQuery's fields, filters and summarization become a
 * SummarizationNode, and the runner executes that node against a loader prepared with the schema
 * the transformer built. A DummyFiltersQuery goes through Engine2ConnectorAdapter.loadData. In
 * both cases a shared success block reads the loader's dataset back as an in-memory table and
 * wraps it as the result.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetQueryStorage;
import com.lorvotor.reportplus.datalayer.engine.InMemoryQueryResult;
import com.lorvotor.reportplus.datalayer.engine.NoNonsenseAggregationDbDatasetStorage;
import com.lorvotor.reveal.core.IQueryInterpreterConnector;
import com.lorvotor.reveal.core.query.SummarizationNode;

import java.util.ArrayList;

public class Engine2AggregationDatasetStorageAdapter extends NoNonsenseAggregationDbDatasetStorage implements IDbDatasetQueryStorage {
    private IQueryInterpreterConnector connector;
    private Engine2AdapterQueryRunner queryRunner;

    public Engine2AggregationDatasetStorageAdapter(Engine2AdapterQueryRunner queryRunner, IDataLayerContext dataLayerContext, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, IQueryInterpreterConnector connector) {
        super(dataLayerContext, dataSource, dataSourceItem, null);
        this.queryRunner = queryRunner;
        this.connector = connector;
    }

    /**
     * Each call builds a new generator, and nothing is cached.
     */
    public IQueryGenerator getQueryGenerator() {
        return new Engine2AdapterQueryGenerator();
    }

    public void runColumnsQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, int maxRowsToRead, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // SQL text is never run here: the error handler is always invoked and the success handler
        // never is.
        errorHandler.invoke(new ReportPlusError("This is not a sql-based provider"));
    }

    public void runColumnsQuery(final IDataLayerRequestContext requestContext, IQuery query, final int maxRowsToRead, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // Both branches fill this one loader. The success block below reads its dataset, which
        // ties the result to the data this loader collected.
        final IDataLoader loader = this._dataLayerContext.getDataset().getNewDataLoader(false, false, requestContext.getUserContext());
        DataLayerSuccessBlock successBlock = new DataLayerSuccessBlock() {
            public void invoke() {
                IDataset dataset = loader.getDataset();
                // maxRowsToRead is passed on again when the table is read back. The result wraps
                // that table with null as its second value.
                dataset.getTabularData(Engine2AggregationDatasetStorageAdapter.this._dataLayerContext, requestContext, maxRowsToRead, new DataLayerInMemoryTableSuccessBlock() {
                    public void invoke(InMemoryDataTable imTable) {
                        handler.invoke(new InMemoryQueryResult(imTable, null));
                    }
                }, errorHandler);
            }
        };
        if (query instanceof DummyQuery) {
            DummyQuery actualQuery = (DummyQuery)query;
            ArrayList selectedFields = actualQuery.getDataSpec().getFields();
            ArrayList filters = actualQuery.getFilters();
            SummarizationSpec summSpec = actualQuery.getDataSpec().getSummarizationSpec();
            runColumnsQuery(this.queryRunner, this._dataLayerContext, requestContext, this.connector, loader, this._dataSource, this._dataSourceItem, selectedFields, filters, summSpec, maxRowsToRead, successBlock, errorHandler);
        } else if (query instanceof DummyFiltersQuery) {
            DummyFiltersQuery fq = (DummyFiltersQuery)query;
            Engine2ConnectorAdapter.loadData(this.connector, this.queryRunner, this._dataLayerContext, requestContext, this._dataSource, this._dataSourceItem, fq.getSelectedFields(), fq.getFilters(), loader, null, null, successBlock, errorHandler);
        } else {
            // Any other IQuery type fails by throwing, not through errorHandler.
            throw new RuntimeException("Unexpected IQuery implementation");
        }

    }

    /**
     * This static path builds the engine query, prepares the loader and then runs it. The handler
     * takes no arguments, so callers read the results from the loader.
     */
    public static void runColumnsQuery(Engine2AdapterQueryRunner queryRunner, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, IQueryInterpreterConnector connector, IDataLoader loader, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, ArrayList<Field> selectedFields, ArrayList<Field> filters, SummarizationSpec summSpec, int maxRowsToRead, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final IDataLoader activeLoader = loader;
        final DataLayerErrorBlock activeErrorBlock = errorHandler;
        // Starts empty and goes first to transform and then to prepare, so whatever transform puts
        // in it becomes the loader's schema.
        ArrayList schema = new ArrayList();
        WidgetRequestToQueryTransformer widTrans = new WidgetRequestToQueryTransformer(dataLayerContext, requestContext, true);
        // A maxRowsToRead of 0 becomes null, so the transformer gets no row limit. A value of 500
        // is passed through as 500.
        SummarizationNode engine2Query = widTrans.transform(summSpec, selectedFields, filters, maxRowsToRead == 0 ? null : maxRowsToRead, schema, null);
        // If prepare returns null, the method stops before running the query, and this method
        // calls neither handler nor errorHandler.
        if (activeLoader.prepare(schema, dataLayerContext, activeErrorBlock) == null) {
            return;
        }

        queryRunner.run(dataLayerContext.getServiceLocatorFactory().create(dataLayerContext, requestContext), connector, dataSource, dataSourceItem, engine2Query, activeLoader, selectedFields, handler, new DataLayerErrorBlock() {
            public void invoke(ReportPlusError e) {
                // On failure the loader is first finished as unsuccessful, and any error from that
                // step is ignored. Only after that is the original error forwarded to the caller.
                activeLoader.finished(false, new DataLayerErrorBlock() {
                    public void invoke(ReportPlusError fe) {
                    }
                });
                activeErrorBlock.invoke(e);
            }
        });
    }
}
