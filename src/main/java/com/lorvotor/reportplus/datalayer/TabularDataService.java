/*
 * Answers tabular data, quick-filter and global-filter value requests for dashboard widgets by
 * planning a query, running a chain of request and dataset transformations, and keeping results in
 * the context's dataset, tabular, quick-filter and global-filter caches. Most entry points first
 * get a cache key from CacheKeyGenerator and copy the resource's last-modified time into the
 * request's cache settings. They then either return the cached result, or compute it and store it
 * before calling the success handler. Tabular results go through TaskExecutionUtility so that
 * requests with the same cache key share one computation. Work proceeds through nested callbacks:
 * per-call state classes carry values between them, and each method returns a TaskHandle to which
 * nested tasks are attached.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.Action__2;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.api.BaseDataResult;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValue;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValuesResult;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.ValuesResult;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.FieldWrappedDataLoader;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.GlobalFilterDataLoader;
import com.lorvotor.reportplus.datalayer.engine.GlobalFilterResultBuilder;
import com.lorvotor.reportplus.datalayer.engine.InMemoryFieldDataLoader;
import com.lorvotor.reportplus.datalayer.engine.QuickFilterResultBuilder;
import com.lorvotor.reportplus.datalayer.engine.TabularFieldValuesQueryPlan;
import com.lorvotor.reportplus.datalayer.engine.TabularQueryPlan;
import com.lorvotor.reportplus.datalayer.engine.TabularQueryPlanner;
import com.lorvotor.reportplus.datalayer.engine.TaskExecutionUtility;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.adhoc.AdHocBuilder;
import com.lorvotor.reportplus.datalayer.engine.transformations.IDatasetTransformation;
import com.lorvotor.reportplus.datalayer.engine.transformations.ITabularRequestTransformation;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds no instance fields, only the static logger and filter limit. Every value a request needs
 * lives in per-call state objects or captured locals, so overlapping requests on one instance keep
 * separate state.
 */
public class TabularDataService implements ITabularDataService {
   
    /**
     * Default cap on distinct filter values, used by getFieldValuesMaxRows when user settings give
     * no positive maximum filter size. The planners receive this value plus two, and
     * processValuesResult subtracts two from the limit it is given.
     */
    private static final int FILTER_LIMIT = 3000;
    
    /**
     * Shared by all instances and created once in the static block. runTransformations uses it to
     * log each dataset transformation as it starts.
     */
    private static ILogger logger;

    public TabularDataService() {
    }

    static {
        logger = LoggerFactory.getInstance().getLogger("TabularDataService");
    }

    /**
     * Fills the dataset cache for the request's data source item ahead of a query, without
     * building a table. The work runs in two steps. First the cache key is computed and its
     * last-modified time stored in the cache settings. Only then does
     * preLoadDataForRequestWithCacheKey load and cache the dataset. The returned handle is created
     * here and gains the load task only when the key callback runs, so it starts out empty.
     */
    @Override
    public TaskHandle preLoadData(final IDataLayerContext context, TabularDataServiceRequest request, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // prepare context and handlers
        final IDataLayerContext capturedContext = context;
        final TabularDataServiceRequest capturedRequest = request;
        final DataLayerSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        final TaskHandle capturedTask = new TaskHandle();      
        
        // get cache key for tabular data
        Number pagingPageSize = (capturedRequest.getWidgetRequest() ==  null) ? null: capturedRequest.getWidgetRequest().getPagingPageSize();
        Number pagingStartIndex = (capturedRequest.getWidgetRequest() == null) ? null : capturedRequest.getWidgetRequest().getPagingStartIndex();

        // Paging values are null when no widget request is attached, and are then passed to the
        // key generator as nulls.
        CacheKeyGenerator.getCacheKeyWithFilters(capturedContext, 
                capturedRequest.getRequestContext(), 
                capturedRequest.getDataSource(), 
                capturedRequest.getDataSpec().getDataSourceItem(), 
                capturedRequest.getRequestContext().getDataSources(), 
                new ArrayList<>(), // no need for fields: these are only used to decide if a dataset cached with more fields can be reused
                new ArrayList<>(), //no need for quick filters: this is only used to decide if a dataset cached with more rows can be reused
                false, //no need to handle truncations, as these are not computed in preload
                false, //no need to handle truncations, as these are not computed in preload
                capturedRequest.getMaxRows(), // maxRows: these is used in datasets to decide if a dataset can be reused, or if we need to reload
                pagingPageSize,
                pagingStartIndex,
                new DataLayerCacheKeySuccessBlock() {
            @Override
            public void invoke(String cacheKey, Calendar resourceLastModified) {
                //store resourceLastModified in the cache settings to be used in the query
                capturedRequest.getCacheSettings().setResourceLastModified(resourceLastModified);
                
                // The load task is attached to the handle already returned to the caller, so that
                // handle covers the provider work that starts once the key is known.
                capturedTask.addInternalTask(preLoadDataForRequestWithCacheKey(capturedContext, capturedRequest, cacheKey, capturedHandler, capturedErrorHandler));
            }            
        }, capturedErrorHandler);
        
        return capturedTask;
    }

    
    /**
     * This loads the item's data through the provider and caches the resulting dataset under
     * cacheKey. The handler runs only after the cache has accepted the dataset, or at once when the
     * provider loaded none.
     */
    private static TaskHandle preLoadDataForRequestWithCacheKey(final IDataLayerContext context,
                                                                     final TabularDataServiceRequest request,
                                                                     final String cacheKey, final DataLayerSuccessBlock handler,
                                                                     final DataLayerErrorBlock errorHandler) {
        // prepare context and handler
        final TabularDataServiceRequest capturedRequest = request;
        final String capturedCacheKey = cacheKey;
        final DataLayerSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        // Taken before the loader is created, so the loading time recorded at the end covers
        // loader setup, the provider load and the cache insert.
        final long capturedStartTime = NativeDataLayerUtility.getCurrentTime();

        // prepare data loader and request
        final IDataLoader capturedLoader = context.getDataset().getNewDataLoader(
            false, 
            true, 
            capturedRequest.getRequestContext().getUserContext());
        
        NativeDataLayerUtility.assertTrue(capturedLoader != null, "Failed to get a data loader");
        
        IDataLayerContext capturedDlContext = context;
        ProviderDataRequest tabularRequest = new ProviderDataRequest(
                capturedRequest.getRequestContext(), 
                capturedRequest.getWidgetId(), 
                capturedRequest.getDataSource(), 
                capturedRequest.getDataSpec().getDataSourceItem(), 
                capturedRequest.getCacheSettings(),
                null,
                null,
                null,
                null
                );

        // preload data
        return capturedRequest.getDataProvider().preLoadData(
            capturedDlContext, 
            tabularRequest, 
            capturedLoader, 
            new DataLayerSuccessBlock() {
                @Override
                public void invoke() {
                    // A provider that loads nothing ahead leaves the loader unprepared
                    if (capturedLoader.getPreparedRow() == null) {
                        // On this branch nothing is cached and no rows or loading time are
                        // recorded, but success is still reported to the caller.
                        capturedHandler.invoke();
                        return;
                    }
                    // cache the loaded dataset
                    IDataset dataset = capturedLoader.getDataset();
                    // The row count is recorded before the cache insert, so it appears in the
                    // execution info even if adding the dataset fails.
                    capturedRequest.getRequestContext().getExecutionInfo().setRowsLoaded(capturedLoader.getRowCount());

                    // Return to context queue and store result in data cache
                    capturedDlContext.getCache().getDatasetCache().addDataset(
                        capturedCacheKey, 
                        dataset, 
                        new DataLayerCachedTransformDatasetSuccessBlock() {
                            @Override
                            public void invoke(Object cachedDataset) {
                                // Loading time spans from before loader creation until the cache
                                // accepts the dataset, and the handler runs only after it is set.
                                capturedRequest.getRequestContext().getExecutionInfo().setLoadingTime(
                                    NativeDataLayerUtility.getElapsedMilliseconds(capturedStartTime));
                                capturedHandler.invoke();
                            }
                        }, 
                        capturedErrorHandler);
                }
            }, 
            capturedErrorHandler);
    }

    /**
     * Thin wrapper over getDataForRequest that shapes its result into a
     * TabularDataServiceResponse. When the request prefers a dataset, the raw result is passed on.
     * Otherwise the result must be an IDataTable, which is wrapped in a DataTableResult. Both
     * cases carry the request's widget id and max cells.
     */
    @Override
    public TaskHandle getData(IDataLayerContext context, TabularDataServiceRequest request, final DataLayerTabularServiceSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final TabularDataServiceRequest capturedRequest = request;
        final DataLayerTabularServiceSuccessBlock capturedHandler = handler;
        return getDataForRequest(context, request, new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object result) {
                if (capturedRequest.getIsDatasetPreferred()) {
                    // The dataset-preferred result is passed through untyped. It may be a dataset
                    // or a table, depending on which path produced it, since a cache hit returns a
                    // table.
                    capturedHandler.invoke(new TabularDataServiceResponse(
                                capturedRequest.getWidgetId(), 
                                result, 
                                capturedRequest.getMaxCells()));
                } else { //is table preferred
                    // The cast relies on the table-preferred paths, which hand back an IDataTable
                    // from the cache, the transformations or the ad hoc builder, or an empty
                    // ClientDataTable.
                    DataTableResult datatableResult = new DataTableResult(
                                capturedRequest.getWidgetId(), 
                                (IDataTable) result, 
                                capturedRequest.getMaxCells());
                    capturedHandler.invoke(new TabularDataServiceResponse(
                                capturedRequest.getWidgetId(), 
                                (Object) datatableResult, 
                                capturedRequest.getMaxCells()));
                }
            }
        }, errorHandler);
    }

    /**
     * Carries values across getDataForRequest's nested callbacks; unlike the other state holders
     * it is an inner class. Field r keeps the request returned by the request transformations, so
     * the cache-key callback can both key on it and run the query with it.
     */
    class GetDataForRequestState {
        public TaskHandle task;
        public TabularQueryPlan plan;
        public IDataLayerContext context;
        public TabularDataServiceRequest request;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        public Object r;
    }    

    /**
     * Runs a tabular request in order. Ad hoc hierarchies go to AdHocBuilder. Otherwise a plan is
     * made (or a fixed remote-agent plan is used), the request transformations run, a cache key is
     * computed from the transformed request, and getDataForRequestWithCacheKey fetches or computes
     * the result. Each stage starts from the previous stage's callback, and its task is attached
     * to state.task, which is what the caller receives. Early exits return a fresh handle instead.
     */
    public TaskHandle getDataForRequest(IDataLayerContext context, TabularDataServiceRequest request, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final GetDataForRequestState state = new GetDataForRequestState();
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        state.task = new TaskHandle();

        // add support for adhoc hierarchies
        if (!(state.request instanceof InternalAdHocTabularDataServiceRequest) &&
            (
                DashboardModelUtils.isSummarizedWithDateAdHocHierarchy( state.request.getDataSpec().getSummarizationSpec() ) ||
                DashboardModelUtils.isSummarizedWithAdHocHierarchy( state.request.getDataSpec().getSummarizationSpec() )
            )
        ) {    
            // Internal ad hoc requests skip this branch and go through normal planning. Other
            // requests summarized with a date or regular ad hoc hierarchy are handed over
            // entirely, and the handle returned is the builder's, not state.task.
            return AdHocBuilder.getAdHocData(state.context, this, state.request, new DataLayerDataTableSuccessBlock() {
                @Override
                public void invoke(IDataTable dataTable) {
                    state.handler.invoke((Object) dataTable);
                }
            }, state.errorHandler);
        }

        //prepare data plan
        state.plan = null;
        // Remote-agent requests skip the planner. Their plan holds a single dataset transformation
        // and no request transformations are set on it, and the empty-result check does not apply.
        if (DataLayerService.isRemoteAgentRequest(state.context, state.request.getWidgetRequest())) {
            // create a plan that runs the request on the remote agent
            state.plan = new TabularQueryPlan();
            state.plan.setTransformations(new ArrayList<>());
            state.plan.getTransformations().add(new RemoteAgentDataTransformation());
        } else {
            // prepare data plan
            TabularQueryPlanner planner = new TabularQueryPlanner();
            state.plan = planner.plan(
                    state.context, 
                    state.request, 
                    state.errorHandler);
            // A null plan ends the request here with an unconnected handle. The planner was given
            // the error handler, and the success handler is not called.
            if (state.plan == null) {
                return new TaskHandle();
            }
            
            //return if plan indicates to return an empty result
            if (state.plan.getEmptyResult()) {
                // The empty table is delivered synchronously, before this method returns, and no
                // cache key is computed and no cache is touched.
                state.handler.invoke(ClientDataTable.empty());
                return new TaskHandle();
            }            
        }

        // Request transformations run before any cache work, and the plan built from the original
        // request is reused unchanged for the query.
        state.task.addInternalTask(preProcessRequest(state.context, state.request, state.plan, new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object r) {
                // Stored so the nested key callback reads the transformed request rather than the
                // original one still held in state.request.
                state.r = r;
                // get cache key for tabular data
                CacheKeyGenerator.getCacheKey(state.context, (TabularDataServiceRequest)state.r, new DataLayerCacheKeySuccessBlock() {
                    @Override
                    public void invoke(String cacheKey, Calendar resourceLastModified) {
                        // The query runs on the request returned by the request transformations.
                        // The cache key above is computed from that same request.
                        TabularDataServiceRequest newRequest = (TabularDataServiceRequest)state.r;
                        //store resourceLastModified in the CacheSettings to be used in query execution
                        newRequest.getCacheSettings().setResourceLastModified(resourceLastModified);

                        // The query task joins the same handle as the request-transformation task,
                        // so the caller's handle covers both stages.
                        state.task.addInternalTask(getDataForRequestWithCacheKey(
                            state.context, 
                            newRequest, 
                            state.plan, 
                            cacheKey,
                            state.handler,
                            state.errorHandler
                        ));
                    }
                }, state.errorHandler);
            }
        }, state.errorHandler));

        return state.task;
    }
    
    /**
     * Carries values shared by the four blocks handed to TaskExecutionUtility. The compute block
     * sets isUniqueOperationExecutor and finishBlock. dataTable3 and dataTable hold the table
     * until the cache store finishes, and maxCells and startTimeDS2Tab span the dataset-to-table
     * callback.
     */
    static class GetDataForRequestWithCacheKeyState {
        public boolean isUniqueOperationExecutor;
        public boolean skipCache;
        public long startTime;
        public IDataTable dataTable3;
        public TransformDataset trDataset;
        public int maxCells;
        public long startTimeDS2Tab;
        public ClientDataTable dataTable;
        public IDataLayerContext context;
        public TabularDataServiceRequest request;
        public TabularQueryPlan plan;
        public String cacheKey;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        public Action__1<Object> cacheCallback;
        public boolean runningUniqueOperation;
        public TEUniqueOperationCompletionBlock finishBlock;
    }    

    /**
     * Fetches or computes the tabular result for one cache key through
     * TaskExecutionUtility.execute, which receives four blocks. A lookup block checks the tabular
     * cache and reports through cacheCallback. A compute block runs the plan's dataset
     * transformations and reports through finishBlock. A result block delivers to the handler, and
     * an error block reports failures. Errors from lookup and compute travel as plain Objects and
     * are cast back to ReportPlusError in the error block. Dataset-preferred results are not
     * written to the tabular cache.
     */
    private static TaskHandle getDataForRequestWithCacheKey(final IDataLayerContext context, final TabularDataServiceRequest request, final TabularQueryPlan plan, final String cacheKey, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final GetDataForRequestWithCacheKeyState state = new GetDataForRequestWithCacheKeyState();
        state.context = context;
        state.request = request;
        state.plan = plan;
        state.cacheKey = cacheKey;
        state.handler = handler;
        state.errorHandler = errorHandler;
        // Logged before the shared operation starts, so every caller, including one that only
        // waits for another's result, records the key it used.
        state.request.getRequestContext().getExecutionInfo().addLogEntry("dataCacheKey", state.cacheKey);
        
        //set to true when this request runs the unique operation itself;
        //otherwise it only receives the result of another caller's operation
        state.isUniqueOperationExecutor = false;
        
        // Either flag turns off both the cache read in getCachedTabularData and the cache write in
        // storeTabularDataInCache, and both then call their handler at once.
        state.skipCache = state.request.getCacheSettings().getSkipCache() || state.request.getCacheSettings().getSkipDataCache();
        //run following code as a unique operation:
        //for multiple requests with same operation keys, the operation is executed only once by the first caller
        //and the result of the operation is used by all callers

        state.startTime = NativeDataLayerUtility.getCurrentTime();
        // The operation key is the cache key with a fixed prefix, so requests that produce the
        // same cache key are grouped under one operation.
        return TaskExecutionUtility.getInstance().execute(state.context.getTaskExecutor(),//the task executor
                        "TabularData:" + state.cacheKey,//the operation key
                        new Action__2<Action__1<Object>, Boolean>() {//the block to run in cache job
                            @Override
                            public void invoke(final Action__1<Object> cacheCallback, final Boolean runningUniqueOperation) {
                                //save callback to pass the cached result back
                                state.cacheCallback = cacheCallback;
                                
                                state.runningUniqueOperation = runningUniqueOperation;
                                
                                // check for cached table data
                                getCachedTabularData(
                                    state.context, 
                                    state.cacheKey, 
                                    state.request.getCacheSettings().getNotOlderThan(), 
                                    state.skipCache, 
                                    state.request.getRequestContext().getExecutionInfo(), 
                                    new DataLayerCachedTabularDataSuccessBlock(){
                                        @Override
                                        public void invoke(IDataTable cachedTabularData) {
                                            // Counts hits found by a lookup made while this
                                            // request runs the unique operation. The table is then
                                            // passed on either way, and a null table, from a miss
                                            // or a skipped cache, stands for a miss.
                                            if (state.runningUniqueOperation && cachedTabularData != null) {
                                                state.request.getRequestContext().getExecutionInfo().addMetric("TabularData_cacheHitInUniqueOperation", 1.0);
                                            }
                                            //pass the result back to the Operation executor thread
                                            state.cacheCallback.invoke((Object)cachedTabularData);
                                        }
                                    }, 
                                    new DataLayerErrorBlock() {
                                        @Override
                                        public void invoke(ReportPlusError e) {
                                            // Lookup errors go back through the same callback as
                                            // the table, as a plain Object.
                                            state.cacheCallback.invoke((Object)e);
                                        }
                                    }
                                );
                            }
                        }, new TEUniqueOperationBlock() {
                            @Override
                            public void invoke(TEUniqueOperationCompletionBlock finishBlock) {
                                //accept the finish block provided by operation executor and later call it using this method
                                state.finishBlock = finishBlock;
                                //run the code that computes the Operation's result
                                state.request.getRequestContext().getExecutionInfo().addMetric("TabularDataWait", NativeDataLayerUtility.getElapsedMilliseconds(state.startTime));
                                // Marks this request as the one computing the result, so the
                                // result block does not count it as a hitchride.
                                state.isUniqueOperationExecutor = true;

                                // Transformations start at index zero with no input dataset.
                                // runTransformations reads the first entry without a size check,
                                // so the plan must hold at least one transformation.
                                runTransformations(state.context, state.request, null,
                                    state.plan.getTransformations(), 0, new DataLayerTransformDatasetSuccessBlock() {
                                        @Override
                                        public void invoke(Object result) {
                                            // Dataset-preferred results are handed to waiters
                                            // without being written to the tabular cache. A table
                                            // result is first checked for truncation and then
                                            // converted to a dataset.
                                            if (state.request.getIsDatasetPreferred()) {
                                                if (result instanceof IDataTableResult) {
                                                    // truncated tables are rejected
                                                    IDataTableResult dataTableResult = (IDataTableResult)result;
                                                    // The rejection reports success as false, so waiters
                                                    // receive the error message instead of a dataset.
                                                    if (dataTableResult.getTable().getTruncated()) {
                                                        state.finishBlock.invoke(false, (Object)new ReportPlusError("The resource usage of this request is too high. If possible, apply filters on the data in order to reduce the number of rows/columns in the result."));
                                                        return;
                                                    }

                                                    DataLayerService.convertTableToDataset(state.context, state.request.getRequestContext(), dataTableResult.getTable(), new DataLayerTransformDatasetSuccessBlock() {
                                                        @Override
                                                        public void invoke(Object dataset) {
                                                            state.finishBlock.invoke(true, dataset);
                                                        }
                                                    }, new DataLayerErrorBlock() {
                                                        @Override
                                                        public void invoke(ReportPlusError e) {
                                                            state.finishBlock.invoke(false, (Object)e);
                                                        }
                                                    });
                                                } else {
                                                    // A non-table result is passed on as a
                                                    // TransformDataset; the cast fails for any other
                                                    // type.
                                                    state.finishBlock.invoke(true, (TransformDataset)result);
                                                }
                                            } else {
                                                if (result instanceof IDataTableResult) {
                                                    //store the IDataTableResult in the cache, as IDataTable
                                                    state.dataTable3 = ((IDataTableResult)result).getTable();
                                                    storeTabularDataInCache(
                                                        state.context, 
                                                        state.request, 
                                                        state.cacheKey, 
                                                        state.skipCache, 
                                                        new DataLayerSuccessBlock() {
                                                            @Override
                                                            public void invoke() {
                                                                //pass the data table (not the IDataTableResult) to operation waiters
                                                                state.finishBlock.invoke(true, state.dataTable3);
                                                            }
                                                        }, 
                                                        new DataLayerErrorBlock() {
                                                            @Override
                                                            public void invoke(ReportPlusError e) {
                                                                //pass error to operation waiters
                                                                state.finishBlock.invoke(false, e);
                                                            }
                                                        },
                                                        state.dataTable3);
                                                } else {
                                                    // the result is a TransformDataset; its transposed fields are used for the table
                                                    state.trDataset = (TransformDataset)result;

                                                    // determine the max number of rows:
                                                    //   * take into account the FieldCount
                                                    //   * take into account the maxRows parameter
                                                    // If a pivot table with 0 fields is requested, 0 rows should be exposed, not dependent on maxCells.
                                                    int colCount = (state.trDataset.getDataset().getMetadata().getFields()).size();
                                                    // With 4 fields and maxCells 1000, maxCells stays
                                                    // 1000 and maxRows starts at 250. A maxRows
                                                    // parameter of 100 then lowers it to 100, while one
                                                    // of 400 leaves 250. A null maxCells unwraps to 0,
                                                    // so maxRows starts at 0 and the parameter, if set,
                                                    // is used as is.
                                                    state.maxCells = (colCount == 0) ?  0 : NativeDataLayerUtility.unwrapInt(state.request.getMaxCells(), 0);
                                                    int maxRows = (colCount == 0) ? 0 : (state.maxCells / colCount);
                                                    if (!NativeDataLayerUtility.isNull(state.request.getMaxRows())) {
                                                        int maxRowsParam = NativeDataLayerUtility.unwrapInt(state.request.getMaxRows());
                                                        // When the cell-derived limit is 0 or less, the
                                                        // parameter replaces it instead of being compared,
                                                        // so Math.min never picks that 0.
                                                        if (maxRows <= 0) {
                                                            maxRows = maxRowsParam;
                                                        } else {
                                                            maxRows = Math.min(maxRows, maxRowsParam);
                                                        }
                                                    }

                                                    // Timing starts just before the dataset-to-table
                                                    // conversion and is reported as
                                                    // datasetToTabularDataTime.
                                                    state.startTimeDS2Tab = NativeDateUtility.getCurrentTime();
                                                    state.trDataset.getDataset().getTabularData(state.context, state.request.getRequestContext(), maxRows, 
                                                        new DataLayerInMemoryTableSuccessBlock(){
                                                            @Override
                                                            public void invoke(InMemoryDataTable InMemoryDataTable) {
                                                                state.request.getRequestContext().getExecutionInfo().addMetric("datasetToTabularDataTime", NativeDateUtility.getElapsedMilliseconds(state.startTimeDS2Tab));
                                                                // The table is built from the in-memory rows, the
                                                                // request's spec and the dataset's transposed
                                                                // fields. createDataTable also rewrites the
                                                                // in-memory column labels.
                                                                state.dataTable = TabularDataService.createDataTable(
                                                                    state.context, state.request.getRequestContext(), 
                                                                    InMemoryDataTable, state.request.getDataSpec(), state.trDataset.getTransposedFields());
                                                                
                                                                // Truncation uses the same maxCells as the row
                                                                // limit, which is 0 when the dataset has no fields
                                                                // or the request has no maxCells. It runs before the
                                                                // store, so the cached table matches the one
                                                                // returned.
                                                                state.dataTable.truncateIfNeeded(state.maxCells);

                                                                storeTabularDataInCache(
                                                                    state.context, 
                                                                    state.request, 
                                                                    state.cacheKey, 
                                                                    state.skipCache, 
                                                                    new DataLayerSuccessBlock() {
                                                                        @Override
                                                                        public void invoke() {
                                                                            //pass the data table to operation waiters
                                                                            state.finishBlock.invoke(true, (Object)state.dataTable);
                                                                        }
                                                                    }, 
                                                                    new DataLayerErrorBlock() {
                                                                        @Override
                                                                        public void invoke(ReportPlusError e) {
                                                                            //pass error to operation waiters
                                                                            state.finishBlock.invoke(false, e);
                                                                        }
                                                                    },
                                                                    state.dataTable);
                                                            }
                                                        }, 
                                                        new DataLayerErrorBlock() {
                                                            @Override
                                                            public void invoke(ReportPlusError e) {
                                                                //pass error to operation waiters
                                                                state.finishBlock.invoke(false, e);
                                                            }
                                                        }
                                                    );
                                                }
                                            }
                                        }
                                    }, 
                                    new DataLayerErrorBlock() {
                                        @Override
                                        public void invoke(ReportPlusError e) {
                                            //pass error to operation waiters
                                            state.finishBlock.invoke(false, e);
                                        }
                                    });
                            }
                        }, new Action__2<Object, Boolean>() {
                            @Override
                            public void invoke(Object o, Boolean ownsResult) {
                                //clone the result returned by unique operation, if was hitch-ride operation
                                if (!state.isUniqueOperationExecutor) {
                                    // Counted for any caller whose compute block never ran,
                                    // whether it got a cached table or another caller's result.
                                    state.request.getRequestContext().getExecutionInfo().addMetric("TabularData_hitchride", 1.0);
                                }
                                // A ClientDataTable this caller does not own is copied before
                                // delivery, so callers sharing one computed or cached table each
                                // get their own instance. Other result types, including datasets
                                // and other IDataTable kinds, are passed on as they are.
                                if (!ownsResult && o instanceof ClientDataTable) {
                                    state.handler.invoke((Object)ClientDataTable.copy((ClientDataTable)o));
                                } else {
                                    state.handler.invoke(o);
                                }
                            }
                        }, new ObjectBlock() {
                            @Override
                            public void invoke(Object e) {
                                // Lookup and compute failures both arrive here as Objects. The
                                // blocks above report only ReportPlusError instances as failures.
                                state.errorHandler.invoke((ReportPlusError)e);
                            }
                        });
    }

    /**
     * Reads a table from the tabular cache, passing notOlderThan for the cache to apply. With
     * skipCache the handler gets null at once and no metric is recorded. Otherwise the fetch time
     * is always recorded and the hit flag is set only when a table came back, so a null table is a
     * miss.
     */
    private static void getCachedTabularData(IDataLayerContext context, String cacheKey, Calendar notOlderThan, boolean skipCache, RequestExecutionInformation executionInfo, DataLayerCachedTabularDataSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final RequestExecutionInformation capturedExecutionInfo = executionInfo;
        final DataLayerCachedTabularDataSuccessBlock capturedHandler = handler;
        if (skipCache) {
            capturedHandler.invoke(null);                                
            return;
        }

        final long capturedStartTimeDataCache = NativeDataLayerUtility.getCurrentTime();
        context.getCache().getTabularDataCache().getCachedTabularData(
                cacheKey, 
                notOlderThan, 
                new DataLayerCachedTabularDataSuccessBlock(){
                    @Override
                    public void invoke(IDataTable o) {
                        capturedExecutionInfo.addMetric("dataCacheFetchTime", NativeDataLayerUtility.getElapsedMilliseconds(capturedStartTimeDataCache));
                        if (o != null) capturedExecutionInfo.setDataCacheHit(true);
                        capturedHandler.invoke(o);
                    }
                }, 
                errorHandler
                );
    }    

    /**
     * Writes a table to the tabular cache under cacheKey and calls handler once the cache
     * confirms. With skipCache it calls handler at once and records nothing. Store failures go to
     * errorHandler, so callers waiting on this do not get the table if the write fails.
     */
    private static void storeTabularDataInCache(IDataLayerContext context, 
                                                 final TabularDataServiceRequest request, 
                                                 String cacheKey, 
                                                 boolean skipCache, 
                                                 final DataLayerSuccessBlock handler, 
                                                 DataLayerErrorBlock errorHandler, 
                                                 IDataTable dataTable) {
        final TabularDataServiceRequest capturedRequest = request;
        final DataLayerSuccessBlock capturedHandler = handler;

        if (skipCache) {
            capturedHandler.invoke();
            return;
        }

        final long capturedStartTimeCache = NativeDateUtility.getCurrentTime();
        context.getCache().getTabularDataCache().addData(
                cacheKey, 
                dataTable, 
                new DataLayerSuccessBlock() {
                    @Override
                    public void invoke() {
                        capturedRequest.getRequestContext().getExecutionInfo().addMetric("cacheDataTableTime", NativeDateUtility.getElapsedMilliseconds(capturedStartTimeCache));
                        capturedHandler.invoke();
                    }
                }, 
                errorHandler
        );
    }    
    
    /**
     * Runs the plan's request transformations. With a null or empty list, it calls handler
     * synchronously with the unchanged request and returns a handle not linked to any work.
     */
    private static TaskHandle preProcessRequest(IDataLayerContext context, TabularDataServiceRequest request, TabularQueryPlan plan, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        if (plan.getRequestTransformations() != null && plan.getRequestTransformations().size() > 0) {
            // some transformation must be applied
            return runRequestTransformations(context, request, plan.getRequestTransformations(), 0, handler, errorHandler);
        } else {
            // no transformation should be applied, so just return the same request
            TaskHandle task = new TaskHandle();
            handler.invoke(request);
            return task;
        }
    }

    /**
     * Returns distinct values for a quick filter, using the quick-filter cache unless getSkipCache
     * is set; getSkipDataCache is not checked here. On a miss the values are computed by
     * getFieldDataInternal, stored, and returned only after the store succeeds. On a hit the
     * execution info is flagged and the cached values are returned.
     */
    @Override
    public TaskHandle getFieldData(IDataLayerContext context, TabularDataServiceFieldDataRequest request, final DataLayerQuickFilterSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // prepare context and handlers
        final IDataLayerContext capturedContext = context;
        final TabularDataServiceFieldDataRequest capturedRequest = request;
        final DataLayerQuickFilterSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        if (capturedRequest.getCacheSettings().getSkipCache()) {
            return getFieldDataInternal(capturedContext, capturedRequest, capturedHandler, capturedErrorHandler);
        }
        final TaskHandle capturedTask = new TaskHandle();

        // get cache key for quick filter
        CacheKeyGenerator.getTabularQuickFilterCacheKey(capturedContext, capturedRequest, new DataLayerCacheKeySuccessBlock() {
            @Override
            public void invoke(final String cacheKey, Calendar resourceLastModified) {
                final String capturedCacheKey = cacheKey;
                
                //store resourceLastModified in the cache settings
                capturedRequest.getCacheSettings().setResourceLastModified(resourceLastModified);

                // Bails out early if the result was present in cache;
                // otherwise fetch the data
                capturedContext.getCache().getQuickFilterCache()
                        .getCachedValues(
                        capturedCacheKey,
                        capturedRequest.getCacheSettings().getNotOlderThan(),
                        (DataLayerQuickFilterSuccessBlock) new DataLayerQuickFilterSuccessBlock() {
                            @Override
                            public void invoke(ValuesResult cachedValues) {
                                if (cachedValues == null) {
                                    capturedTask.setInternalTask(getFieldDataInternal(capturedContext, 
                                            capturedRequest, 
                                            (DataLayerQuickFilterSuccessBlock)new DataLayerQuickFilterSuccessBlock() {
                                                @Override
                                                public void invoke(ValuesResult fv) {
                                                    // assign local variable for block capture
                                                    final ValuesResult capturedFv = fv;

                                                    // return to context queue
                                                    capturedContext.getCache().getQuickFilterCache().addValues(capturedCacheKey, capturedFv, (DataLayerSuccessBlock)new DataLayerSuccessBlock(){
                                                        @Override
                                                        public void invoke() {
                                                            // Values reach the caller only after the cache
                                                            // accepts them. A failed store goes to the error
                                                            // handler, and the computed values are not
                                                            // delivered.
                                                            capturedHandler.invoke(capturedFv);
                                                        }
                                                    }, capturedErrorHandler);
                                                }
                                            },
                                            capturedErrorHandler
                                            ));
                                } else {
                                    // set cache hit flag in execution information
                                    capturedRequest.getRequestContext().getExecutionInfo().setDataCacheHit(true);
                                    capturedHandler.invoke(cachedValues);
                                }
                            }
                        }, 
                        capturedErrorHandler);
            }
        }, errorHandler);

        return capturedTask;
    }    
    
    /**
     * State for getFieldDataInternal's callbacks. cancelled is set by the returned handle and
     * checked before the handler runs, and providerTask is kept so cancel can reach the provider
     * load.
     */
    static class GetFieldDataInternalState {
        public boolean cancelled;
        public TabularFieldValuesQueryPlan plan;
        public TaskHandle providerTask;
        public InMemoryFieldDataLoader fieldLoader;
        public Field field;
        public Number maxRows;
        public IDataLayerContext context;
        public TabularDataServiceFieldDataRequest request;
        public DataLayerQuickFilterSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }    

    /**
     * Computes quick-filter values without caching. Either the provider returns distinct values
     * directly into an in-memory field loader, or dataset transformations run and distinct values
     * are read from the resulting dataset. Both branches trim the list through
     * getQuickFilterValuesResult. The returned handle cancels the provider load when there is one.
     * On the transformation branch, cancelling only stops the handler from running, because that
     * chain's handle is not kept.
     */
    private static TaskHandle getFieldDataInternal(final IDataLayerContext context, final TabularDataServiceFieldDataRequest request, final DataLayerQuickFilterSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final GetFieldDataInternalState state = new GetFieldDataInternalState();
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        state.cancelled = false;

        // prepare data view filter plan
        state.plan = null;
        // The remote-agent check uses EditorSupportService here, while the global-filter path uses
        // DataLayerService.
        if (EditorSupportService.isRemoteAgentRequest(state.context, state.request.getOriginalRequest())) {
            // create a plan that runs the request on the remote agent
            state.plan = new TabularFieldValuesQueryPlan();
            state.plan.setTransformations(new ArrayList<>());
            state.plan.getTransformations().add(new RemoteAgentDataTransformation());
        } else {
            // prepare data view filter plan
            TabularQueryPlanner planner = new TabularQueryPlanner();
            // With no positive user setting this is 3002, the 3000 default plus two for detecting
            // truncation; a setting of 500 gives 502.
            int maxRows = getFieldValuesMaxRows(state.context, state.request.getRequestContext());
            state.plan = planner.planQuickFilter(
                    state.context, 
                    state.request, 
                    maxRows, 
                    state.errorHandler);
            // A null plan returns an unconnected handle, and neither handler is called here.
            if (state.plan == null) {
                return new TaskHandle();
            }
        }
        

        // attempt to provide the result
        state.providerTask = null;
        if (state.plan.getResolvedByProvider()) {
            // filter has been resolved by the provider
            state.fieldLoader = new InMemoryFieldDataLoader();
            // The provider writes into the wrapper, and the values are read back from the inner
            // field loader once it finishes.
            FieldWrappedDataLoader dataLoader = new FieldWrappedDataLoader(state.fieldLoader);
            // load distinct values for field
            state.providerTask = state.request.getDataProvider().loadDistinctValues(
                state.context, 
                state.plan.getProviderRequest(), 
                dataLoader, 
                new DataLayerSuccessBlock(){
                    @Override
                    public void invoke() {
                        // A cancel that lands before the provider finishes still suppresses
                        // delivery, since the flag is checked in this callback.
                        if (!state.cancelled) {
                            // convert result to FilterValues
                            ValuesResult valuesResult = new ValuesResult();
                            valuesResult.setValues(
                                QuickFilterResultBuilder.getFilterValues(
                                    state.context, 
                                    state.plan.getField(), 
                                    state.fieldLoader.getValues(),
                                    state.request.getRequestContext().getUserLanguage()));
                            // The plan's maxRows is the limit given to processValuesResult, which
                            // subtracts two before comparing it with the value count.
                            state.handler.invoke(getQuickFilterValuesResult(valuesResult, 
                                state.plan.getMaxRows(),
                                state.plan.getField().getFieldType(),
                                false));
                        }
                    } 
                },
                state.errorHandler);
        } else {
            // run required transformations
            runTransformations(state.context, state.request, null, 
                state.plan.getTransformations(), 0, 
                new DataLayerTransformDatasetSuccessBlock(){
                    @Override
                    public void invoke(Object trDataset) { // either ValuesResult or TransformDataset
                        if (!state.cancelled) {
                            // convert dataset to FilterValues
                            if (trDataset instanceof ValuesResult) {
                                // A ValuesResult from the transformations is handed over without
                                // the truncation and item-type step that the other branch applies.
                                ValuesResult vr = (ValuesResult)trDataset;
                                state.handler.invoke(vr);
                            } else {
                                // obtain quickfilter dataset
                                IDataset dataset = ((TransformDataset)trDataset).getDataset();
                                // Quick filters ask the dataset for no extra fields and do not
                                // keep its original order, and they are limited by the plan's
                                // maxRows.
                                state.field = state.plan.getField();
                                state.maxRows = state.plan.getMaxRows();
                                
                                // get values as table
                                dataset.getFieldDistinctValues(
                                        state.context, 
                                        state.request.getRequestContext(), 
                                        state.field.getFieldName(), 
                                        state.field.getFieldType(), 
                                        null, 
                                        false,
                                        state.maxRows, 
                                        new DataLayerInMemoryTableSuccessBlock(){
                                            @Override
                                            public void invoke(InMemoryDataTable data) {
                                                // convert table to FilterValues
                                                ValuesResult valuesResult = new ValuesResult();
                                                valuesResult.setValues(QuickFilterResultBuilder.getFilterValuesFromData(
                                                    state.context, 
                                                    state.field,
                                                    data,
                                                    state.request.getRequestContext().getUserLanguage()));
                                                state.handler.invoke(getQuickFilterValuesResult(valuesResult, 
                                                    state.maxRows,
                                                    state.field.getFieldType(),
                                                    false));
                                            }
                                        }, 
                                        state.errorHandler);
                            }
                        }
                    }
                }, state.errorHandler);
        }

        // return task handle
        return new TaskHandle(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                // Cancelling sets the flag first, then cancels the provider load if that branch
                // started one.
                state.cancelled = true;
                if (state.providerTask != null) {
                    state.providerTask.cancel();
                }
            }
        });
    }

    /**
     * Returns global-filter values, using the global-filter cache unless getSkipCache is set.
     * loadDateParametersIfNeeded may first write date-range parameters onto the filter's data
     * source item, and the cache key is computed only after that. When the cache is skipped,
     * getGlobalFilterDataInternal runs at once and the date-parameter step does not run. On a miss
     * the values are stored before being returned, and a hit does not set the execution-info hit
     * flag.
     */
    @Override
    public TaskHandle getGlobalFilterData(IDataLayerContext context, TabularDataServiceGlobalFilterRequest request, final DataLayerGlobalFilterSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // prepare context and handlers
        final IDataLayerContext capturedContext = context;
        final TabularDataServiceGlobalFilterRequest capturedRequest = request;
        final DataLayerGlobalFilterSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        if (capturedRequest.getCacheSettings().getSkipCache()) {
            return getGlobalFilterDataInternal(capturedContext, capturedRequest, capturedHandler, capturedErrorHandler);
        }
        final TaskHandle capturedTask = new TaskHandle();

        // get cache key for global filter, load date parameters if needed
        TaskHandle task = loadDateParametersIfNeeded(capturedRequest, capturedContext, new DataLayerBlock(){
            @Override
            public void invoke() {
                // get cache key for global filter
                CacheKeyGenerator.getTabularGlobalFilterCacheKey(capturedContext, capturedRequest, new DataLayerCacheKeySuccessBlock() {
                    @Override
                    public void invoke(final String cacheKey, Calendar resourceLastModified) {
                        final String capturedCacheKey = cacheKey;
                        
                        //store resourceLastModified in the cache settings
                        capturedRequest.getCacheSettings().setResourceLastModified(resourceLastModified);

                        // Bails out early if the result was present in cache;
                        // otherwise fetch the data
                        capturedContext.getCache().getGlobalFilterCache().getCachedValues(capturedCacheKey, capturedRequest.getCacheSettings().getNotOlderThan(), new DataLayerGlobalFilterSuccessBlock() {
                                @Override
                                public void invoke(GlobalFilterValuesResult cachedValues) {
                                    if (cachedValues == null) {
                                        capturedTask.addInternalTask(getGlobalFilterDataInternal(capturedContext, capturedRequest, new DataLayerGlobalFilterSuccessBlock(){
                                                    @Override
                                                    public void invoke(GlobalFilterValuesResult gfv) {
                                                        // assign local variable for block capture
                                                        final GlobalFilterValuesResult capturedGfv = gfv;

                                                        // return to context queue
                                                        capturedContext.getCache().getGlobalFilterCache().addValues(capturedCacheKey, capturedGfv, (DataLayerSuccessBlock)new DataLayerSuccessBlock(){
                                                            @Override
                                                            public void invoke() {
                                                                capturedHandler.invoke(capturedGfv);
                                                            }
                                                        }, capturedErrorHandler);
                                                    }
                                                },
                                                capturedErrorHandler
                                                ));
                                    } else {
                                        capturedHandler.invoke(cachedValues);
                                    }
                                }
                            }, capturedErrorHandler);
                    }
                }, capturedErrorHandler);
            }
        }, capturedErrorHandler);
        // The date-parameter task is attached once the chain is wired, and the load task is added
        // to the same handle from inside the callbacks.
        capturedTask.addInternalTask(task);

        return capturedTask;
    }    

    /**
     * Like the quick-filter state, but holds a GlobalFilterDataLoader that builds the result
     * itself on the provider branch.
     */
    static class GetGlobalFilterDataInternalState {
        public boolean cancelled;
        public TabularFieldValuesQueryPlan plan;
        public TaskHandle providerTask;
        public GlobalFilterDataLoader dataLoader;
        public Field field;
        public Number maxRows;
        public IDataLayerContext context;
        public TabularDataServiceGlobalFilterRequest request;
        public DataLayerGlobalFilterSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Computes global-filter values without caching. It either loads distinct values through the
     * provider, or runs dataset transformations over the request's data request. On the
     * transformation branch, distinct values are read with any additional selected fields, in
     * original order unless the filter sorts by label. They are built into a list, trimmed through
     * processValuesResult and tagged with the included field names. Cancellation works as in
     * getFieldDataInternal.
     */
    private static TaskHandle getGlobalFilterDataInternal(final IDataLayerContext context, final TabularDataServiceGlobalFilterRequest request, final DataLayerGlobalFilterSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final GetGlobalFilterDataInternalState state = new GetGlobalFilterDataInternalState();
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        state.cancelled = false;

        // prepare data view filter plan
        state.plan = null;
        if (DataLayerService.isRemoteAgentRequest(state.context, state.request.getOriginalRequest())) {
            // create a plan that runs the request on the remote agent
            state.plan = new TabularFieldValuesQueryPlan();
            state.plan.setTransformations(new ArrayList<>());
            state.plan.getTransformations().add(new RemoteAgentDataTransformation());
        } else {
            // prepare data view filter plan
            TabularQueryPlanner planner = new TabularQueryPlanner();
            int maxRows = getFieldValuesMaxRows(state.context, state.request.getRequestContext());
            state.plan = planner.planGlobalFilter(
                    state.context, 
                    state.request, 
                    maxRows, 
                    state.errorHandler);
            if (state.plan == null) {
                return new TaskHandle();
            }
        }
        

        // attempt to provide the result
        state.providerTask = null;
        // The loader is given the provider request's max rows minus two, so a provider limit of
        // 502 gives 500. Its result is passed to the handler as is, without processValuesResult.
        if (state.plan.getResolvedByProvider()) {
            // filter has been resolved by the provider
            state.dataLoader = new GlobalFilterDataLoader(
                    state.context, 
                    state.plan.getField(), 
                    NativeDataLayerUtility.unwrapInt(state.plan.getProviderRequest().getMaxRows(), 0) - 2,    // exclude 2 more to detect if truncation was required
                    state.request.getRequestContext().getUserLanguage());

            // load distinct values for global filter
            state.providerTask = state.request.getDataProvider().loadDistinctValues(
                    state.context, 
                    state.plan.getProviderRequest(), 
                    state.dataLoader, 
                    new DataLayerSuccessBlock(){
                        @Override
                        public void invoke() {
                            if (!state.cancelled) {
                                // convert result to FilterValues
                                state.handler.invoke(
                                    state.dataLoader.getResult());
                            }
                        } 
                    },
                    state.errorHandler);
        } else {
            // run required transformations
            runTransformations(state.context, state.request.getDataRequest(), null, 
                    state.plan.getTransformations(), 0, 
                    new DataLayerTransformDatasetSuccessBlock(){
                        @Override
                        public void invoke(Object trDataset) {
                            if (!state.cancelled) {
                                // convert dataset to FilterValues
                                if (trDataset instanceof GlobalFilterValuesResult) {
                                    GlobalFilterValuesResult vr = (GlobalFilterValuesResult)trDataset;
                                    state.handler.invoke(vr);
                                } else {
                                    state.field = state.plan.getField();
                                    // Extra fields requested by the plan are read along with the
                                    // filter field, and the included field names reported later
                                    // come from the resulting columns.
                                    ArrayList<String> additionalSelectedFields = state.plan.getAdditionalSelectedFields();
                                    state.maxRows = state.plan.getMaxRows();

                                    // keep the original ordering unless sorting by label
                                    boolean keepOriginalOrdering = !state.request.getGlobalFilter().getSortByLabel();

                                    // This dataset comes from transformations run on the filter's
                                    // data request, not on the global filter request itself.
                                    IDataset ds = ((TransformDataset)trDataset).getDataset();
                                    ds.getFieldDistinctValues(
                                            state.context, 
                                            state.request.getRequestContext(), 
                                            state.field.getFieldName(), 
                                            state.field.getFieldType(), 
                                            additionalSelectedFields, 
                                            keepOriginalOrdering, 
                                            state.maxRows, 
                                            new DataLayerInMemoryTableSuccessBlock(){
                                                @Override
                                                public void invoke(InMemoryDataTable data) {
                                                    // convert table to FilterValues
                                                    ArrayList<GlobalFilterValue> values = GlobalFilterResultBuilder.loadValues(  
                                                        state.context, 
                                                        data,
                                                        state.field.getFieldName(),
                                                        state.plan.getHierarchical(),
                                                        state.request.getExpansionPath(),
                                                        state.request.getRequestContext().getUserLanguage());

                                                    // build global filter result
                                                    GlobalFilterValuesResult valuesResult = getGlobalFilterValuesResult(values, state.maxRows, state.field.getFieldType(), true);

                                                    // set a list with the simple included fields names (only for top level fields rather than the full path)
                                                    valuesResult.setIncludedFields(GlobalFilterResultBuilder.getFieldNames(data.getDataColumns()));

                                                    state.handler.invoke(valuesResult);

                                                }
                                            }, 
                                            state.errorHandler);
                                }
                            }
                        }
                    }, state.errorHandler);
        }

        // return task handle
        return new TaskHandle(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                state.cancelled = true;
                if (state.providerTask != null) {
                    state.providerTask.cancel();
                }
            }
        });
    }

    /**
     * Writes date-range parameters onto the global filter's data source item, or its resource
     * item, when three conditions hold: the item has tabular data, a date global filter exists,
     * and the provider's metadata lists date filter parameters. The handler runs synchronously
     * when either of the first two checks fails. Otherwise it runs after the parameter lookup,
     * whether or not parameters were set. Only the first date global filter is used, and the item
     * is changed in place.
     */
    private static TaskHandle loadDateParametersIfNeeded(final TabularDataServiceGlobalFilterRequest request, final IDataLayerContext context, final DataLayerBlock handler, DataLayerErrorBlock errorHandler) {
        final TabularDataServiceGlobalFilterRequest capturedRequest = request;
        final IDataLayerContext capturedContext = context;
        final DataLayerBlock capturedHandler = handler;

        TaskHandle taskHandle = new TaskHandle();

        BaseDataSourceItem dsItem = capturedRequest.getGlobalFilter().getDataSpec().getDataSourceItem();
        // Items without tabular data need no date parameters; the handler runs at once and the
        // returned handle stays empty.
        if (!dsItem.getHasTabularData()) {
            capturedHandler.invoke();
            return taskHandle;
        }

        // use the resource item when the data source item has one
        final BaseDataSourceItem capturedTargetItem = (dsItem.getResourceItem() != null) ? dsItem.getResourceItem() : dsItem;
        final DateGlobalFilter capturedFirstDateGlobalFilter = DashboardModelUtils.getFirstDateGlobalFilter(capturedRequest.getGlobalFilters());
        if (capturedFirstDateGlobalFilter == null) {
            // no date global filter added
            capturedHandler.invoke();
            return taskHandle;
        }

        // check if item has date parameters
        BaseDataSource ds = DashboardModelUtils.getDataSource(capturedTargetItem, capturedRequest.getRequestContext());
        // The metadata provider is chosen by the data source's provider id and asked for the
        // target item's parameters.
        IMetadataProvider mdProvider = DataLayerService.getMetadataProvider(capturedContext, ds.getProvider());
        MetadataProviderParametersRequest rq = new MetadataProviderParametersRequest(ds, capturedTargetItem);
        taskHandle.addInternalTask(mdProvider.getParameters(capturedContext, rq, new DataLayerPropertyDescriptorListSuccessBlock() {
            @Override
            public void invoke(ArrayList<PropertyDescriptor> parameters) {
                // The range is computed only when the provider reports date filter parameters, and
                // its from and to values are stored under the engine's date filter parameter
                // names.
                if (DataLayerService.containsDateFilterParameters(parameters)) {
                    // set the date range of the first date global filter as parameters
                    DateRange filterRange = FilterUtility.computeDateTimeRange(capturedFirstDateGlobalFilter, 0, true, capturedContext, capturedRequest.getRequestContext());
                    capturedTargetItem.getParameters().setObjectValue(EngineConstants.paramDateFilterFrom, filterRange.getFrom());
                    capturedTargetItem.getParameters().setObjectValue(EngineConstants.paramDateFilterTo, filterRange.getTo());
                }
                // Reached after every successful lookup, so callers continue whether or not date
                // parameters were found.
                capturedHandler.invoke();
            }
        }, errorHandler));

        return taskHandle;
    }


    /**
     * Turns the user's maximum filter size into the row limit for filter planning. A positive
     * setting is used as is, while null, zero or negative falls back to FILTER_LIMIT. Two is added
     * in both cases, so a setting of 200 gives 202 and no setting gives 3002.
     */
    private static int getFieldValuesMaxRows(IDataLayerContext context, IDataLayerRequestContext requestContext) {
        Number maxRowsSetting = getMaxFilterSize(context, requestContext);

        // add two to do truncation detection
        int intMaxRows = NativeNullableUtility.unwrapInt(maxRowsSetting, 0);
        return (intMaxRows > 0 ? intMaxRows : FILTER_LIMIT) + 2;
    }    
    
    /**
     * Per-step state: each recursive call makes its own, so index, start and task belong to one
     * transformation.
     */
    static class RunTransformationsState {
        public IDatasetTransformation transformation;
        public TaskHandle task;
        public long start;
        public IDataLayerContext context;
        public TabularDataServiceRequest request;
        public ArrayList transformations;
        public int index;
        public DataLayerTransformDatasetSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Runs dataset transformations one at a time by recursion. The step at index transforms the
     * given dataset, its timing is recorded under the transformation name plus Time, and its
     * result becomes the input of the next step. Every result except the last is cast to
     * TransformDataset; the last may be any object, such as a ValuesResult, and goes to handler.
     * index must be within the list. Each next step's handle is added to this step's handle.
     */
    private static TaskHandle runTransformations(IDataLayerContext context, TabularDataServiceRequest request, TransformDataset dataset, final ArrayList transformations, final int index, final DataLayerTransformDatasetSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final RunTransformationsState state = new RunTransformationsState();
        state.context = context;
        state.request = request;
        state.transformations = transformations;
        state.index = index;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        //run the transformation
        state.transformation = (IDatasetTransformation)state.transformations.get(state.index);
        state.task = new TaskHandle();
        state.start = NativeDataLayerUtility.getCurrentTime();

        logger.debug("Running transformation {} for widgetId: {}", state.transformation.getTransformationName(), state.request.getWidgetId());
        state.task.addInternalTask(state.transformation.transform(
            state.context, 
            state.request, 
            dataset, 
            new DataLayerTransformDatasetSuccessBlock(){
                @Override
                public void invoke(Object resultDataset) {
                    // A step whose handle reports cancelled drops its result: no metric is
                    // recorded, no next step starts and the handler is not called.
                    if (state.task.getIsCancelled()) {
                        return;
                    }
                    state.request.getRequestContext().getExecutionInfo().addMetric(state.transformation.getTransformationName() + "Time", NativeDataLayerUtility.getElapsedMilliseconds(state.start));

                    //go to next transformation
                    final int newIndex = state.index + 1;
                    if (newIndex < state.transformations.size()) {
                        state.task.addInternalTask(runTransformations(state.context, state.request, (TransformDataset)resultDataset, state.transformations, newIndex, state.handler, state.errorHandler));
                    } else {
                        //call handler with last result dataset
                        //finished
                        state.handler.invoke(resultDataset);
                    }
                }
            }, 
            state.errorHandler));

        return state.task;
    }    

    /**
     * Per-step state for request transformations. currentTask is replaced as the chain advances,
     * so cancel reaches the step now running.
     */
    static class RunRequestTransformationsState {
        public ITabularRequestTransformation transformation;
        public boolean cancelled;
        public TaskHandle currentTask;
        public long start;
        public IDataLayerContext context;
        public TabularDataServiceRequest request;
        public ArrayList transformations;
        public int index;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Runs request transformations in sequence, feeding each returned request to the next and the
     * final request to handler. Unlike runTransformations, it returns a new handle whose cancel
     * sets a flag and cancels currentTask. currentTask first holds this step's transformation task
     * and, once the next step starts, that step's handle. A cancelled step's callback returns
     * before recording timing or continuing.
     */
    private static TaskHandle runRequestTransformations(final IDataLayerContext context, 
                                                        TabularDataServiceRequest request, 
                                                        final ArrayList transformations, 
                                                        final int index, 
                                                        final DataLayerObjectSuccessBlock handler, 
                                                        DataLayerErrorBlock errorHandler) {
        final RunRequestTransformationsState state = new RunRequestTransformationsState();
        state.context = context;
        state.request = request;
        state.transformations = transformations;
        state.index = index;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        //run the transformation
        state.transformation = (ITabularRequestTransformation)state.transformations.get(state.index);
        state.cancelled = false;
        state.currentTask = null;
        state.start = NativeDataLayerUtility.getCurrentTime();
        
        state.currentTask = state.transformation.transform(
            state.context, 
            state.request, 
            new DataLayerObjectSuccessBlock(){
                @Override
                public void invoke(Object resultRequest) {
                    if (state.cancelled) return;
                    state.request.getRequestContext().getExecutionInfo().addMetric(state.transformation.getTransformationName() + "Time", NativeDataLayerUtility.getElapsedMilliseconds(state.start));

                    //go to next transformation
                    final int newIndex = state.index + 1;
                    if (newIndex < state.transformations.size()) {
                        state.currentTask = runRequestTransformations(state.context, (TabularDataServiceRequest)resultRequest, 
                                                                      state.transformations, newIndex, state.handler, state.errorHandler);
                    } else {
                        //call handler with last request returned by transformation 
                        //finished
                        state.handler.invoke(resultRequest);
                    }
                }
            }, 
            state.errorHandler);
        
        return new TaskHandle(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                state.cancelled = true;
                if (state.currentTask != null) {
                    state.currentTask.cancel();
                }
            }
        });        
    }    
    
    /**
     * Loads a data source item fully through its table provider, stores the loaded dataset in the
     * dataset cache, and then reports the loader's dataset statistics. The provider must be an
     * ITableDataProvider; a missing provider or another type goes to the error handler with a
     * fresh handle. The cache key is built with null fields, filters, max rows and paging, unlike
     * preLoadData's empty lists and request limits. The returned handle is new and not linked to
     * the load.
     */
    public TaskHandle getDataStats(
        final IDataLayerContext context,
        DataStatsRequest request,
        final DataLayerStatsSuccessBlock handler,
        final DataLayerErrorBlock errorHandler
    ) {
        // prepare context and handlers
        final IDataLayerContext capturedContext = context;
        final DataStatsRequest capturedRequest = request;
        final DataLayerStatsSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;

        NativeDataLayerUtility.assertTrue(capturedRequest != null, "No DataStatsRequest provided");

        RequestContext requestContext = capturedRequest.getContext();
        BaseDataSource dataSource = capturedRequest.getDataSource();
        final BaseDataSourceItem capturedDataSourceItem = capturedRequest.getDataSourceItem();

        NativeDataLayerUtility.assertTrue(requestContext != null, "No RequestContext provided");
        NativeDataLayerUtility.assertTrue(dataSource != null, "No DataSource provided");
        NativeDataLayerUtility.assertTrue(capturedDataSourceItem != null, "No DataSourceItem provided");
        
        if (dataSource == null) {
            capturedErrorHandler.invoke(new ReportPlusError("DataSource not found: "+capturedDataSourceItem.getDataSourceId()));
            return new TaskHandle();
        }

        // get data provider
        String providerId = dataSource.getProvider();
        IDataProvider dataProvider = capturedContext.getDataProvider(providerId);
        
        if (dataProvider == null) {
            capturedErrorHandler.invoke(new ReportPlusError("No data provider found: "+providerId));
            return new TaskHandle();
        }
        
        if (!(dataProvider instanceof ITableDataProvider)) {
            capturedErrorHandler.invoke(new ReportPlusError("DataProvider is not a table provider"));
            return new TaskHandle();
        }
        
        final ITableDataProvider tabularDataProvider = (ITableDataProvider)dataProvider;

        // prepare data loader and request
        final IDataLayerContext capturedContext2 = context;
        final IDataLoader capturedLoader = capturedContext2.getDataset().getNewDataLoader(
            true, 
            true, 
            capturedRequest.getContext().getUserContext());
        
        NativeDataLayerUtility.assertTrue(capturedLoader != null, "Failed to get a data loader");
        
        ProviderDataRequest tabularRequest = new ProviderDataRequest(
                requestContext, 
                capturedRequest.getWidgetId(), 
                dataSource, 
                capturedDataSourceItem, 
                capturedRequest.getCacheSettings(), 
                null,
                null,
                null,
                null
                );                        
        // loadData is used here, where preLoadData calls the provider's preLoadData, and no
        // prepared-row check is made before caching.
        tabularDataProvider.loadData(
            capturedContext2, 
            tabularRequest, 
            capturedLoader, 
            new DataLayerSuccessBlock() {
                @Override
                public void invoke() {
                    // store result in data cache
                    CacheKeyGenerator.getCacheKeyWithFilters(
                            capturedContext2, 
                            capturedRequest.getContext(), 
                            capturedRequest.getDataSource(), 
                            capturedDataSourceItem, 
                            capturedRequest.getContext().getDataSources(), 
                            null, 
                            null, 
                            false, // no need to handle truncations as we are not storing the request results
                            false, // no need to handle truncations as we are not storing the request results
                            null, //maxRows
                            null, //pagingPageSize
                            null, //pagingStartIndex
                            new DataLayerCacheKeySuccessBlock(){
                                @Override
                                public void invoke(String cacheKey, Calendar resourceLastModified) {
                                    //no need to assign resourceLastModified to CacheSettings since we are adding a dataset to cache

                                    capturedContext2.getCache().getDatasetCache()
                                            .addDataset(cacheKey, capturedLoader.getDataset(), 
                                                    new DataLayerCachedTransformDatasetSuccessBlock() {
                                                            @Override
                                                            public void invoke(Object cachedDataset) {
                                                            // Stats are read from the loader only after the
                                                            // cache has accepted its dataset. A cache error goes
                                                            // to the error handler, and no stats are returned.
                                                            capturedHandler.invoke(capturedLoader.getDatasetStats());
                                                            }
                                                    },	capturedErrorHandler);	
                                }
                            },
                            capturedErrorHandler
                    );
                }
            }, 
            capturedErrorHandler);
        
        return new TaskHandle();
    }    
    

    /**
     * Builds the client table. getResultMetadata runs first because it also rewrites the in-memory
     * columns: their labels and, for date min or max measures, their values and type. The cell
     * builder then reads those updated columns along with the row count, totals row and truncation
     * flag.
     */
    public static ClientDataTable createDataTable(IDataLayerContext context, IDataLayerRequestContext requestContext, 
                                                  InMemoryDataTable imTable, TabularDataSpec spec, 
                                                  ArrayList<Field> transposedFields) {
        ArrayList<TableColumn> columns = getResultMetadata(imTable, spec);

        return ClientDataTableFactory.createDataTableWithCells(context, requestContext, columns, 
                                                               imTable.getDataColumns(), 
                                                               imTable.getRowCount(), 
                                                               imTable.getHasTotalsRow(), 
                                                               imTable.getTruncated(),
                                                               transposedFields);
    }

    /**
     * Builds table columns for the result. For a summarized spec it lays out pivot columns: the
     * first row field, then row fields from index adhocFields+1 on, then one measure column for
     * each remaining data column, cycling through the visible values. With rows A, B, C and D, two
     * ad hoc fields, values V1 and V2 and six data columns, the columns are A, D, V1, V2, V1, V2.
     * Labels are copied onto the data columns, so the pivot list needs an entry for each data
     * column; extra entries are dropped.
     */
    public static ArrayList<TableColumn> getResultMetadata(InMemoryDataTable data, TabularDataSpec spec) {
        SummarizationSpec summarization = spec.getSummarizationSpec();
        // Transposed specs resolve columns against their transposed field list, for pivot columns
        // and plain columns alike.
        ArrayList<Field> activeFields = spec.getIsTransposed() ? spec.getTransposedFields() : spec.getFields();
        
        if (DashboardModelUtils.isSummarized(summarization)) {
            ArrayList<TableColumn> newColumns = new ArrayList<TableColumn>();

            int currentVisibleColumn = 0;
            ArrayList<SummarizationDimensionField> rows = summarization.getRows();
            ArrayList<SummarizationValueField> values = DashboardModelUtils.getVisibleValues(summarization.getValues());

            // fill + rows; the startSpecColumn keeps track of template columns in the pivot table:
            //  - date hierachies when adhoc hierarchies are used; in that case, their count is trimmed because the actual request uses a separate 'totals' query to fetch totals
            //  - the column representing the 'Field (total)' row header
            if (!DashboardModelUtils.isEmptySummarizationFieldsArray(rows)) {
                // Pivot row columns are added only when the summarization has row fields; with
                // none, value columns start at data column 0.
                int rowFieldCount = rows.size();
                    
                int adhocFields = DashboardModelUtils.getAdhocFieldCount(summarization);
                newColumns.add(getColumnForSummarizationRow(rows.get(0), activeFields));
                // Row 0 always gets a column and rows 1 to adhocFields are skipped, so with no ad
                // hoc fields every row gets a column.
                int startSpecColumn = adhocFields + 1;
                currentVisibleColumn = 1;
                for (int r = startSpecColumn; r < rowFieldCount; r++) {
                    newColumns.add(getColumnForSummarizationRow(rows.get(r), activeFields));
                    currentVisibleColumn++;
                }
            }

            // get the value columns
            if (!DashboardModelUtils.isEmptySummarizationValuesArray(values)) {
                int valueCount = values.size();
                int visibleColumns = data.getColumnCount();
                int valueVisibleColumn = 0;
                for (int c = currentVisibleColumn; c < visibleColumns; c++) {
                    // Values repeat in order across the remaining data columns: the nth value
                    // column uses value n modulo the value count.
                    SummarizationValueField valueField = values.get(valueVisibleColumn % valueCount);
                    newColumns.add(getColumnForSummarizationValue(valueField, data.getDataColumn(currentVisibleColumn), activeFields));
                    currentVisibleColumn++;
                    valueVisibleColumn++;
                }
            }

            // fix column labels
            int columnCount = data.getColumnCount();
            // Every data column takes the label of the pivot column at the same position,
            // replacing any label it had.
            for (int c = 0; c < columnCount; c++) {
                DataColumn dataColumn = data.getDataColumn(c);
                dataColumn.label = newColumns.get(c).getLabel();
            }

            // truncate columns beyond the data column count
            if (newColumns.size() > columnCount) {
                ArrayList<TableColumn> finalColumns = new ArrayList<TableColumn>();
                for (int c = 0; c < columnCount; c++) {
                    finalColumns.add(newColumns.get(c));
                }
                newColumns = finalColumns;
            }

            return newColumns;
        }
        
        //create columns by copy:
        ArrayList<TableColumn> newColumns = new ArrayList<TableColumn>();

        // Without summarization, each data column is matched by name to a spec field. A missing
        // data column label is filled from the field's label, then its name, then the column name.
        // The table column's label and type come from the field when found, otherwise from the
        // data column.
        int columnCount = data.getColumnCount();

        for (int c = 0; c < columnCount; c++) {
            DataColumn dataColumn = data.getDataColumn(c);
			Field field = DashboardModelUtils.getField(activeFields, dataColumn.name);
            FieldTableColumn newColumn = new FieldTableColumn();
            newColumn.setName(dataColumn.name);
            newColumn.setSourceField(field);
			if (dataColumn.label == null) {
				if (field != null) {
					dataColumn.label = field.getFieldLabel() != null ? field.getFieldLabel() : field.getFieldName();
				} else {
					dataColumn.label = dataColumn.name;
				}
			}
            if (field != null) {
				newColumn.setLabel(field.getFieldLabel() != null ? field.getFieldLabel() : field.getFieldName());
				newColumn.setType(field.getFieldType());
            } else {
				newColumn.setLabel(dataColumn.label);
				newColumn.setType(dataColumn.type);
			}
            newColumns.add(newColumn);
        }

        return newColumns;        
    }

    /**
     * Builds a pivot row column named after the row field. When that field is not among the active
     * fields, the column has no source field, keeps its default label and is typed STRING1.
     */
    private static PivotDimensionColumn getColumnForSummarizationRow(SummarizationDimensionField rowField, 
                                                                     ArrayList<Field> activeFields) {
        PivotDimensionColumn column = new PivotDimensionColumn();
        column.setName(rowField.getFieldName());
        column.setDimensionField(rowField);
        Field sourceField = DashboardModelUtils.getField(activeFields, rowField.getFieldName());
        column.setSourceField(sourceField);
        if (sourceField != null) {
            column.setLabel(DashboardModelUtils.getFieldDisplayName(sourceField));
            column.setType(sourceField.getFieldType());
        } else {
            // generic column, with same name as field
            column.setType(DashboardDataType.STRING1);
        }
        return column;
    }

    /**
     * Builds a measure column from a result column, labelled with the result column's label or,
     * when that is null, its name. For a min or max over a date, date-time or time field, it
     * changes the result column in place. Each value becomes a date-time label (NaN becomes null),
     * values is cleared and the type is set to the field's type, so the measure column takes that
     * type too.
     */
    private static PivotMeasureColumn getColumnForSummarizationValue(SummarizationValueField valueField, 
                                                                     DataColumn resultColumn, 
                                                                     ArrayList<Field> activeFields) {
        PivotMeasureColumn column = new PivotMeasureColumn();
        column.setName(resultColumn.name);
        column.setLabel(resultColumn.label == null ? resultColumn.name : resultColumn.label);
        column.setValueField(valueField);
        if (valueField.getFieldName() != null) {
            column.setSourceField(DashboardModelUtils.getField(activeFields, valueField.getFieldName()));
        }
        // Min and max of a date or time field are aggregated as Unix seconds; the column gets the
        // field's type and the dates back.
        DashboardDataType sourceType = column.getSourceField() == null ? null : column.getSourceField().getFieldType();
        if (resultColumn.values != null && (valueField.getAggregationType() == DashboardAggregationType.MIN || valueField.getAggregationType() == DashboardAggregationType.MAX)
                && (sourceType == DashboardDataType.DATE || sourceType == DashboardDataType.DATE_TIME || sourceType == DashboardDataType.TIME)) {
            resultColumn.labels = new Object[resultColumn.values.length];
            for (int r = 0; r < resultColumn.values.length; r++) {
                resultColumn.labels[r] = Double.isNaN(resultColumn.values[r]) ? null : NativeDataLayerUtility.getDateTimeFromUnixTimestamp((long) resultColumn.values[r]);
            }
            resultColumn.values = null;
            resultColumn.type = sourceType;
        }
        column.setType(resultColumn.type);
        column.setIsTotalColumn(resultColumn.getIsTotalColumn());
        return column;
    }

    /**
     * Quick-filter values are trimmed and typed through the ValuesResult branch of
     * processValuesResult; getFieldDataInternal always passes false here.
     */
    private static ValuesResult getQuickFilterValuesResult(ValuesResult valuesResult,
                                                           Number maxRows,
                                                           DashboardDataType fieldType,
                                                           boolean isGlobalFilter) {
        return (ValuesResult)processValuesResult(valuesResult, maxRows, fieldType, isGlobalFilter);
        
    }

    /**
     * Wraps the list in a new GlobalFilterValuesResult before trimming; the caller passes true, so
     * the global-filter branch is taken.
     */
    private static GlobalFilterValuesResult getGlobalFilterValuesResult(ArrayList<GlobalFilterValue> valuesResultList,
                                                           Number maxRows,
                                                           DashboardDataType fieldType,
                                                           boolean isGlobalFilter) {
        GlobalFilterValuesResult valuesResult = new GlobalFilterValuesResult();
        valuesResult.setValues(valuesResultList);
        return (GlobalFilterValuesResult)processValuesResult(valuesResult, maxRows, fieldType, isGlobalFilter);
    }
    
    /**
     * Trims a values result to two fewer than maxRows and sets its item type. With maxRows 502, at
     * most 500 values are kept: 501 or more are cut to the first 500 and the result is flagged
     * truncated, while 500 or fewer are left as they are. A null or zero maxRows sets no limit.
     * isGlobalFilter must match the result's class, since each branch casts to it.
     */
    private static BaseDataResult processValuesResult(BaseDataResult valuesResult,
                                                           Number maxRows,
                                                           DashboardDataType fieldType,
                                                           boolean isGlobalFilter) {
        int thisMaxRows = NativeNullableUtility.unwrapInt(maxRows, 0);
        
        // if limit is 0 we need to show all rows. 
        int maxAllowedRows = thisMaxRows > 0
                                ? thisMaxRows - 2
                                : Integer.MAX_VALUE;
        
        if (isGlobalFilter) {
            GlobalFilterValuesResult parseValueResult = (GlobalFilterValuesResult)valuesResult;
            ArrayList<GlobalFilterValue> truncatedResultList = new ArrayList<GlobalFilterValue>();            
            if (parseValueResult.getValues().size() > maxAllowedRows) {
                for (int i = 0; i < maxAllowedRows; i++) {
                    truncatedResultList.add(parseValueResult.getValues().get(i));
                }                
                parseValueResult.setValues(truncatedResultList);
                parseValueResult.setIsDataTruncated(true);
            }
        } else {
            ValuesResult parseValueResult = (ValuesResult)valuesResult;
            ArrayList<FilterValue> truncatedResultList = new ArrayList<FilterValue>();            
            if (parseValueResult.getValues().size() > maxAllowedRows) {
                for (int i = 0; i < maxAllowedRows; i++) {
                    truncatedResultList.add(parseValueResult.getValues().get(i));
                }                
                parseValueResult.setValues(truncatedResultList);
                parseValueResult.setIsDataTruncated(true);
            }
        }
        // The item type is set whether or not truncation happened.
        valuesResult.setItemType(fieldType);
        return valuesResult;
    }    

    /**
     * Reads the maximum filter size from the user's settings. Returns null when the context has no
     * settings service or the user has no settings; otherwise returns whatever the settings hold,
     * which may itself be null.
     */
    private static Number getMaxFilterSize(IDataLayerContext context, IDataLayerRequestContext requestContext) {
        IUserSettingsService userSettingsService = context.getUserSettingsService();
        if (userSettingsService != null) {
            UserSettings userSettings = userSettingsService.getUserSettings(requestContext.getUserContext());
            if (userSettings != null) {
                return userSettings.getMaxFilterSize();
            }
        }
        return null;
    }    
    
}
