/*
 * Routes data-layer requests for widget data, quick filter values, global filter values, data
 * stats, resources, cache dates and metadata to the tabular or XMLA data services, the resource
 * manager or metadata providers. Widget data follows a fixed chain: an optional data-model
 * augmentation, a rewrite of blended or server-aggregated specs, conversion of XMLA specs that a
 * provider serves as tabular, then cloning and adjusting the spec for the visualization before the
 * service query. Results come back as a data table or are converted into a dataset. Several entry
 * points run their work on the context's task executor and return a TaskHandle that collects the
 * nested tasks, and many callbacks check its cancellation flag before reporting. A missing data
 * source, provider or required filter is reported to the caller's error block and ends the request
 * early.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.Caster;
import com.lorvotor.controls.ExecutionBoolBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceBasedGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.PostTransformation;
import com.lorvotor.reportplus.dashboardmodel.QuickFilter;
import com.lorvotor.reportplus.dashboardmodel.ResourceDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValue;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValuesResult;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.WidgetFieldDataRequest;
import com.lorvotor.reportplus.datalayer.engine.BindingSupport;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.InMemoryDataset;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.engine.PostTransformationService;
import com.lorvotor.reportplus.datalayer.engine.TabularQueryPlanner;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.eventtracker.EventTrackerConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DataLayerService implements IDataLayerService {
    /**
     * Static and shared by every instance. Debug entries trace the timing of widget and global
     * filter requests, and info entries record errors and results dropped because their task was
     * cancelled.
     */
    private static ILogger _logger = LoggerFactory.getInstance().getLogger("DataLayerService");

    /**
     * Serves tabular widget data, preloads, quick filter values and global filter values. The
     * constructor creates it through NativeDataLayerUtility, and it is protected, so a subclass
     * can read or replace it.
     */
    protected ITabularDataService tabularService;
    /**
     * Serves XMLA widget data, quick filter values and global filter values, and its cache is the
     * one clearServiceCache clears. getXmlaService hands it out unless the provider is an
     * IXmlaDataServicePretender with its own adapter.
     */
    protected IXmlaDataService xmlaService;
    /**
     * Takes over widgets whose VisualizationDataSpec qualifies. It is built with a reference back
     * to this service and to the XMLA service.
     */
    private VisualizationDataService visualizationDataService;
    /**
     * Applies a widget's post-transformation to a finished data table, in the datatable path of
     * getWidgetDataInternal only.
     */
    private PostTransformationService postTransformationService;
    /**
     * Performs the provider resource loads started by loadResource.
     */
    private ResourceManager resourceManager;

    /**
     * Creation order matters: the XMLA service is created before VisualizationDataService because
     * that constructor receives it. Moving the XMLA line below would hand it null.
     */
    public DataLayerService() {
        tabularService = NativeDataLayerUtility.createTabularDataService();
        xmlaService = NativeDataLayerUtility.createXmlaDataService();
        postTransformationService = new PostTransformationService();
        visualizationDataService = new VisualizationDataService(this, xmlaService);
        resourceManager = new ResourceManager();
    }

    /**
     * Tells whether the request must be forwarded to a remote agent. It is true only when this
     * context is not itself running as a remote agent and the request's resource-or-main data
     * source is flagged as remote agent. A null request or a null data source yields false.
     * getRoot uses it to choose between the on-premise service and a local metadata call.
     */
    public static boolean isRemoteAgentRequest(IDataLayerContext context, IDataLayerDataSourceRequest request) {
        if (request == null) {
            return false;
        }
        BaseDataSource resOrMainDs = request.getResourceOrMainDataSource();
        return !context.getIsRemoteAgent() && resOrMainDs != null && resOrMainDs.isRemoteAgent();
    }

    /**
     * Returns the dimensions-and-measures view for a data source. A provider that implements
     * IXmlaDataServicePretender supplies its own adapter. Any other provider, including a null one
     * because instanceof fails on null, falls back to the shared xmlaService.
     */
    protected IXmlaDimensionsAndMeasures getXmlaService(BaseDataSource ds, final IDataLayerContext context) {
        if (context.getDataProvider(ds.getProvider()) instanceof IXmlaDataServicePretender) {
            return ((IXmlaDataServicePretender) context.getDataProvider(ds.getProvider())).xmlaDataServiceAdapter();
        }

        return this.xmlaService;
    }

    /**
     * Looks up, on the task executor, when a data source item's downloaded resource was cached.
     * For a resource-based item, the download cache key is built from the attached resource item,
     * or from the item itself when none is attached, and the download cache then reports the date
     * to the given handlers. For any other item the handler receives null and the cache is not
     * touched.
     */
    @Override
    public void getCachedResourceDate(final IDataLayerContext context, final CachedResourceDateRequest request, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        TaskHandle task = new TaskHandle();

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {

            @Override
            public void invoke() {
                if (DashboardModelUtils.isDsItemResourceBased(request.getDataSourceItem())) {
                    BaseDataSourceItem dsItem = null;
                    if (request.getDataSourceItem().getResourceItem() == null) {
                        dsItem = request.getDataSourceItem();
                    } else {
                        dsItem = request.getDataSourceItem().getResourceItem();
                    }

                    // Key generation reports through a callback, so the cache lookup runs inside
                    // its success block. A key failure goes to errorHandler and the cache is never
                    // queried.
                    CacheKeyGenerator.getDownloadCacheKey(context, request.getContext(), request.getDataSource(), dsItem, new DataLayerStringSuccessBlock() {
                        @Override
                        public void invoke(String cacheKey) {
                            context.getCache().getDownloadCache().getCachedResourceDate(cacheKey, handler, errorHandler);
                        }
                    }, errorHandler);
                } else {
                    handler.invoke(null);
                }
            }
        }, errorHandler);
    }

    /**
     * Warms the tabular service for a widget without returning rows. Only TabularDataSpec widgets
     * trigger work, and they use the widget's spec as it is: no binding fields, no cloning and no
     * quick filter context. Any other spec completes through handler at once. When the request
     * cannot be built, the error has already been reported and an empty TaskHandle is returned.
     */
    @Override
    public TaskHandle preLoadWidgetData(IDataLayerContext context, WidgetDataRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        TaskHandle task = new TaskHandle();
        if (request.getWidget().getDataSpec() instanceof TabularDataSpec) {
            TabularDataServiceRequest tabularRequest = getTabularRequest(context, request, (TabularDataSpec) request.getWidget().getDataSpec(), null, errorHandler);
            if (tabularRequest == null) {
                return task;
            }

            tabularRequest.setAggregateInMemory(request.getAggregateInMemory());
            tabularRequest.setMaxRows(request.getMaxRows());
            tabularRequest.setMaxCells(request.getMaxCells());
            // Mk formatting is ignored unless the visualization is present and is not a grid. For
            // example, a grid widget or one with no settings sets the flag to true.
            tabularRequest.setIgnoreMkFormatting(!DataLayerService.visualizationSupportsMk(request.getWidget().getVisualizationSettings()));

            task.setInternalTask(this.tabularService.preLoadData(context, tabularRequest, handler, errorHandler));
        } else {
            // Non-tabular widgets have nothing to preload, so success is reported synchronously
            // and the returned handle has no internal task.
            handler.invoke();
        }

        return task;

    }

    /**
     * Delivers the result as a data table. Only the datatable handler is set, so in the main
     * pipeline getWidgetDataInternal applies post-transformations and preprocess renames on this
     * path.
     */
    @Override
    public TaskHandle getWidgetData(final IDataLayerContext context, final WidgetDataRequest request, DataLayerWidgetSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        return getWidgetDataInternal(context, request, handler, null, errorHandler);
    }

    /**
     * Delivers the result as a dataset. Only the dataset handler is set, which also marks the
     * tabular request as dataset-preferred. In the main pipeline, post-transformations and
     * preprocess renames are not applied on this path.
     */
    @Override
    public TaskHandle getWidgetDataset(final IDataLayerContext context, final WidgetDataRequest request, DataLayerTransformDatasetSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        return getWidgetDataInternal(context, request, null, handler, errorHandler);
    }

    /**
     * Holds the state shared by the nested callbacks of getWidgetDataInternal, with one instance
     * per call. Anonymous classes capture only effectively final locals, so values that are
     * reassigned as the pipeline advances (request, result, preProcessContext) live here instead.
     */
    class GetWidgetDataInternalClosure {
        public TaskHandle task;
        public long startTime;
        public DataLayerErrorBlock errorHandler;

        public DataLayerWidgetSuccessBlock handlerDatatable;
        public DataLayerTransformDatasetSuccessBlock handlerDataset;

        public WidgetDataRequest request;
        /**
         * Rename map filled by preProcessDataSpec for converted XMLA specs. When it is non-empty,
         * it is applied to the result table through a DataTableView.
         */
        public HashMap preProcessContext;

        public IDataLayerContext context;
        /**
         * The caller's request, used for logging, execution info and post-transformations. request
         * starts out equal to it and may be replaced by an augmented or digested copy, which is
         * the one actually queried.
         */
        public WidgetDataRequest originalRequest;
        /**
         * The caller's handlers before wrapping. The public entry points set either the datatable
         * or the dataset one, and the wrapped versions below forward to them after the timing and
         * cancellation checks.
         */
        public DataLayerWidgetSuccessBlock handlerDatatableOrig;
        public DataLayerTransformDatasetSuccessBlock handlerDatasetOrig;
        public DataLayerErrorBlock errorHandlerOrig;

        /**
         * Stored by the datatable wrapper before its cancellation check, so the
         * post-transformation callback can rebuild a result with the original widget id and max
         * cells.
         */
        public IDataTableResult result;
    }

    /**
     * Runs the widget pipeline in order: data-model augmentation, digestion of blended or
     * server-aggregated specs, preprocessing of XMLA specs that a provider serves as tabular, then
     * the per-spec query. The returned handle is created first and gathers each nested task
     * through addInternalTask. The wrapped handlers check closure.task.getIsCancelled(), measure
     * total time from startTime, log slow widgets and drop results or errors that arrive after
     * cancellation.
     */
    private TaskHandle getWidgetDataInternal(final IDataLayerContext context, final WidgetDataRequest originalRequest, DataLayerWidgetSuccessBlock handlerDatatableOrig, DataLayerTransformDatasetSuccessBlock handlerDatasetOrig, DataLayerErrorBlock errorHandlerOrig) {

        GetWidgetDataInternalClosure closure = new GetWidgetDataInternalClosure();

        closure.context = context;
        closure.originalRequest = originalRequest;

        closure.handlerDatatableOrig = handlerDatatableOrig;
        closure.handlerDatasetOrig = handlerDatasetOrig;
        closure.errorHandlerOrig = errorHandlerOrig;

        closure.task = new TaskHandle();

        //if we have VisualizationDataSpec => use only visualization data service
        if (closure.originalRequest.getWidget().getVisualizationDataSpec() != null &&
                (closure.originalRequest.getWidget().getVisualizationDataSpec().getAllColumns().size() > 0 || closure.originalRequest.getWidget().getDataSpec() instanceof ResourceDataSpec)) {//for the resource the empty viz data spec is option
            // A non-empty VisualizationDataSpec, or any VisualizationDataSpec on a
            // ResourceDataSpec, skips every step below. No timing or cancellation wrapper applies
            // here. The original handlers are passed on; a dataset is converted from the table.
            return visualizationDataService.getWidgetData(closure.context, closure.originalRequest, closure.handlerDatatableOrig != null ? closure.handlerDatatableOrig
                    : result -> convertTableToDataset(context, originalRequest.getContext(), result.getTable(), handlerDatasetOrig, errorHandlerOrig), closure.errorHandlerOrig);
        }


        // Timing starts here, after the visualization shortcut, so the totals recorded below cover
        // augmentation, digestion, preprocessing and the query itself.
        closure.startTime = NativeDataLayerUtility.getCurrentTime();

        _logger.debug("Calling GetWidgetData for widget {}", closure.originalRequest.getWidget().getTitle());

        // Wraps the caller's error block. Errors for a cancelled task are only logged and never
        // forwarded, so a caller that cancelled receives neither success nor failure.
        closure.errorHandler = new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError e) {
                if (closure.task.getIsCancelled()) {
                    _logger.info("Error in cancelled task, getting data for widget {}. Error: {}", closure.originalRequest.getWidget().getTitle(), e);
                    return;
                }

                _logger.info("Error getting data for widget {}. Error: {}", closure.originalRequest.getWidget().getTitle(), e);
                closure.errorHandlerOrig.invoke(e);
            }
        };

        closure.handlerDatatable = null;
        if (closure.handlerDatatableOrig != null) {
            closure.handlerDatatable = new DataLayerWidgetSuccessBlock() {
                @Override
                public void invoke(IDataTableResult result) {
                    closure.result = result;
                    if (closure.task.getIsCancelled()) {
                        _logger.info("Got data for cancelled task, widget {} datatable with Execution Info: {}", closure.originalRequest.getWidget().getTitle(), closure.originalRequest.getContext().getExecutionInfo());
                        return;
                    }

                    // Elapsed time is stored in the original request's execution info before
                    // logMoreDataIfNeeded reads it. Reversing these two steps would compare a
                    // stale total against the one-minute threshold.
                    closure.originalRequest.getContext().getExecutionInfo().setTotalTime(NativeDataLayerUtility.getElapsedMilliseconds(closure.startTime));
                    _logger.debug("Got widget {} datatable with Execution Info: {}", closure.originalRequest.getWidget().getTitle(), closure.originalRequest.getContext().getExecutionInfo());
                    logMoreDataIfNeeded(closure.originalRequest);

                    ArrayList<PostTransformation> postTransformations = closure.originalRequest.getWidget().getPostTransformations();
                    // Post-transformations run only in this datatable path. A null or empty list
                    // passes the result through unchanged. A non-empty list replaces the table and
                    // keeps the original widget id and max cells.
                    if (postTransformations != null && postTransformations.size() > 0) {
                        getPostProcessedTable(closure.context, postTransformations, closure.originalRequest.getWidget().getVisualizationSettings(), closure.result.getTable(),
                                closure.originalRequest.getContext(), new DataLayerDataTableSuccessBlock() {
                                    @Override
                                    public void invoke(IDataTable newTable) {
                                        IDataTableResult newResult = new DataTableResult(closure.result.getWidgetId(), newTable, closure.result.getMaxCells());
                                        closure.handlerDatatableOrig.invoke(newResult);
                                    }
                                }, closure.errorHandler);
                    } else {
                        closure.handlerDatatableOrig.invoke(closure.result);
                    }
                }
            };
        } else {
            closure.handlerDatatable = null;
        }

        closure.handlerDataset = null;
        if (closure.handlerDatasetOrig != null) {
            // Dataset wrapper with the same cancellation, timing and slow-widget logging as the
            // datatable wrapper. The dataset is forwarded as it is, with no post-transformation.
            closure.handlerDataset = new DataLayerTransformDatasetSuccessBlock() {
                @Override
                public void invoke(Object result) {
                    if (closure.task.getIsCancelled()) {
                        _logger.info("Got data for cancelled task, widget {} dataset with Execution Info: {}", closure.originalRequest.getWidget().getTitle(), closure.originalRequest.getContext().getExecutionInfo());
                        return;
                    }

                    closure.originalRequest.getContext().getExecutionInfo().setTotalTime(NativeDataLayerUtility.getElapsedMilliseconds(closure.startTime));
                    _logger.debug("Got widget {} dataset with Execution Info: {}", closure.originalRequest.getWidget().getTitle(), closure.originalRequest.getContext().getExecutionInfo());
                    logMoreDataIfNeeded(closure.originalRequest);

                    closure.handlerDatasetOrig.invoke(result);
                }
            };
        } else {
            closure.handlerDataset = null;
        }

        // applyDataModel receives the widget's spec as a TabularDataSpec and calls back with the
        // spec to use. Everything else in the pipeline runs inside this callback.
        applyDataModel(closure.context, closure.originalRequest.getContext(),
                Caster.dynamicCast(closure.originalRequest.getWidget().getDataSpec(), TabularDataSpec.class),
                new Action__1<TabularDataSpec>() {
                    @Override
                    public void invoke(TabularDataSpec augmentedTDS) {
                        closure.request = closure.originalRequest;
                            /*
                             * Augmented data spec NULL meaning the request was not to be augmented
                             * Otherwise, we override the request's widget's data spec with the augmented one
                             */
                        if (augmentedTDS != null) {
                            // The widget is cloned and the request copied, so the augmented spec
                            // is set only on the copy sent onward and not on the caller's widget.
                            Widget widget = (Widget) closure.originalRequest.getWidget().clone();
                            widget.setDataSpec(augmentedTDS);
                            closure.request = closure.originalRequest.copyWithWidget(widget);
                        }

                        // Rewrites blended specs into one the services can query. A null result
                        // means the rewrite failed, and the pipeline stops here without invoking
                        // any handler itself.
                        closure.request = DataLayerService.digestibleRequest(closure.context, closure.request, closure.errorHandler);
                        if (closure.request == null) {
                            return;
                        }

                        NativeDataLayerUtility.assertTrue(closure.request.getWidget() != null, "Widget is required");
                        NativeDataLayerUtility.assertTrue(closure.request.getContext() != null, "WidgetContext is required");

                        //register the pre-process context
                        closure.preProcessContext = new HashMap<>();
                        // A fresh rename map per call is registered in the closure before
                        // preprocessing fills it. preProcessDataSpec may replace the request's
                        // widget with one holding a tabular spec, which
                        // getWidgetDataInternalForSpec then reads from closure.request.
                        closure.task.addInternalTask(preProcessDataSpec(closure.context, closure.request, true, closure.preProcessContext, new ExecutionBoolBlock() {
                            @Override
                            public void invoke(boolean wasPreprocessed) {

                                IDataLayerUserContext userContext = closure.originalRequest.getContext().getUserContext();

                                TaskHandle th;
                                // When preprocessing took the conversion path, datatable results
                                // are wrapped so the rename map is applied, while the dataset
                                // handler is passed unwrapped either way. A conversion that
                                // produced no spec still reports true, and an empty map then
                                // leaves the result untouched.
                                if (wasPreprocessed) {
                                    DataLayerWidgetSuccessBlock applyingHandlerDatatable = null;
                                    if (closure.handlerDatatable != null) {
                                        applyingHandlerDatatable = new DataLayerWidgetSuccessBlock() {
                                            @Override
                                            public void invoke(IDataTableResult result) {
                                                closure.handlerDatatable.invoke(applyPreProcessContext(closure.context, result, closure.preProcessContext));
                                            }
                                        };
                                    }

                                    th = getWidgetDataInternalForSpec(closure.context, userContext, closure.request, applyingHandlerDatatable, closure.handlerDataset, closure.errorHandler);
                                } else {
                                    th = getWidgetDataInternalForSpec(closure.context, userContext, closure.request, closure.handlerDatatable, closure.handlerDataset, closure.errorHandler);
                                }

                                closure.task.addInternalTask(th);
                            }
                        }, closure.errorHandler));
                    }
                }
                , closure.errorHandler);

        return closure.task;
    }

    /**
     * Returns the same result object when no renames were recorded, for example a converted spec
     * with no replaced measures and no tuple id rows. Otherwise it builds a new result around a
     * DataTableView over the same table and map, keeping the widget id and max cells.
     */
    private static IDataTableResult applyPreProcessContext(IDataLayerContext dataLayerContext, IDataTableResult dataTableResult, HashMap preProcessContext) {
        if (preProcessContext.size() == 0) {
            return dataTableResult;
        }

        return new DataTableResult(dataTableResult.getWidgetId(), new DataTableView(dataLayerContext, dataTableResult.getTable(), preProcessContext), dataTableResult.getMaxCells());
    }

    /**
     * Queries one widget spec and delivers the answer through exactly one handler:
     * handlerDatatable when it is set, otherwise handlerDataset. Tabular specs go to the tabular
     * service, and any other spec is cast to XmlaDataSpec for the XMLA service. A failed data
     * source or provider lookup reports to errorHandler and returns an empty handle.
     */
    private TaskHandle getWidgetDataInternalForSpec(IDataLayerContext context,
                                                    IDataLayerUserContext userContext,
                                                    final WidgetDataRequest request, DataLayerWidgetSuccessBlock handlerDatatable,
                                                    DataLayerTransformDatasetSuccessBlock handlerDataset,
                                                    final DataLayerErrorBlock errorHandler) {
        DataSpec spec = request.getWidget().getDataSpec();
        NativeDataLayerUtility.assertTrue(spec != null, "Widget.DataSpec is required");
        Widget widget = request.getWidget();
        WidgetContext widgetContext = request.getContext();

        final TaskHandle task = new TaskHandle();


        if (spec instanceof TabularDataSpec)

        {
            // Clone the data spec, as we modify it with quick filters values from the request
            TabularDataSpec tabularSpec = new TabularDataSpec((TabularDataSpec) spec);
            // Grand total flags are adjusted for the visualization first.
            // fixTabularSpecForVisualization explains which types keep, show or hide them. Quick
            // filter selections from the widget context then replace the filters of matching
            // fields.
            fixTabularSpecForVisualization(tabularSpec, widget.getVisualizationSettings());
            applyQuickFiltersContext(widgetContext.getQuickFiltersContext(), tabularSpec);

            // Binding fields are read from the request, and binding parameters are applied to the
            // data source item before the request is built, so getTabularRequest works with the
            // parameterized item.
            ArrayList<Field> bindingFields = BindingSupport.getBindingFields(request);
            BindingSupport.applyBindingParameters(context, request, tabularSpec.getDataSourceItem());

            // A null request means the error was already reported, and the empty handle is
            // returned.
            TabularDataServiceRequest tabularRequest = getTabularRequest(context, request, tabularSpec, bindingFields, errorHandler);
            if (tabularRequest == null) {
                return task;
            }

            tabularRequest.setAggregateInMemory(request.getAggregateInMemory());
            tabularRequest.setMaxRows(request.getMaxRows());
            tabularRequest.setMaxCells(request.getMaxCells());

            //only if no DATASET is preferred return Datatable
            tabularRequest.setIsDatasetPreferred(handlerDataset != null);
            tabularRequest.setIgnoreMkFormatting(!DataLayerService.visualizationSupportsMk(widget.getVisualizationSettings()));

            task.setInternalTask(this.tabularService.getData(context, tabularRequest, new DataLayerTabularServiceSuccessBlock() {
                @Override
                public void invoke(TabularDataServiceResponse tabularServiceResponse) {
                    // A response for a cancelled handle is dropped here, in addition to the
                    // wrappers' own checks, so neither handler runs.
                    if (task.getIsCancelled()) {
                        return;
                    }

                    if (handlerDatatable != null) {
                        handlerDatatable.invoke(tabularServiceResponse.getDataTableResult());
                    } else {
                        // For dataset delivery, a response holding only a table is converted with
                        // convertTableToDataset. Otherwise the service's dataset result is passed
                        // on, even when it is null.
                        if (tabularServiceResponse.getTransformDatasetResult() == null && tabularServiceResponse.getDataTableResult() != null) {
                            convertTableToDataset(context, request.getContext(), tabularServiceResponse.getDataTableResult().getTable(), handlerDataset, errorHandler);
                        } else {
                            handlerDataset.invoke(tabularServiceResponse.getTransformDatasetResult());
                        }
                    }
                }
            }, new DataLayerErrorBlock() {
                @Override
                public void invoke(ReportPlusError error) {
                    _logger.info("Error getting data from tabular service: {}", error);
                    errorHandler.invoke(error);
                }
            }));
        } else // or typeof(spec) == typeof(XmlaDataSpec)
        {
            // Clone the data spec, as we modify it based on the showGrandTotals setting and the data filters
            XmlaDataSpec xmlaSpec = new XmlaDataSpec((XmlaDataSpec) spec);
            // fixXmlaSpecForVisualization decides showGrandTotals, for example forcing it on for
            // TREE_MAP. The data filter merge follows once the provider is known.
            fixXmlaSpecForVisualization(xmlaSpec, widget.getVisualizationSettings());

            BaseDataSourceItem dataSourceItem = xmlaSpec.getDataSourceItem();
            NativeDataLayerUtility.assertTrue(dataSourceItem != null, "No DataSourceItem provided");

            BaseDataSource dataSource = DashboardModelUtils.getDataSource(dataSourceItem, widgetContext);
            if (dataSource == null) {
                errorHandler.invoke(new ReportPlusError("DataSource not found: " + dataSourceItem.getDataSourceId()));
                return task;
            }

            String providerId = dataSource.getProvider();
            // The provider id is recorded in execution info before the provider lookup, so it is
            // recorded even when the provider turns out to be missing.
            request.getContext().getExecutionInfo().setProvider(providerId);
            IDataProvider dataProvider = context.getDataProvider(providerId);
            if (dataProvider == null) {
                errorHandler.invoke(ReportPlusError.createProviderNotFoundError(dataSource, context.getIsSDK()));
                return task;
            }
            NativeDataLayerUtility.assertTrue(dataProvider instanceof IXmlaDataProvider, "Provider is expected to be a xmla provider: " + providerId);
            // The analytics event uses the friendly id with no resource part. For example,
            // SAMPLEPROVIDER becomes SAMPLE.
            context.getEventTracker().registerEventWithCategory(EventTrackerConstants.categoryDataLayer, EventTrackerConstants.actionProviderAccessed, DataLayerService.getProviderIdForAnalytics(providerId, null));
            IXmlaDataProvider xmlaDataProvider = (IXmlaDataProvider) dataProvider;

            // The merge happens before the request is built, so the XMLA request is created from a
            // spec that already lists every data filter as a filter.
            DataLayerService.setDataFiltersAsFilters(xmlaSpec);

            XmlaDataServiceDataRequest xmlaRequest = getXmlaRequest(context, request, dataSource, xmlaSpec, xmlaDataProvider, errorHandler);
            if (xmlaRequest == null) {
                return task;
            }

            // The XMLA service answers with tables only, so a dataset caller always gets a
            // conversion through convertTableToDataset. Dropping answers for a cancelled task is
            // left to the wrappers in getWidgetDataInternal.
            task.setInternalTask(this.xmlaService.getData(context, xmlaRequest, new DataLayerWidgetSuccessBlock() {
                @Override
                public void invoke(IDataTableResult xmlaResult) {
                    if (handlerDatatable != null) {
                        handlerDatatable.invoke(xmlaResult);
                    } else {
                        convertTableToDataset(context, request.getContext(), xmlaResult.getTable(), handlerDataset, errorHandler);
                    }
                }
            }, new DataLayerErrorBlock() {
                @Override
                public void invoke(ReportPlusError error) {
                    _logger.info("Error getting data from xmla service: {}", error);
                    errorHandler.invoke(error);
                }
            }));
        }

        return task;
    }

    /**
     * Logs the widget's JSON when its total time is strictly over one minute: 60000 ms is not
     * logged, 60001 ms is. Serialization errors reported to the empty error block are ignored.
     */
    private static void logMoreDataIfNeeded(WidgetDataRequest originalRequest) {
        if (originalRequest.getContext().getExecutionInfo().getTotalTime() > 60 * 1000) {
            _logger.info("This widget took significant time to complete: {}", NativeDataLayerUtility.serializeToJson(originalRequest.getWidget().toJson(), new DataLayerErrorBlock() {
                @Override
                public void invoke(ReportPlusError e) {
                }
            }));
        }
    }

    /**
     * Applies the first post-transformation of the list to the source table and hands the
     * resulting table to successHandler. The only caller checks that the list is non-empty, so
     * get(0) has an element.
     */
    private void getPostProcessedTable(IDataLayerContext context, ArrayList<PostTransformation> postTransformations, VisualizationSettings vizSettings, IDataTable srcTable, WidgetContext widgetContext,
                                       DataLayerDataTableSuccessBlock successHandler,
                                       DataLayerErrorBlock errorHandler) {
        //do the 1st one..
        postTransformationService.transform(context, srcTable, postTransformations.get(0), vizSettings, widgetContext, successHandler, errorHandler);
    }

    /**
     * Converts an XMLA spec into a tabular one when the data source's provider is an
     * IXmlaDataServicePretender, then tells handler whether that conversion path ran. The
     * request's widget is replaced in place, so callers read the new spec from the same request
     * object. renameFields gathers the names changed by measure replacement and by tuple id rows.
     * All other cases call handler(false) synchronously and return an empty handle, and a failing
     * step inside the conversion returns without calling handler.
     */
    private static TaskHandle preProcessDataSpec(final IDataLayerContext context, final WidgetDataRequest request, final boolean pivotTableSourceDataRequest, final HashMap renameFields, final ExecutionBoolBlock handler, final DataLayerErrorBlock errorHandler) {
        TaskHandle task = new TaskHandle();

        DataSpec dataSpec = request.getWidget().getDataSpec();
        if (dataSpec instanceof XmlaDataSpec) {
            BaseDataSource ds = DashboardModelUtils.getDataSource(dataSpec.getDataSourceItem(), request.getContext());
            if (ds != null) {
                IDataProvider dataProvider = context.getDataProvider(ds.getProvider());
                if (dataProvider instanceof IXmlaDataServicePretender) {
                    final IXmlaDataServicePretender dataPretenderProvider = (IXmlaDataServicePretender) dataProvider;
                    task.setInternalTask(dataPretenderProvider.toTabularDataSpec(context, request, pivotTableSourceDataRequest, new DataLayerObjectSuccessBlock() {
                        @Override
                        public void invoke(Object specObject) {
                            // The provider answers with a plain object. A null spec leaves the
                            // widget as it was and still reports true.
                            TabularDataSpec newSpec = (TabularDataSpec) specObject;
                            if (newSpec != null) {
                                // The new spec is set on a new Widget built from the request's
                                // widget, and the request is pointed at that widget. The steps
                                // below read the spec through it.
                                Widget newWidget = new Widget(request.getWidget());

                                newWidget.setDataSpec(newSpec);
                                request.setWidget(newWidget);

                                // Measures are replaced first. Replaced measures become calculated
                                // fields, and addTupleIdIfNeeded then leaves calculated fields out
                                // of its selection. A false return ends the conversion without
                                // calling handler.
                                if (!DataLayerService.replaceNonAggregatableMeasures(renameFields, errorHandler, dataPretenderProvider, newSpec)) {
                                    return;
                                }

                                // Tuple id rows are added unless the data source item's parameters
                                // set disablePhantomID to true. A missing parameter counts as
                                // false.
                                if (!request.getWidget().getDataSpec().getDataSourceItem().getParameters().getBoolValue("disablePhantomID", false)) {
                                    if (!DataLayerService.addTupleIdIfNeeded(newSpec, request, context, renameFields, dataPretenderProvider, errorHandler)) {
                                        return;
                                    }
                                }
                            }

                            handler.invoke(true);
                        }
                    }, errorHandler));

                    return task;
                }
            }
        }

        // Reached for non-XMLA specs, for an XMLA spec whose data source is not found, and for a
        // provider that is not an IXmlaDataServicePretender.
        handler.invoke(false);
        return task;
    }

    /**
     * Adds pivot row fields in two cases. The first covers filtered fields outside the selection
     * whose filter the provider reports as unsupported, considered only when a selected value
     * field is a non-aggregatable measure. The second covers any fields the provider's requiresId
     * returns. Each added field is also put into renameFields with a wrapped null. Returns false
     * only when the selected-field computation returns null.
     */
    private static boolean addTupleIdIfNeeded(TabularDataSpec newSpec, WidgetDataRequest originalRequest, IDataLayerContext context, HashMap renameFields, IXmlaDataServicePretender dataPretenderProvider, DataLayerErrorBlock errorHandler) {
        BaseDataSourceItem dsi = newSpec.getDataSourceItem();
        BaseDataSource dataSource = DashboardModelUtils.getDataSource(dsi, originalRequest.getContext());

        ArrayList<Field> bindingFields = BindingSupport.getBindingFields(originalRequest);

        ArrayList<Field> selectedFieldsPlusCalculated = TabularQueryPlanner.getSelectedFields(dataPretenderProvider, dataSource, dsi, newSpec.getFields(), bindingFields, newSpec.getSummarizationSpec(), context, originalRequest.getContext(), errorHandler);
        if (selectedFieldsPlusCalculated == null) {
            return false;
        }

        // Calculated fields are removed from the selection, so measures already turned into
        // expressions by replaceNonAggregatableMeasures do not count here.
        ArrayList<Field> selectedFields = DashboardModelUtils.getNonCalculatedFields(selectedFieldsPlusCalculated);

        //collect qualified filtered fields
        ArrayList<Field> filteredFields = TabularQueryPlanner.getFilteredFields(dataPretenderProvider, dataSource, dsi, DashboardModelUtils.getNonCalculatedFields(newSpec.getFields()), bindingFields, false, context, originalRequest.getContext(), false);


        ArrayList<Field> tupleIdFields = new ArrayList<Field>();

        if (TabularQueryPlanner.containsNonAggregatableMeasure(dataPretenderProvider, newSpec.getSummarizationSpec().filterValueFields(selectedFields), dsi)) {
            // Example: with fields A and B selected and filters on B and C, only C is a candidate,
            // and it is added only when the provider cannot apply C's filter itself.
            ArrayList<Field> filtersNotInSelect = DashboardModelUtils.getFilteredFieldsNotInSelection(filteredFields, selectedFields);
            for (Field f : filtersNotInSelect) {
                if (!dataPretenderProvider.isFilterSupported(dataSource, dsi, f, f.getFilter())) {
                    tupleIdFields.add(f);
                }
            }
        }

        //get all tupleIds
        ArrayList<Field> providerRequiredTupleIds = dataPretenderProvider.requiresId(new ProviderDataRequest(null, null, dataSource, dsi, null, selectedFields, filteredFields, null, null));
        if (providerRequiredTupleIds != null) {
            tupleIdFields.addAll(providerRequiredTupleIds);
        }

        if (tupleIdFields.size() > 0) {
            for (Field f : tupleIdFields) {
                newSpec.addPivotRegularRow(f.getFieldName());
                // The rename entry maps the added field's name to a wrapped null. DataTableView
                // receives it along with the replaced-measure entries.
                renameFields.put(f.getFieldName(), NativeNullableUtility.<String>wrapNull(null));
            }
        }

        return true;
    }

    /**
     * For each non-calculated value field whose aggregation info says it must be replaced, swaps
     * the value field for the provider's replacement expression and records new name to original
     * name in renameFields. The spec field with the original name becomes a calculated field with
     * that expression. Returns false as soon as one replacement yields no name, and replacements
     * made before that stay applied.
     */
    private static boolean replaceNonAggregatableMeasures(HashMap renameFields, DataLayerErrorBlock errorHandler, IXmlaDataServicePretender dataPretenderProvider, DataSpec newSpec) {
        TabularDataSpec tds = (TabularDataSpec) newSpec;

        ArrayList<SummarizationValueField> nonCalculatedValueFields = tds.getSummarizationSpec().getNonCalculatedValueFields();
        // Keyed by the info's field name, so two value fields naming the same measure produce a
        // single replacement.
        HashMap fieldReplacements = new HashMap<String, String>();
        for (SummarizationValueField vf : nonCalculatedValueFields) {
            FieldAggregationInfo aggInfo = dataPretenderProvider.getFieldAggregationInfo(tds.getDataSourceItem(), vf.getFieldName());
            if (aggInfo != null && aggInfo.getMustReplace()) {
                fieldReplacements.put(aggInfo.getFieldName(), aggInfo.getReplacementExpression());
            }
        }
        ArrayList fieldReplacementsKeys = NativeDictionaryUtility.getKeys(fieldReplacements);
        for (int i = 0; i < fieldReplacementsKeys.size(); i++) {
            String frk = (String) fieldReplacementsKeys.get(i);
            String replacementExpression = (String) fieldReplacements.get(frk);
            String replaced = tds.replaceValueFieldWithExpression(frk, replacementExpression, errorHandler);
            if (replaced == null) {
                return false;
            }
            // The key is the replacement's name and the value is the original name. For example, a
            // measure M replaced under the name N gives N to M.
            renameFields.put(replaced, frk);
            //Patch the matching field as well
            Field field = DashboardModelUtils.getField(tds.getFields(), frk);
            if (field != null) {
                field.setFieldName(replaced);
                field.setIsCalculated(true);
                field.setExpression(replacementExpression);
            }
        }

        return true;
    }

    /**
     * Returns the request unchanged unless its spec is tabular and needs blending. Otherwise a
     * cloned widget is rewritten, either for server-side processing by the provider or by
     * DataBlendingModelTransformer. A copy of the request carrying the new widget and any new
     * composite data sources is then returned. A failed rewrite returns null.
     */
    protected static WidgetDataRequest digestibleRequest(IDataLayerContext context, WidgetDataRequest request, DataLayerErrorBlock errorBlock) {
        if (!(request.getWidget().getDataSpec() instanceof TabularDataSpec)) {
            return request;
        }

        TabularDataSpec tabularDataSpec = (TabularDataSpec) request.getWidget().getDataSpec();
        if (!DashboardModelUtils.isBlendingRequired(tabularDataSpec)) {
            return request;
        }

        Widget newWidget = (Widget) request.getWidget().clone();
        ArrayList<BaseDataSource> newCompositeDataSources = new ArrayList<BaseDataSource>();
        //Mutating the widget
        boolean serverAggregationMode = false;

        NativeTypedDictionary dsiProps = request.getWidget().getDataSpec().getDataSourceItem().getProperties();
        ProviderMetadata providerMetadata = null;
        IDataProvider dataProvider = null;
        // The data source is looked up in the request context's data source list against the
        // clone's item. The provider, and then its metadata, are fetched only when the step before
        // found something.
        BaseDataSource ds = DashboardModelUtils.getDataSourceFromList(newWidget.getDataSpec().getDataSourceItem(), request.getContext().getDataSources());

        if (!(ds == null)) {
            dataProvider = context.getDataProvider(ds.getProvider());
        }
        if (!(dataProvider == null)) {
            providerMetadata = dataProvider.getMetadataProvider().getProviderMetadata(context);
        }

        boolean transformationResult;

        // Server-side aggregation applies when the item's properties enable serverAggregationMode,
        // or when the provider supports it and does not mark it optional. For example, a provider
        // that supports it as optional, with no item property, stays on the blending path. A
        // provider that supports it as required switches to server mode.
        if ((dsiProps.containsKey(ProviderKeys.serverAggregationMode) && dsiProps.getBoolValue(ProviderKeys.serverAggregationMode)) ||
                (providerMetadata != null && providerMetadata.getServerSideAggregationSupported() && !providerMetadata.getServerSideAggregationOptional())) {
            serverAggregationMode = true;
        }

        if (serverAggregationMode) {
            // For a field data request, the requested field is unhidden on the clone before the
            // transform runs.
            if (request instanceof WidgetFieldDataRequest) {
                Field filterField = DashboardModelUtils.getField(((TabularDataSpec) newWidget.getDataSpec()).getFields(), ((WidgetFieldDataRequest) request).getFieldName());
                filterField.setIsHidden(false);
            }
            transformationResult = ((IServerSideProcessingTransformer) dataProvider).transformToServerSideProcessing(context, newWidget, request.getContext(), errorBlock);
        } else {
            // Only this path adds composite data sources. In server mode the list passed on stays
            // empty.
            transformationResult = DataBlendingModelTransformer.mutateToDigestibleWidget(newWidget, newCompositeDataSources, errorBlock);
        }

        if (!transformationResult) {
            return null;
        }

        return request.copyWithWidgetAndNewDataSources(newWidget, newCompositeDataSources);
    }

    private static void setDataFiltersAsFilters(XmlaDataSpec spec) {
        //Add every data filter that is not already a filter to the filters
        ArrayList<XmlaDimensionElement> filters = spec.getFilters();
        // Every data filter whose unique name is not already among the filters is appended to the
        // spec's filter list. For example, filters [X] and data filters [X, Y, Y] give [X, Y]: the
        // second Y is found because the first one was appended during the loop.
        ArrayList<XmlaDimensionElement> dataFilters = spec.getDataFilters();
        int dataFilterCount = dataFilters.size();

        for (int i = 0; i < dataFilterCount; i++) {
            XmlaDimensionElement df = dataFilters.get(i);
            XmlaDimensionElement qf = DashboardModelUtils.getXmlaElement(filters, df.getUniqueName());
            if (qf == null) {
                filters.add(df);
            }
        }

    }

    /**
     * Resolves the data source and provider for a tabular spec and builds the service request,
     * recording the provider ids in execution info and in an analytics event. Returns null after
     * reporting to errorHandler when the data source is missing, or when a data source without an
     * agent id has no provider.
     */
    private TabularDataServiceRequest getTabularRequest(IDataLayerContext context, WidgetDataRequest widgetRequest, TabularDataSpec tabularSpec, ArrayList<Field> bindingFields, DataLayerErrorBlock errorHandler) {
        BaseDataSourceItem dataSourceItem = tabularSpec.getDataSourceItem();
        NativeDataLayerUtility.assertTrue(dataSourceItem != null, "No DataSourceItem provided");

        BaseDataSource dataSource = DashboardModelUtils.getDataSource(dataSourceItem, widgetRequest.getContext());
        if (dataSource == null) {
            errorHandler.invoke(new ReportPlusError("DataSource not found: " + dataSourceItem.getDataSourceId()));
            return null;
        }

        String providerId = dataSource.getProvider();
        IDataProvider dataProvider = context.getDataProvider(providerId);

        // A data source with an agent id skips the provider checks. dataProvider may then be null,
        // and the cast below then yields a null tableDataProvider in the request.
        boolean isForAgent = dataSource.getAgentId() != null;
        if (!isForAgent) {
            if (dataProvider == null) {
                errorHandler.invoke(ReportPlusError.createProviderNotFoundError(dataSource, context.getIsSDK()));
                return null;
            }

            NativeDataLayerUtility.assertTrue(dataProvider instanceof ITableDataProvider, "Provider is expected to be a table provider: " + providerId);
        }

        widgetRequest.getContext().getExecutionInfo().setProvider(providerId);
        // When the item wraps a resource item whose data source is found, that resource's provider
        // is recorded as well and joins the analytics id. For example, SAMPLEPROVIDER with the CSV
        // key gives SAMPLE_CSV.
        BaseDataSourceItem resourceItem = dataSourceItem.getResourceItem();
        String resourceProviderId = null;
        if (resourceItem != null) {
            BaseDataSource resourceDataSource = DashboardModelUtils.getDataSource(resourceItem, widgetRequest.getContext());
            if (resourceDataSource != null) {
                resourceProviderId = resourceDataSource.getProvider();
                widgetRequest.getContext().getExecutionInfo().setResourceProvider(resourceProviderId);

            }
        }
        ITableDataProvider tableDataProvider = (ITableDataProvider) dataProvider;
        context.getEventTracker().registerEventWithCategory(EventTrackerConstants.categoryDataLayer, EventTrackerConstants.actionProviderAccessed, getProviderIdForAnalytics(providerId, resourceProviderId));

        return new TabularDataServiceRequest(widgetRequest.getContext(), widgetRequest.getWidgetId(), dataSource, tabularSpec, tableDataProvider, widgetRequest.getCacheSettings(), bindingFields, widgetRequest);
    }

    /**
     * Builds the analytics label from friendly ids joined by an underscore. For example,
     * SAMPLEPROVIDER and OTHERPROVIDER give SAMPLE_OTHER. With no resource provider, only the
     * first part is used.
     */
    private static String getProviderIdForAnalytics(String providerId, String resourceProviderId) {
        String analyticsProvider = getFriendlyProviderId(providerId);
        if (resourceProviderId != null) {
            analyticsProvider = analyticsProvider + "_" + getFriendlyProviderId(resourceProviderId);
        }
        return analyticsProvider;
    }

    /**
     * Maps three known provider keys to fixed labels and strips PROVIDER from ids that end with
     * it, so ABCPROVIDER becomes ABC. Other ids are returned unchanged.
     */
    private static String getFriendlyProviderId(String providerId) {
        if (providerId.equals(ProviderKeys.excelProviderKey)) {
            return "EXCEL";
        }
        if (providerId.equals(ProviderKeys.googleSheetProviderKey)) {
            return "GOOGLE_SHEET";
        }
        if (providerId.equals(ProviderKeys.csvProviderKey)) {
            return "CSV";
        }

        if (providerId.endsWith("PROVIDER"))
            return NativeStringUtility.replace(providerId, "PROVIDER", "");

        return providerId;
    }


    /**
     * Builds the XMLA service request from the widget request's context, widget id and cache
     * settings. It carries over only the max cells limit and the widget request itself.
     */
    private XmlaDataServiceDataRequest getXmlaRequest(IDataLayerContext context, WidgetDataRequest widgetRequest, BaseDataSource dataSource, XmlaDataSpec xmlaSpec, IXmlaDataProvider dataProvider, DataLayerErrorBlock errorHandler) {
        XmlaDataServiceDataRequest request = new XmlaDataServiceDataRequest(widgetRequest.getContext(), widgetRequest.getWidgetId(), dataSource, xmlaSpec, dataProvider, widgetRequest.getCacheSettings());
        request.setMaxCells(widgetRequest.getMaxCells());
        request.setWidgetRequest(widgetRequest);
        return request;
    }

    /**
     * Turns an in-memory table into a dataset. The table's columns and row count feed an
     * InMemoryDataset, which is copied into a new loader taken from the context's dataset. Once
     * the copy finishes, the handler receives a TransformDataset over that loader's dataset.
     */
    public static void convertTableToDataset(IDataLayerContext context, IDataLayerRequestContext requestContext, IDataTable table,
                                             final DataLayerTransformDatasetSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        IDataLoader dbLoader = context.getDataset().getNewDataLoader(false, false, requestContext.getUserContext());
        ArrayList dataColumns = new ArrayList<>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            dataColumns.add(table.getDataColumn(i));
        }
        // A totals row is left out of the count: a table of 11 rows with totals copies 10, while
        // one without totals copies all 11.
        int rowCount = table.hasTotalsRow() ? table.getRowCount() - 1 : table.getRowCount();
        InMemoryDataset dataset = new InMemoryDataset(dataColumns, rowCount);
        // childDbLoader is the same loader. Its dataset is read only after copyToLoader reports
        // success, and copy errors go to errorHandler.
        final IDataLoader childDbLoader = dbLoader;

        dataset.copyToLoader(context, requestContext, dbLoader, new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                handler.invoke(new TransformDataset(childDbLoader.getDataset(), null));
            }
        }, errorHandler);
    }

    /**
     * Returns null when neither a data provider nor a resource provider is registered under the
     * id.
     */
    @Override
    public ProviderMetadata getProviderMetadata(final IDataLayerContext context, String providerId) {
        IMetadataProvider metadataProvider = getMetadataProvider(context, providerId);
        return metadataProvider == null ? null : metadataProvider.getProviderMetadata(context);
    }

    /**
     * A data provider registered under the id takes precedence over a resource provider with the
     * same id. Null is returned when neither exists.
     */
    public static IMetadataProvider getMetadataProvider(final IDataLayerContext context, String providerId) {
        IDataProvider dataProvider = context.getDataProvider(providerId);
        IMetadataProvider metadataProvider = null;
        if (dataProvider != null) {
            metadataProvider = dataProvider.getMetadataProvider();
        } else {
            IResourceProvider resourceProvider = context.getResourceProvider(providerId);
            if (resourceProvider != null) {
                metadataProvider = resourceProvider.getMetadataProvider();
            }
        }

        return metadataProvider;
    }

    /**
     * True for any non-null visualization except a grid. Callers negate it to set the ignore-Mk
     * flag.
     */
    private static boolean visualizationSupportsMk(VisualizationSettings visualization) {
        return visualization != null && !(visualization instanceof GridVisualizationSettings);
    }

    /**
     * Writes the widget context's quick filter selections into the spec. For each quick filter
     * whose field name is a key in the map, the matching field's filter is replaced by the mapped
     * Filter. For example, the map {Region: f} with quick filters on Region and Year sets f on
     * Region and leaves Year alone. Keys with no quick filter, and quick filters with no matching
     * field, are ignored, and empty or null inputs return at once.
     */
    private void applyQuickFiltersContext(HashMap quickFiltersContext, TabularDataSpec spec) {
        if (quickFiltersContext == null || quickFiltersContext.size() == 0) {
            return;
        }

        ArrayList<QuickFilter> quickFilters = spec.getQuickFilters();
        if (quickFilters == null || quickFilters.size() == 0) {
            return;
        }

        for (QuickFilter quickFilter : quickFilters) {

            String fieldName = quickFilter.getFieldName();
            if (quickFiltersContext.containsKey(fieldName)) {
                Filter filter = (Filter) quickFiltersContext.get(fieldName);
                Field field = DashboardModelUtils.getField(spec.getFields(), fieldName);
                if (field != null) {
                    field.setFilter(filter);
                }
            }
        }
    }

    /**
     * Runs on the task executor. The request is digested and preprocessed with a rename map that
     * is not read afterwards, and pivotTableSourceDataRequest is false, before the per-spec query.
     */
    @Override
    public TaskHandle getQuickFilterData(final IDataLayerContext context, final QuickFilterDataRequest originalRequest, final DataLayerQuickFilterSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                // A null means the rewrite failed, and nothing further runs in this executor
                // block.
                QuickFilterDataRequest request = (QuickFilterDataRequest) DataLayerService.digestibleRequest(context, originalRequest, errorHandler);
                if (request == null) {
                    return;
                }

                Widget widget = request.getWidget();
                WidgetContext widgetContext = request.getContext();
                NativeDataLayerUtility.assertTrue(widget != null, "Widget is required");
                NativeDataLayerUtility.assertTrue(widgetContext != null, "WidgetContext is required");

                //register the pre-process context
                task.addInternalTask(DataLayerService.preProcessDataSpec(context, request, false, new HashMap<>(), new ExecutionBoolBlock() {
                    @Override
                    public void invoke(boolean b) {
                        // The spec is read again from the request rather than captured earlier,
                        // because preprocessing may have replaced the widget with one holding a
                        // tabular spec. An XMLA spec from a pretender provider is then served by
                        // the tabular branch.
                        task.addInternalTask(getQuickFilterDataForSpec(context, request, request.getWidget().getDataSpec(), handler, errorHandler));
                    }
                }, errorHandler));
            }
        }, errorHandler);

        return task;
    }

    /**
     * Dispatches on the spec type. Tabular specs build a field data request for the quick filter's
     * field, XMLA specs need an XMLA quick filter element, and any other spec reports an
     * unsupported error. A missing data source, provider or quick filter is reported to
     * errorHandler, and an empty handle is returned.
     */
    private TaskHandle getQuickFilterDataForSpec(IDataLayerContext context, final QuickFilterDataRequest request, DataSpec spec, DataLayerQuickFilterSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        NativeDataLayerUtility.assertTrue(spec != null, "Widget.DataSpec is required");

        TaskHandle task = new TaskHandle();
        if (spec instanceof TabularDataSpec) {
            TabularDataServiceFieldDataRequest tabularRequest = getTabularQuickFilterRequest(context, request, errorHandler);
            if (tabularRequest == null) {
                return task;
            }

            // The field name comes from the request after getTabularQuickFilterRequest may have
            // mapped an XMLA quick filter onto the tabular one.
            tabularRequest.setFieldName(request.getQuickFilter().getFieldName());
            tabularRequest.setSearchTerm(request.getSearchTerm());

            if (!task.getIsCancelled()) {
                task.setInternalTask(this.tabularService.getFieldData(context, tabularRequest, handler, errorHandler));
            }
        } else if (spec instanceof XmlaDataSpec) {
            WidgetContext widgetContext = request.getContext();

            XmlaDataSpec xmlaSpec = (XmlaDataSpec) request.getWidget().getDataSpec();
            BaseDataSourceItem dataSourceItem = xmlaSpec.getDataSourceItem();
            NativeDataLayerUtility.assertTrue(dataSourceItem != null, "No DataSourceItem provided");

            BaseDataSource dataSource = DashboardModelUtils.getDataSource(dataSourceItem, widgetContext);
            if (dataSource == null) {
                errorHandler.invoke(new ReportPlusError("DataSource not found: " + dataSourceItem.getDataSourceId()));
                return task;
            }

            String providerId = dataSource.getProvider();
            IDataProvider dataProvider = context.getDataProvider(providerId);
            if (dataProvider == null) {
                errorHandler.invoke(ReportPlusError.createProviderNotFoundError(dataSource, context.getIsSDK()));
                return task;
            }
            // The XMLA branch needs the XMLA quick filter element. The provider check comes first,
            // so when both the provider and the element are missing, the missing provider is what
            // gets reported.
            if (request.getXmlaQuickFilter() == null) {
                errorHandler.invoke(new ReportPlusError("XmlaQuickFilter is required"));
                return task;
            }
            NativeDataLayerUtility.assertTrue(dataProvider instanceof IXmlaDataProvider, "Provider is expected to be a xmla provider: " + providerId);
            IXmlaDataProvider xmlaDataProvider = (IXmlaDataProvider) dataProvider;

            XmlaDataServiceFieldDataRequest xmlaRequest = new XmlaDataServiceFieldDataRequest(widgetContext, request.getWidgetId(), dataSource,
                    xmlaSpec, xmlaDataProvider, request.getCacheSettings(),
                    request
            );
            xmlaRequest.setXmlaElement(request.getXmlaQuickFilter());
            xmlaRequest.setSearchTerm(request.getSearchTerm());
            // Expansion, selected-values-only mode and the row limit are set only in this XMLA
            // branch. The tabular branch sets just the field name and the search term.
            xmlaRequest.setUniqueNameToExpand(request.getValueToExpand());
            xmlaRequest.setReturnSelectedValues(request.getReturnSelectedValuesOnly());
            xmlaRequest.setMaxRows(request.getMaxRows());
            task.setInternalTask(this.xmlaService.getFieldData(context, xmlaRequest, handler, errorHandler));
        } else {
            errorHandler.invoke(new ReportPlusError("DataSpec not supported for quick filters"));
        }

        return task;
    }

    /**
     * Builds the tabular field data request on a clone of the spec with the quick filter context
     * applied. When the request carries an XMLA quick filter and the provider is an
     * IXmlaDataServicePretender, the tabular quick filter with the same unique name replaces the
     * request's own. This covers XMLA specs converted by preprocessing.
     */
    private TabularDataServiceFieldDataRequest getTabularQuickFilterRequest(IDataLayerContext context, QuickFilterDataRequest request, DataLayerErrorBlock errorHandler) {
        Widget widget = request.getWidget();
        WidgetContext widgetContext = request.getContext();

        DataSpec spec = widget.getDataSpec();


        // Clone the data spec, as we modify it with quick filters values from the request
        TabularDataSpec tabularSpec = new TabularDataSpec((TabularDataSpec) spec);
        applyQuickFiltersContext(widgetContext.getQuickFiltersContext(), tabularSpec);
        BaseDataSourceItem dataSourceItem = tabularSpec.getDataSourceItem();
        NativeDataLayerUtility.assertTrue(dataSourceItem != null, "No DataSourceItem provided");

        BaseDataSource dataSource = DashboardModelUtils.getDataSource(dataSourceItem, widgetContext);
        if (dataSource == null) {
            errorHandler.invoke(new ReportPlusError("DataSource not found: " + dataSourceItem.getDataSourceId()));
            return null;
        }

        String providerId = dataSource.getProvider();
        IDataProvider dataProvider = context.getDataProvider(providerId);
        if (dataProvider == null) {
            errorHandler.invoke(ReportPlusError.createProviderNotFoundError(dataSource, context.getIsSDK()));
            return null;
        }

        if (request.getXmlaQuickFilter() != null && dataProvider instanceof IXmlaDataServicePretender) { //xmla spec quick filter within a tabular data spec context handled here
            request.setQuickFilter(tabularSpec.getQuickFilter(request.getXmlaQuickFilter().getUniqueName()));
        }

        // Without a quick filter at this point, either from the request or from the mapping above,
        // no field can be named, so an error is reported and null returned.
        if (request.getQuickFilter() == null) {
            errorHandler.invoke(new ReportPlusError("QuickFilter is required"));
            return null;
        }

        NativeDataLayerUtility.assertTrue(dataProvider instanceof ITableDataProvider, "Provider is expected to be a table provider: " + providerId);
        ITableDataProvider tableDataProvider = (ITableDataProvider) dataProvider;

        ArrayList<Field> bindingFields = BindingSupport.getBindingFields(request);


        return new TabularDataServiceFieldDataRequest(widgetContext, request.getWidgetId(), dataSource, tabularSpec,
                tableDataProvider, request.getCacheSettings(), bindingFields,
                request);
    }

    /**
     * Loads the values of a data-source-based global filter on the task executor. Tabular filters
     * are cloned, and when their spec lists no fields the provider schema is fetched first to fill
     * them. XMLA filters go to the XMLA service with the last expansion step as the member to
     * expand, and any other filter type reports an error. The handlers are wrapped to record total
     * time and to log failures.
     */
    @Override
    public TaskHandle getGlobalFilterData(final IDataLayerContext context, final GlobalFilterDataRequest request, final DataLayerGlobalFilterSuccessBlock handlerOrig, final DataLayerErrorBlock errorHandlerOrig) {
        if (request.getCacheSettings() != null && request.getCacheSettings().getRefresh()) {
            // We should not use cache.
            // Make the "notOlderThan" date current date to guarantee that the cache will not be used.
            request.getCacheSettings().setNotOlderThan(Calendar.getInstance());
        }

        final DataSourceBasedGlobalFilter globalFilter = request.getGlobalFilter();
        final GlobalFilterContext gfContext = request.getContext();

        NativeDataLayerUtility.assertTrue(globalFilter != null, "GlobalFilter is required");
        NativeDataLayerUtility.assertTrue(gfContext != null, "GlobalFilterContext is required");
        final long startTime = NativeDataLayerUtility.getCurrentTime();

        _logger.debug("Calling GetGlobalFilterData for global filter {}", globalFilter.getTitle());

        //decorate handler
        DataLayerGlobalFilterSuccessBlock handler = new DataLayerGlobalFilterSuccessBlock() {
            @Override
            public void invoke(GlobalFilterValuesResult result) {
                // Total time runs from the call, before the executor picked up the work, so time
                // spent waiting in the queue is included.
                request.getContext().getExecutionInfo().setTotalTime(NativeDataLayerUtility.getElapsedMilliseconds(startTime));
                _logger.debug("Got global filter {} data with Execution Info: {}", globalFilter.getTitle(), request.getContext().getExecutionInfo());

                handlerOrig.invoke(result);
            }
        };

        //decorate errorHandler
        DataLayerErrorBlock errorHandler = new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError e) {
                // Errors are logged and forwarded even after cancellation, unlike the error
                // wrapper in the widget pipeline.
                _logger.info("Error getting global filter {}. Error: {}", request.getGlobalFilter().getTitle(), e);
                errorHandlerOrig.invoke(e);
            }
        };

        final TaskHandle task = new TaskHandle();

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                if (globalFilter instanceof TabularGlobalFilter) {
                    // Work continues on a clone of the filter, and the spec whose fields may be
                    // filled below is taken from that clone.
                    final TabularGlobalFilter tabularGlobalFilter = (TabularGlobalFilter) ((TabularGlobalFilter) globalFilter).clone();

                    final TabularDataSpec tabularSpec = tabularGlobalFilter.getDataSpec();

                    final TabularDataServiceGlobalFilterRequest tabularRequest = getTabularGlobalFilterRequest(context, request, tabularGlobalFilter, errorHandler);
                    if (tabularRequest == null) {
                        return;
                    }

                    tabularRequest.setSearchTerm(request.getSearchTerm());
                    // The request also carries the context's other global filters, the required
                    // fields, the full expansion path and the selected-values-only flag. The XMLA
                    // branch uses only the last step of the expansion path.
                    tabularRequest.setGlobalFilters(gfContext.getGlobalFilters());
                    tabularRequest.setRequiredFields(request.getRequiredFields());
                    tabularRequest.setExpansionPath(request.getExpansionPath());
                    tabularRequest.setReturnSelectedValues(request.getReturnSelectedValuesOnly());

                    // Cancellation is checked once, before dispatch. An answer that arrives later
                    // is still delivered, because the decorated handler does not check it.
                    if (!task.getIsCancelled()) {
                        // With no fields listed, the provider's schema is fetched and converted
                        // into fields before the query. The query then runs as a second internal
                        // task added to the handle.
                        if (tabularSpec.getFields() == null || tabularSpec.getFields().size() == 0) {
                            ProviderSchemaRequest schemaRequest = new ProviderSchemaRequest(request.getContext(), tabularSpec.getDataSourceItem(), request.getCacheSettings());
                            task.addInternalTask(tabularRequest.getDataProvider().getSchema(context, schemaRequest, new DataLayerSchemaSuccessBlock() {
                                @Override
                                public void invoke(ArrayList<TableSchemaColumn> schema) {
                                    tabularSpec.setFields(DashboardModelUtils.getFieldsFromSchema(schema));
                                    task.addInternalTask(tabularService.getGlobalFilterData(context, tabularRequest, handler, errorHandler));
                                }
                            }, errorHandler));
                        } else {
                            task.setInternalTask(tabularService.getGlobalFilterData(context, tabularRequest, handler, errorHandler));
                        }
                    }
                } else if (globalFilter instanceof XmlaGlobalFilter) {
                    XmlaGlobalFilter xmlaGlobalFilter = (XmlaGlobalFilter) globalFilter;

                    BaseDataSourceItem dataSourceItem = xmlaGlobalFilter.getDataSourceItem();
                    NativeDataLayerUtility.assertTrue(dataSourceItem != null, "No DataSourceItem provided");

                    BaseDataSource dataSource = DashboardModelUtils.getDataSource(dataSourceItem, gfContext);
                    if (dataSource == null) {
                        errorHandler.invoke(new ReportPlusError("DataSource not found: " + dataSourceItem.getDataSourceId()));
                        return;
                    }

                    String providerId = dataSource.getProvider();
                    IDataProvider dataProvider = context.getDataProvider(providerId);
                    if (dataProvider == null) {
                        errorHandler.invoke(ReportPlusError.createProviderNotFoundError(dataSource, context.getIsSDK()));
                        return;
                    }

                    NativeDataLayerUtility.assertTrue(dataProvider instanceof IXmlaDataProvider, "Provider is expected to be a xmla provider: " + providerId);
                    IXmlaDataProvider xmlaDataProvider = (IXmlaDataProvider) dataProvider;

                    XmlaDataServiceGlobalFilterDataRequest xmlaRequest = new XmlaDataServiceGlobalFilterDataRequest(gfContext,
                            xmlaGlobalFilter,
                            dataSource, xmlaDataProvider,
                            request.getCacheSettings(),
                            request);
                    xmlaRequest.setSearchTerm(request.getSearchTerm());
                    // Example: an expansion path of three values expands the member unique name
                    // stored in the third. An empty path, or a last value with no values map,
                    // expands nothing.
                    xmlaRequest.setUniqueNameToExpand(getXmlaUniqueNameToExpand(request.getExpansionPath()));
                    xmlaRequest.setReturnSelectedValues(request.getReturnSelectedValuesOnly());

                    if (!task.getIsCancelled()) {
                        task.setInternalTask(xmlaService.getGlobalFilterData(context, xmlaRequest, handler, errorHandler));
                    }
                } else {
                    errorHandler.invoke(new ReportPlusError("GlobalFilter type not supported"));
                }
            }
        }, errorHandler);
        return task;
    }

    /**
     * Performs the same lookups as getTabularRequest but without the agent exception. A missing
     * data source or provider reports an error and returns null, and the provider must be a table
     * provider.
     */
    private TabularDataServiceGlobalFilterRequest getTabularGlobalFilterRequest(IDataLayerContext context, GlobalFilterDataRequest request, TabularGlobalFilter tabularGlobalFilter, DataLayerErrorBlock errorHandler) {
        GlobalFilterContext gfContext = request.getContext();

        TabularDataSpec tabularSpec = tabularGlobalFilter.getDataSpec();
        NativeDataLayerUtility.assertTrue(tabularSpec != null, "GlobalFilter.DataSpec is required");

        BaseDataSourceItem dataSourceItem = tabularSpec.getDataSourceItem();
        NativeDataLayerUtility.assertTrue(dataSourceItem != null, "No DataSourceItem provided");

        BaseDataSource dataSource = DashboardModelUtils.getDataSource(dataSourceItem, gfContext);
        if (dataSource == null) {
            errorHandler.invoke(new ReportPlusError("DataSource not found: " + dataSourceItem.getDataSourceId()));
            return null;
        }

        String providerId = dataSource.getProvider();
        IDataProvider dataProvider = context.getDataProvider(providerId);
        if (dataProvider == null) {
            errorHandler.invoke(ReportPlusError.createProviderNotFoundError(dataSource, context.getIsSDK()));
            return null;
        }

        NativeDataLayerUtility.assertTrue(dataProvider instanceof ITableDataProvider, "Provider is expected to be a table provider: " + providerId);
        ITableDataProvider tableDataProvider = (ITableDataProvider) dataProvider;

        return new TabularDataServiceGlobalFilterRequest(gfContext, dataSource, tabularGlobalFilter, tableDataProvider, request.getCacheSettings(), request);
    }

    /**
     * Runs on the task executor with a new TabularDataService created for each call rather than
     * the tabularService field. Returns a handle holding that service's task.
     */
    @Override
    public TaskHandle getDataStats(final IDataLayerContext context, final DataStatsRequest request, final DataLayerStatsSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                TabularDataService service = new TabularDataService();
                task.setInternalTask(service.getDataStats(context, request, handler, errorHandler));
            }
        }, errorHandler);

        return task;
    }

    /**
     * Loads a widget's resource through the resource manager on the task executor. The data source
     * is resolved from the resource context, and the provider request carries the original
     * request. Results for a cancelled handle are dropped, while errors are still forwarded.
     */
    @Override
    public TaskHandle loadResource(final IDataLayerContext context, final WidgetResourceRequest request, final DataLayerResourceSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                Widget widget = request.getWidget();
                ResourceContext resourceContext = request.getContext();
                NativeDataLayerUtility.assertTrue(widget != null, "Widget is required");
                NativeDataLayerUtility.assertTrue(resourceContext != null, "ResourceContext is required");

                DataSpec spec = widget.getDataSpec();

                NativeDataLayerUtility.assertTrue(spec != null, "Widget.DataSpec is required");

                BaseDataSourceItem dataSourceItem = spec.getDataSourceItem();
                NativeDataLayerUtility.assertTrue(dataSourceItem != null, "No DataSourceItem provided");

                BaseDataSource dataSource = DashboardModelUtils.getDataSource(dataSourceItem, resourceContext);
                if (dataSource == null) {
                    errorHandler.invoke(new ReportPlusError("DataSource not found: " + dataSourceItem.getDataSourceId()));
                    return;
                }

                String providerId = dataSource.getProvider();

                ProviderResourceRequest providerRequest = new ProviderResourceRequest(resourceContext, request.getWidgetId(), dataSource, dataSourceItem, request.getCacheSettings());
                providerRequest.setOriginalRequest(request);

                task.setInternalTask(resourceManager.loadResource(context, providerRequest, new DataLayerResourceSuccessBlock() {
                    @Override
                    public void invoke(ResourceInfo info, NativeStreamableResource stream) {
                        if (!task.getIsCancelled()) {
                            handler.invoke(info, stream);
                        }
                    }
                }, errorHandler));

            }
        }, errorHandler);

        return task;
    }

    /**
     * Clears in a fixed order: the XMLA service cache first, then, in its completion, every data
     * and resource provider's cache, and finally the context cache, whose completion reports to
     * handler.
     */
    @Override
    public void clearCache(final IDataLayerContext context, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        clearServiceCache(new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                clearProvidersCache(context);

                context.getCache().clearCache(handler, errorHandler);
            }
        });
    }

    /**
     * Walks the metadata of every registered data provider and resource provider, and asks the
     * provider under each id to clear its cache. This runs synchronously.
     */
    private void clearProvidersCache(IDataLayerContext context) {
        for (ProviderMetadata metadata : context.getDataProvidersMetadata()) {
            IDataProvider provider = context.getDataProvider(metadata.getId());
            provider.clearCache();
        }

        for (ProviderMetadata metadata : context.getResourceProvidersMetadata()) {
            IResourceProvider provider = context.getResourceProvider(metadata.getId());
            provider.clearCache();
        }
    }

    /**
     * Clears only the XMLA service cache, and handler runs when that is done.
     */
    public void clearServiceCache(DataLayerSuccessBlock handler) {
        xmlaService.clearCache(handler);
    }

    /**
     * Sets both grand total flags of the summarization from the visualization. Nothing changes
     * when there is no summarization, for a PIVOT or TREE_MAP type, or for a null or GRID type
     * whose settings are not grid settings. GRID with grid settings uses their hide setting, CHART
     * keeps the current row setting, and any other type hides totals.
     */
    private void fixTabularSpecForVisualization(TabularDataSpec spec, VisualizationSettings settings) {
        SummarizationSpec summarization = spec.getSummarizationSpec();

        if (summarization == null) {
            return;
        }

        boolean showTotals = !summarization.getHideGrandTotalRow();
        String visualization = settings == null ? null : settings.getVisualizationType();

        if (visualization == null || visualization.equals("GRID")) {
            if (!(settings instanceof GridVisualizationSettings)) {
                return;
            }
            showTotals = !((GridVisualizationSettings) settings).getHideGrandTotals();
        } else if (visualization.equals("PIVOT") || visualization.equals("TREE_MAP")) {
            //no need to change anything here
            return;
        } else if (visualization.equals("CHART")) {
            //no need to change anything
        } else {
            showTotals = false; //in all other visualizations hide them
        }

        //set show total row/col depending on hide grand totals property
        summarization.setHideGrandTotalCol(!showTotals);
        // Both flags get one value, so a CHART whose grand total row is hidden also hides the
        // grand total column, and a grid with hideGrandTotals false shows both.
        summarization.setHideGrandTotalRow(!showTotals);
    }

    /**
     * Sets showGrandTotals from the visualization. Grid settings under a null or GRID type decide
     * it, TREE_MAP forces it on, CHART and PIVOT keep the spec's own value, and any other type
     * turns it off. A null or GRID type without grid settings also keeps the spec's value.
     */
    private void fixXmlaSpecForVisualization(XmlaDataSpec spec, VisualizationSettings settings) {
        boolean showTotals = spec.getShowGrandTotals();
        String visualization = settings == null ? null : settings.getVisualizationType();

        if (visualization == null || visualization.equals("GRID")) {
            if (settings instanceof GridVisualizationSettings) {
                showTotals = !((GridVisualizationSettings) settings).getHideGrandTotals();
            }
        } else if (visualization.equals("TREE_MAP")) {
            showTotals = true;
        } else if (visualization.equals("CHART") || visualization.equals("PIVOT")) {
            // no need to change anything
        } else {
            showTotals = false; //in all other visualizations hide them
        }
        spec.setShowGrandTotals(showTotals);
    }

    /**
     * Returns the MEMBER_UNIQUE_NAME entry of the last value in the path. Returns null for a null
     * or empty path, or for a last value with no values.
     */
    private String getXmlaUniqueNameToExpand(ArrayList<GlobalFilterValue> expansionPath) {
        if (expansionPath == null || expansionPath.size() == 0) {
            return null;
        }

        GlobalFilterValue lastValue = expansionPath.get(expansionPath.size() - 1);
        return lastValue.getValues() == null ? null : (String) lastValue.getValues().getObjectValue("MEMBER_UNIQUE_NAME");
    }

    /**
     * Remote agent requests go through the on-premise service, and the handler receives a
     * MetadataItem built from the returned map. Otherwise the metadata provider's root is computed
     * on the calling thread, the handler runs before this method returns, and a new handle with no
     * internal task is returned.
     */
    @Override
    public TaskHandle getRoot(IDataLayerContext context, final MetadataProviderRootRequest request, final DataLayerItemMetadataSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        if (isRemoteAgentRequest(context, request)) {
            return context.getOnPremService().sendRequest(context, AgentRequest.getRoot, request, new ObjectBlock() {
                @Override
                public void invoke(Object obj) {
                    handler.invoke(new MetadataItem((HashMap) obj));
                }
            }, errorHandler);
        }

        handler.invoke(getMetadataProvider(context, request.getDataSource().getProvider()).getRoot(context, request));

        return new TaskHandle();
    }

    /**
     * True once both the date-from and date-to parameters have been seen, in any order. Fewer than
     * two parameters return false at once. [from, other, to] returns true at the third entry,
     * while [from, from] returns false.
     */
    public static boolean containsDateFilterParameters(ArrayList<PropertyDescriptor> parameters){
        if(parameters == null || parameters.size() < 2) return false;
        boolean hasFrom = false, hasTo = false;
        for (PropertyDescriptor parameter: parameters) {
            if(parameter.getName().equals(EngineConstants.paramDateFilterFrom)){
                hasFrom = true;
            }
            else if(parameter.getName().equals(EngineConstants.paramDateFilterTo)){
                hasTo = true;
            }
            if(hasFrom && hasTo){
                return true;
            }
        }
        return  false;
    }

    /**
     * Hook for augmenting the data spec before widget data is fetched. This version hands the
     * given spec to handler synchronously, so getWidgetDataInternal continues at once and, for a
     * tabular spec, clones the widget with that same spec.
     */
    protected static void applyDataModel(IDataLayerContext context, RequestContext widgetContext, TabularDataSpec tabularSpec, Action__1<TabularDataSpec> handler, DataLayerErrorBlock errorHandler) {
        //subclasses may override this to augment the data spec
        handler.invoke(tabularSpec);
    }

}
