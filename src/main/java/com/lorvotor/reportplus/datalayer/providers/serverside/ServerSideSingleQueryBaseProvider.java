/*
 * Base class for providers that answer a summarized widget with one server-side load instead of
 * running generated SQL. getAggregationDataset does not fetch anything: it wraps the request in a
 * ServerSideSingleQueryStorage inside a DbDataset and hands that dataset to the handler. The
 * actual load happens later, when that storage calls back into the abstract loadDataWithTotals,
 * which each subclass implements. loadData goes through the same abstract method and discards the
 * totals object. The protected helpers let subclasses fill a ProviderTotalResults and list the
 * value fields that need totals.
 */
package com.lorvotor.reportplus.datalayer.providers.serverside;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ITableAggregationDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.ProviderTotalResults;
import com.lorvotor.reportplus.datalayer.engine.db.DbDataset;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ServerSideSingleQueryBaseProvider extends BaseDataProvider implements ITableAggregationDataProvider {
    // Initializes a new instance of the ServerSideSingleQueryBaseProvider class
    protected ServerSideSingleQueryBaseProvider() {
    }
    private static ILogger logger = LoggerFactory.getInstance().getLogger("ServerSideSingleQueryBaseProvider");

    @Override
    public TaskHandle getAggregationDataset(IDataLayerContext context, ProviderDataRequest dataRequest, ArrayList<Field> sortedCalculatedFields, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // The storage keeps the context, this provider and the request, and the provider is called
        // only when the dataset later runs its columns query.
        ServerSideSingleQueryStorage storage = new ServerSideSingleQueryStorage(context, this, dataRequest);
        DbDataset dataset = new DbDataset(storage);
        // The handler is invoked synchronously, before this method returns, and the returned
        // TaskHandle is a new object not linked to any pending work.
        handler.invoke(dataset);
        return new TaskHandle();
    }

    @Override
    public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization) {
        // Accepts every combination of data source, item and summarization without inspecting any
        // of the arguments.
        return true;
    }

    @Override
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest dataRequest, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // Plain loads share the totals-aware path: the subclass receives an adapter block that
        // ignores the totals object and calls the argument-less success handler.
        return loadDataWithTotals(context, dataRequest, loader, new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object o) {
        handler.invoke();
}

        }, errorHandler);
    }

    /// Load data from the provider and return the total results
    public abstract TaskHandle loadDataWithTotals(IDataLayerContext context, ProviderDataRequest dataRequest, IDataLoader loader, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler);

    /**
     * Leaves totalResults untouched when the grand total row is hidden. Otherwise it stores
     * totalCells as the grand total cells and, when the summarization has at least one column,
     * sets new empty maps for row and column totals.
     */
    protected void loadTotalResults(ProviderTotalResults totalResults, SummarizationSpec summarization, ArrayList totalCells) {
        // do not add any totals to results if we are not showing grand total row
        if (summarization.getHideGrandTotalRow()) {
            return;
        }
        totalResults.setGrandTotalCellsResult(totalCells);
        // prepare total row summary
        if (summarization != null && summarization.getColumns().size() > 0) {
            totalResults.setTotalRowResult(new HashMap<>());
            totalResults.setTotalColumnResult(new HashMap<>());
        }
    }

    /// Build an array of all field names we need to load totals for
    protected ArrayList<String> getRequiredTotalFields(ProviderDataRequest dataRequest) {
        ArrayList<String> list = new ArrayList<String>();
        SummarizationSpec summarization = dataRequest.getSummarization();
        if (summarization == null || summarization.getValues() == null) {
            return null;
        }
        // get only non calculated values
        ArrayList<SummarizationValueField> values = DashboardModelUtils.getNonCalculatedValueFields(summarization);
        for (SummarizationValueField vf : values) {
             list.add(vf.getFieldName());
        }
        return list.size() == 0 ? null : list;
    }
}
