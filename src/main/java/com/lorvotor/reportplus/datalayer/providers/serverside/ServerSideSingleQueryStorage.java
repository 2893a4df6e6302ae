/*
 * Dataset storage that runs a summarization by delegating to the provider rather than executing
 * SQL. runColumnsQuery takes the ServerSideSingleQuery built by the generator and rebuilds a
 * ProviderDataRequest from the original request plus the query's summarization. It copies value
 * sorting onto the selected fields and calls the provider's loadDataWithTotals with a fresh data
 * loader. On success it reads the loader's dataset as a table and returns it together with the
 * totals. On failure it finishes the loader and forwards the error. The SQL-string overload
 * reports "Not supported".
 */
package com.lorvotor.reportplus.datalayer.providers.serverside;

import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetQueryStorage;
import com.lorvotor.reportplus.datalayer.engine.InMemoryQueryResult;
import com.lorvotor.reportplus.datalayer.engine.NoNonsenseAggregationDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.ProviderTotalResults;

import java.util.ArrayList;

public class ServerSideSingleQueryStorage extends NoNonsenseAggregationDbDatasetStorage implements IDbDatasetQueryStorage {
    private IDataLayerContext _context;
    private ServerSideSingleQueryBaseProvider _provider;
    private ProviderDataRequest _request;

    public ServerSideSingleQueryStorage(IDataLayerContext context, ServerSideSingleQueryBaseProvider provider, ProviderDataRequest request) {
        // The base storage receives only the context, with null for its other three arguments; the
        // fields below keep what this class needs.
        super(context, null, null, null);
        _context = context;
        _provider = provider;
        _request = request;
    }

    @Override
    public IQueryGenerator getQueryGenerator() {
        return new ServerSideSingleQueryGenerator();
    }

    @Override
    public void runColumnsQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, int maxRowsToRead, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not supported"));
    }

    @Override
    public void runColumnsQuery(IDataLayerRequestContext requestContext, IQuery iquery, int maxRowsToRead, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // This cast requires the query to come from ServerSideSingleQueryGenerator; any other
        // IQuery type throws ClassCastException.
        final ServerSideSingleQuery query = (ServerSideSingleQuery)iquery;
        final IDataLoader loader = _context.getDataset().getNewDataLoader(false, false, query.getWidgetContext().getUserContext());
        // Takes source, item, cache settings, selected fields and filters from the original
        // request and passes null for the last two arguments. Summarization, max rows and cache
        // key are then set explicitly below.
        ProviderDataRequest newRequest = new ProviderDataRequest(_request.getRequestContext(), _request.getWidgetId(), _request.getDataSource(), _request.getDataSourceItem(), _request.getCacheSettings(), _request.getSelectedFields(), _request.getFilters(), null, null);
        // The summarization comes from the query's data spec, not from the original request.
        newRequest.setSummarization(query.getDataSpec().getSummarizationSpec());
        newRequest.setMaxRows(_request.getMaxRows());
        newRequest.setCacheKey(_request.getCacheKey());
        // This must run after setSummarization, because it reads the spec just set and changes the
        // sorting on Field objects in the new request's selected fields.
        copySorting(newRequest.getSelectedFields(), newRequest.getSummarization());
        _provider.loadDataWithTotals(_context, newRequest, loader, new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object totalsObject) {
        // This cast requires the subclass to pass a ProviderTotalResults, or null, to the success
        // block.
        final ProviderTotalResults totals = (ProviderTotalResults)totalsObject;
        // get all data from the dataset
        IDataset dataset = loader.getDataset();
        // A null max rows becomes 0 before the table is read. For example, a null getMaxRows()
        // gives 0, while a wrapped 500 gives 500.
        final int maxRows = NativeDataLayerUtility.isNullInt(_request.getMaxRows()) ? 0 : NativeDataLayerUtility.unwrapInt(_request.getMaxRows());
        dataset.getTabularData(_context, requestContext, maxRows, new DataLayerInMemoryTableSuccessBlock() {
            @Override
            public void invoke(InMemoryDataTable imTable) {
        // The result pairs the in-memory table with the totals captured by the outer block.
        handler.invoke(new InMemoryQueryResult(imTable, totals));
    }

        }, errorHandler);
    }

        }, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError e) {
        // The loader is finished with false, and any error from finishing is ignored by the empty
        // block. The original error e then goes to the caller.
        loader.finished(false, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError fe) {
    }

        });
        errorHandler.invoke(e);
    }

        });
    }

    /**
     * For each value field that is not calculated and has sorting other than NONE, finds the field
     * with the same name and gives it that sorting. Names with no matching field are skipped. For
     * example, a value Sales sorted descending makes the Sales field descending. A null
     * summarization leaves the fields as they are.
     */
    private static void copySorting(ArrayList<Field> fields, SummarizationSpec summarization) {
        // copy sorting for values to fields before querying
        if (summarization == null) {
            return;
        }for (SummarizationValueField c :summarization.getValues()) {
             if ((!c.getIsCalculated() && c.getSorting() != DashboardSortingType.NONE)) {
                 Field f = DashboardModelUtils.getField(fields, c.getFieldName());
                 if (f != null) {
                     f.setSorting(c.getSorting());
                 }
             }
        }
    }
}
