/*
 * Answers the dashboard editor's data-layer requests: XMLA cube browsing, schema and query
 * lookups, metadata and parameter queries, connection checks, expression typing, and building a
 * new widget for a chosen data source item. Many entry points first forward the request to an
 * on-premises agent when isRemoteAgentRequest says so. Otherwise they resolve the item's data
 * source from a list, look up its provider on the context and check the provider's interface
 * before delegating. Results come back only through success and error callbacks; each method that
 * returns a TaskHandle gives either a fresh empty one after an error or a parent handle that
 * collects the tasks of later asynchronous steps. Widget creation chains schema loading, default
 * loading and date-filter binding setup, each stage started from the previous stage's callback.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardGlobalFilterBindingOperatorType;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.ParameterBindingSource;
import com.lorvotor.reportplus.dashboardmodel.ResourceDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.CreateWidgetRequest;
import com.lorvotor.reportplus.datalayer.api.IEditorSupportService;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParameterValuesRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.WidgetFieldDataRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaCubeInfo;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorElementPathRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasureGroupsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSetsRequest;
import com.lorvotor.reportplus.datalayer.engine.BindingSupport;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionFactory;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.engine.util.DirectedGraph;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Declares no fields of its own. The xmlaService and tabularService fields used below come from
 * DataLayerService, and the private static helpers work only on their arguments.
 */
public class EditorSupportService extends DataLayerService implements IEditorSupportService {
    /**
     * URL binding is not offered by this service: this returns null for any input, in step with
     * supportsUrlBinding returning false.
     */
    @Override
    public String getDefaultUrlBindingExpression(BaseDataSource ds, BaseDataSourceItem dsItem) {
        return null;
    }

    /**
     * Like the other XMLA methods here, this picks the XMLA service for the request's data source
     * through getXmlaService and hands it the request and both callbacks; the returned handle is
     * that service's own.
     */
    @Override
    public TaskHandle getCubeInfo(
            IDataLayerContext context,
            BaseXmlaEditorRequest request,
            Action__1<XmlaCubeInfo> handler,
            DataLayerErrorBlock errorHandler
    ) {
        return getXmlaService(request.getDataSource(), context).getCubeInfo(context, request, handler, errorHandler);
    }

    @Override
    public TaskHandle getDimensions(
            IDataLayerContext context,
            BaseXmlaEditorRequest request,
            DataLayerXmlaDimensionListSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        // The false argument is an extra flag of the XMLA service methods that getCubeInfo's call
        // does not take; the same false is passed by every XMLA delegation in this class.
        return getXmlaService(request.getDataSource(), context).getDimensions(context, request, false, handler, errorHandler);
    }

    @Override
    public TaskHandle getHierarchies(
            IDataLayerContext context,
            XmlaEditorHierarchiesRequest request,
            DataLayerXmlaHierarchyListSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        return getXmlaService(request.getDataSource(), context).getHierarchies(context, request, false, handler, errorHandler);
    }

    @Override
    public TaskHandle getHierarchyLevels(
            IDataLayerContext context,
            XmlaEditorHierarchyLevelsRequest request,
            DataLayerXmlaLevelListSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        return getXmlaService(request.getDataSource(), context).getHierarchyLevels(context, request, false, handler, errorHandler);
    }

    @Override
    public TaskHandle searchDimensionElements(
            IDataLayerContext context,
            XmlaEditorSearchRequest request,
            DataLayerObjectSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        return getXmlaService(request.getDataSource(), context).searchDimensionElements(context, request, false, handler, errorHandler);
    }

    @Override
    public TaskHandle getMeasureGroups(
            IDataLayerContext context,
            XmlaEditorMeasureGroupsRequest request,
            DataLayerXmlaMeasureGroupListSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        return getXmlaService(request.getDataSource(), context).getMeasureGroups(context, request, false, handler, errorHandler);
    }

    @Override
    public TaskHandle getMeasures(
            IDataLayerContext context,
            XmlaEditorMeasuresRequest request,
            DataLayerXmlaMeasureListSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        return getXmlaService(request.getDataSource(), context).getMeasures(context, request, false, handler, errorHandler);
    }

    /**
     * Only IXmlaDataService exposes getDimensionElementPath, so a service from getXmlaService that
     * implements just IXmlaDimensionsAndMeasures cannot answer. In that case the inherited
     * xmlaService field handles the request instead.
     */
    @Override
    public TaskHandle getDimensionElementPath(
            IDataLayerContext context,
            XmlaEditorElementPathRequest request,
            DataLayerXmlaDimensionElementListSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        IXmlaDimensionsAndMeasures service = getXmlaService(request.getDataSource(), context);
        if (service instanceof IXmlaDataService) {
            return ((IXmlaDataService) service).getDimensionElementPath(context, request, false, handler, errorHandler);
        }
        return this.xmlaService.getDimensionElementPath(context, request, false, handler, errorHandler);
    }

    /**
     * Returns the native query for a data spec through the provider, which must implement
     * ICustomQueryProvider. Each failed check reports one error and returns a new TaskHandle with
     * nothing attached, so the caller still gets a non-null handle.
     */
    @Override
    public com.lorvotor.reportplus.datalayer.api.TaskHandle getQuery(
            IDataLayerContext context,
            IDataLayerUserContext userContext,
            BaseDataSource ds,
            BaseDataSourceItem dsItem,
            DataSpec dataSpec,
            DataLayerQuerySuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        // The caller resolves ds itself; a null here means dsItem's data source id matched
        // nothing, and that id is quoted in the message.
        if (ds == null) {
            errorHandler.invoke(
                    new ReportPlusError(
                            "Data Source not found: " + dsItem.getDataSourceId()
                    )
            );

            return new TaskHandle();
        }

        String providerId = ds.getProvider();
        IDataProvider dataProvider = context.getDataProvider(providerId);
        if (dataProvider == null) {
            errorHandler.invoke(
                    new ReportPlusError(
                            "No data provider found: " + providerId
                    )
            );
            return new TaskHandle();
        }

        // A provider that exists but lacks custom-query support is rejected here, before any
        // provider call is made.
        if (!(dataProvider instanceof ICustomQueryProvider)) {
            errorHandler.invoke(
                    new ReportPlusError(
                            "DataProvider is not SSAS or SQL based provider"
                    )
            );
            return new TaskHandle();
        }

        ICustomQueryProvider customQueryProvider = (ICustomQueryProvider) dataProvider;
        return customQueryProvider.getQuery(context, ds, dsItem, dataSpec, handler, errorHandler);
    }

    /**
     * Produces the field list for a data source item. On the agent path the reply is a JSON list
     * parsed by TabularDataSpec.fieldListFromJson. Locally, the provider's TableSchemaColumn list
     * is turned into Field objects by DashboardModelUtils.getFieldsFromSchema before the handler
     * sees it.
     */
    @Override
    public com.lorvotor.reportplus.datalayer.api.TaskHandle getSchema(
            IDataLayerContext context,
            ProviderSchemaRequest request,
            DataLayerFieldsSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        // When the agent is used, no local data source or provider lookup happens; the agent's
        // handle is returned as is.
        if (isRemoteAgentRequest(context, request)) {
            return context.getOnPremService().sendRequest(
                    context, AgentRequest.getSchema, request,
                    new ObjectBlock() {
                        public void invoke(
                                Object responseJson
                        ) {
                            handler.invoke(
                                    TabularDataSpec.fieldListFromJson((ArrayList)responseJson)
                            );
                        }
                    },
                    errorHandler
            );
        }

        // The data source is found by matching the item against the request's list, so an item
        // whose id is missing from that list ends in the "not found" error.
        BaseDataSourceItem dsItem = request.getDataSourceItem();
        ArrayList<BaseDataSource> dataSources = request.getDataSources();
        BaseDataSource ds = DashboardModelUtils.getDataSourceFromList(dsItem, dataSources);
        if (ds == null) {
            errorHandler.invoke(
                    new ReportPlusError(
                            "Data Source not found: " + dsItem.getDataSourceId()
                    )
            );

            return new TaskHandle();
        }

        String providerId = ds.getProvider();
        IDataProvider dataProvider = context.getDataProvider(providerId);
        if (dataProvider == null) {
            errorHandler.invoke(
                    new ReportPlusError(
                            "No data provider found: " + providerId
                    )
            );
            return new TaskHandle();
        }

        // The same three checks (data source, provider, table interface) guard
        // loadDefaultsInDataSpec and getWidgetFieldValues. A provider that is registered but not
        // tabular stops here.
        if (!(dataProvider instanceof ITableDataProvider)) {
            errorHandler.invoke(
                    new ReportPlusError(
                            "DataProvider is not a table provider"
                    )
            );
            return new TaskHandle();
        }

        ITableDataProvider tabularDataProvider = (ITableDataProvider)dataProvider;
        return tabularDataProvider.getSchema(
                context,
                request,
                new DataLayerSchemaSuccessBlock() {
                        public void invoke(ArrayList<TableSchemaColumn> schema) {
                        ArrayList<Field> fieldList = DashboardModelUtils.getFieldsFromSchema(schema);
                        handler.invoke(fieldList);
                    }
                },
                errorHandler
        );
    }

    /**
     * Entry point for building a widget from a pair of requests: request holds the item as chosen,
     * requestWithReplacements the same request after replacements. Both are passed to the longer
     * overload, which decides which one each step uses.
     */
    @Override
    public TaskHandle createWidget(
            IDataLayerContext context,
            final CreateWidgetRequest request,
            final CreateWidgetRequest requestWithReplacements,
            final DataLayerNewWidgetSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        // An agent reply is a JSON map, turned into a Widget through its HashMap constructor.
        if (isRemoteAgentRequest(context, request)) {
            return context.getOnPremService().sendRequest(
                    context, AgentRequest.createWidget, request,
                    new ObjectBlock() {
                        public void invoke(
                                Object responseJson
                        ) {
                            handler.invoke(
                                    new Widget((HashMap)responseJson)
                            );
                        }
                    },
                    errorHandler
            );
        }

        // Only the original request supplies the tabular data spec and the expiration; from the
        // replaced request only its context and item are taken.
        return createWidget(
                context,
                request.getContext(),
                request.getDataSourceItem(),
                requestWithReplacements.getContext(),
                requestWithReplacements.getDataSourceItem(),
                request.getTabularDataSpec(),
                request.getExpiration(),
                handler,
                errorHandler
        );
    }

    /**
     * Picks the kind of spec from the original item in this order: tabular data, then asset, then
     * XMLA. An item that reports both tabular data and an asset therefore becomes a tabular
     * widget. The original item is what gets stored in the spec, while provider and data source
     * lookups use the replaced item and context, so the widget keeps the unreplaced reference. The
     * handler receives the finished widget, sometimes only after several asynchronous steps.
     */
    @Override
    public TaskHandle createWidget(
            final IDataLayerContext context,
            final RequestContext requestContextOriginal,
            final BaseDataSourceItem dsItemOriginal,
            final RequestContext requestContextWithReplacements,
            final BaseDataSourceItem dsItemWithReplacements,
            TabularDataSpec dataSpec,
            final int expiration,
            final DataLayerNewWidgetSuccessBlock handler,
            final DataLayerErrorBlock errorHandler
    ) {
        // This is the parent handle returned to the caller. Inner steps attach their own handles
        // to it as they start, including steps started later from callbacks.
        final TaskHandle mainTask = new TaskHandle();

        // A caller-supplied spec is used as given, apart from its expiration and its hidden
        // transposed fields. Without one, the spec is built from the provider's schema.
        if (dsItemOriginal.getHasTabularData()) {
            if (dataSpec != null) {
                dataSpec.setExpiration(expiration);

                // Every transposed field is marked hidden, much as createTabularDataSpec hides
                // every schema field.
                if (dataSpec.getTransposedFields() != null) {
                    for (int f=0; f<dataSpec.getTransposedFields().size(); f++) {
                        dataSpec.getTransposedFields().get(f).setIsHidden(true);
                    }
                }

                // The widget is built synchronously here, but the handler only gets it after
                // addBindingsIfNeeded has finished.
                Widget widget = createWidgetWithSpec(dataSpec);

                mainTask.addInternalTask(
                        addBindingsIfNeeded(context, requestContextWithReplacements, widget, dsItemWithReplacements, handler)
                );
            } else {
                // Schema loading takes the original context and item for the spec, and the
                // replaced item and data sources for the lookups.
                mainTask.addInternalTask(
                        createTabularDataSpec(
                                context,
                                requestContextOriginal,
                                dsItemOriginal,
                                dsItemWithReplacements,
                                requestContextWithReplacements.getDataSources(),
                                new DataLayerObjectSuccessBlock(){
                                    public void invoke(final Object oSpec) {
                                        ((DataSpec) oSpec).setExpiration(expiration);
                                        Widget widget = createWidgetWithSpec((TabularDataSpec) oSpec);

                                        // Localization happens only on this schema-built path; a
                                        // widget made from a supplied spec is not localized here.
                                        if (context.getWidgetLocalization() != null) {
                                            context.getWidgetLocalization().localizeWidget(widget);
                                        }

                                        // This call runs inside the callback, so mainTask gains
                                        // this handle only after the schema and defaults have
                                        // arrived.
                                        mainTask.addInternalTask(
                                                addBindingsIfNeeded(context, requestContextWithReplacements, widget, dsItemWithReplacements, handler)
                                        );
                                    }
                                },
                                errorHandler
                        )
                );
            }
        } else if (dsItemOriginal.getHasAsset()) {
            // An asset item gets a resource spec and the widget is delivered synchronously;
            // mainTask is returned with nothing attached.
            ResourceDataSpec resourceSpec = new ResourceDataSpec();
            resourceSpec.setDataSourceItem(dsItemOriginal);
            resourceSpec.setExpiration(expiration);

            Widget widget = createWidgetWithSpec(resourceSpec);
            handler.invoke(widget);

        } else if (isXmlaDataSourceItem(requestContextWithReplacements.getDataSources(), dsItemOriginal, context)) {
            // The XMLA spec gets the expiration and the original item. A provider implementing
            // IXmlaDataServicePretender may fill in the spec asynchronously before the widget is
            // built.
            final XmlaDataSpec xmlaSpec = new XmlaDataSpec();
            xmlaSpec.setExpiration(expiration);
            xmlaSpec.setDataSourceItem(dsItemOriginal);

            // The provider key comes from the replaced item and data sources; getProvider yields
            // null when that item's data source is not in the list.
            IDataProvider provider = context.getDataProvider(
                    getProvider(requestContextWithReplacements.getDataSources(), dsItemWithReplacements)
            );

            if (provider instanceof IXmlaDataServicePretender) {
                mainTask.addInternalTask(
                        ((IXmlaDataServicePretender)provider).initializeDataSpec(
                                context,
                                requestContextOriginal,
                                xmlaSpec,
                                new DataLayerSuccessBlock(){
                                    public void invoke() {
                                        Widget widget = createWidgetWithSpec(xmlaSpec);
                                        handler.invoke(widget);
                                    }
                                },
                                errorHandler
                        )
                );
            } else {
                // Providers matched only by their fixed keys in isXmlaDataSourceItem get no
                // initialization step, so the widget is delivered at once.
                Widget widget = createWidgetWithSpec(xmlaSpec);
                handler.invoke(widget);
            }
        } else {
            // Reached when the original item is neither tabular, nor an asset, nor XMLA by the
            // checks above.
            errorHandler.invoke(new ReportPlusError("Invalid data source item"));
        }

        // mainTask is still empty here when the widget was delivered synchronously or an error was
        // reported.
        return mainTask;
    }

    /**
     * Adds global date-filter bindings to a new tabular widget when the provider's parameters for
     * the item include date-filter ones, then delivers the widget. Non-tabular widgets skip the
     * lookup. A failed parameter lookup is only logged and the widget is still delivered, so the
     * handler is called once on each of the three paths.
     */
    private TaskHandle addBindingsIfNeeded(
            IDataLayerContext context,
            RequestContext requestContext,
            Widget widget,
            BaseDataSourceItem dsItem,
            DataLayerNewWidgetSuccessBlock handler
    ) {
        DataSpec dataSpec = widget.getDataSpec();
        if (!(dataSpec instanceof TabularDataSpec)) {
            handler.invoke(widget);
            return new TaskHandle();
        }

        // When there is a resource item, parameters are read for it instead, so both the data
        // source lookup and the request below refer to it.
        if (dsItem.getResourceItem() != null) dsItem = dsItem.getResourceItem();
        BaseDataSource ds = DashboardModelUtils.getDataSource(dsItem, requestContext);
        IMetadataProvider mdProvider = getMetadataProvider(context, ds.getProvider());
        // Keeps the metadata provider referenced while getParameters is pending; both callbacks
        // release it before doing anything else.
        AsyncObjectRetainer retainer = AsyncObjectRetainer.createRetainer();
        retainer.retainObject(mdProvider);

        // The request carries a copy of the widget's request context, so the provider works from
        // the same context as the widget request.
        MetadataProviderParametersRequest paramRequest = new MetadataProviderParametersRequest(ds, dsItem);
        paramRequest.getContext().copyFromContext(requestContext);

        return mdProvider.getParameters(
                context,
                paramRequest,
                new DataLayerPropertyDescriptorListSuccessBlock(){
                    public void invoke(ArrayList<PropertyDescriptor> list) {
                        retainer.stopRetainingObject(mdProvider);

                        // containsDateFilterParameters decides from the descriptor list. When it
                        // matches, the spec is changed in place before the widget is handed out.
                        if (containsDateFilterParameters(list)) {
                            addDateFilterParameterBindings((TabularDataSpec)dataSpec);
                        }

                        handler.invoke(widget);
                    }
                },
                new DataLayerErrorBlock(){
                    public void invoke(ReportPlusError error){
                        retainer.stopRetainingObject(mdProvider);

                        // The error is logged at info level and goes no further; the widget below
                        // is delivered without date-filter bindings.
                        LoggerFactory.getInstance().getLogger().info("Failed to get parameters for new widget: {}", error);

                        handler.invoke(widget);
                    }
                }
        );
    }

    /**
     * Appends two bindings, "from" and "to", linking the date-filter parameters to the global date
     * filter. It creates the bindings container when it is missing and always appends, so calling
     * it twice on one spec adds four bindings.
     */
    private static void addDateFilterParameterBindings(TabularDataSpec dataSpec) {
        if (dataSpec.getBindings() == null) dataSpec.setBindings(new DataSpecBindings());

        dataSpec.getBindings().getBindings().add(createDateFilterParameterBinding("from", EngineConstants.paramDateFilterFrom));
        dataSpec.getBindings().getBindings().add(createDateFilterParameterBinding("to", EngineConstants.paramDateFilterTo));
    }

    /**
     * Builds one binding whose target is a date global-filter field named fieldName and whose
     * source is the parameter named parameterName, joined by EQUALS. For example, ("from",
     * EngineConstants.paramDateFilterFrom) links the filter's "from" field to that parameter.
     */
    private static Binding createDateFilterParameterBinding(String fieldName, String parameterName) {
        Binding binding = new Binding();

        DateGlobalFilterBindingTarget target = new DateGlobalFilterBindingTarget();
        // No global filter id is set; the target names only the field.
        target.setGlobalFilterId(null);
        target.setGlobalFilterFieldName(fieldName);
        binding.setTarget(target);

        binding.setOperator(DashboardGlobalFilterBindingOperatorType.EQUALS);

        ParameterBindingSource paramSource = new ParameterBindingSource();
        paramSource.setParameterName(parameterName);
        binding.setSource(paramSource);

        return binding;
    }

    /**
     * Builds a tabular spec from the schema of the replaced item, stores the original item in it
     * and hides every field, then asks the table provider to fill in defaults. The returned handle
     * first holds the schema task and later also the defaults task. The handler receives the spec
     * from loadDefaultsInDataSpec, not directly from this method.
     */
    private TaskHandle createTabularDataSpec(
            IDataLayerContext context,
            RequestContext requestContextOriginal,
            final BaseDataSourceItem dsItemOriginal,
            BaseDataSourceItem dsItemWSDKReplacements,
            ArrayList<BaseDataSource> dataSourceSDKReplacements,
            final DataLayerObjectSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        // accept a cached schema up to one hour old
        RequestCacheSettings cacheSettings = RequestCacheSettings.createNotOlderThanSettings(
                NativeDataLayerUtility.getDateTimeWithMinutesFromNow(-60)
        );

        // The new context gets the replaced data sources first and then the original context's
        // values copied in. Both the schema step and the defaults step use this context.
        final RequestContext requestContextWithReplacements = new RequestContext();
        requestContextWithReplacements.setDataSources(dataSourceSDKReplacements);
        requestContextWithReplacements.copyFromContext(requestContextOriginal);

        ProviderSchemaRequest schemaRequest = new ProviderSchemaRequest(
                requestContextWithReplacements,
                dsItemWSDKReplacements,
                cacheSettings
        );

        // Created before getSchema runs so the callback below can attach the defaults task to the
        // same handle the caller holds.
        final TaskHandle taskHandle = new TaskHandle();
        taskHandle.addInternalTask(
                this.getSchema(
                        context,
                        schemaRequest,
                        new DataLayerFieldsSuccessBlock(){
                            public void invoke(ArrayList<Field> fields) {
                                TabularDataSpec tabularDataSpec = new TabularDataSpec();
                                tabularDataSpec.setDataSourceItem(dsItemOriginal);
                                tabularDataSpec.setFields(fields);

                                // A null field list is treated as empty for the hiding loop, and
                                // the spec then keeps that null list.
                                int fieldCount = fields == null ? 0 : fields.size();
                                for (int f=0; f<fieldCount; f++) {
                                    fields.get(f).setIsHidden(true);
                                }

                                // Default loading uses the context with replacements but the
                                // original item.
                                taskHandle.addInternalTask(
                                        loadDefaultsInDataSpec(context, requestContextWithReplacements, tabularDataSpec, dsItemOriginal, handler, errorHandler)
                                );
                            }
                        },
                        errorHandler
                )
        );

        return taskHandle;
    }

    /**
     * Resolves the table provider for dsItem from requestContext's data sources and lets it fill
     * defaults into spec. It uses the same error messages as getSchema, each followed by an empty
     * handle.
     */
    private TaskHandle loadDefaultsInDataSpec(
            IDataLayerContext context,
            RequestContext requestContext,
            TabularDataSpec spec,
            BaseDataSourceItem dsItem,
            DataLayerObjectSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        BaseDataSource ds = DashboardModelUtils.getDataSourceFromList(dsItem, requestContext.getDataSources());
        if (ds == null) {
            errorHandler.invoke(
                    new ReportPlusError(
                            "Data Source not found: " + dsItem.getDataSourceId()
                    )
            );

            return new TaskHandle();
        }

        String providerId = ds.getProvider();
        IDataProvider dataProvider = context.getDataProvider(providerId);
        if (dataProvider == null) {
            errorHandler.invoke(
                    new ReportPlusError(
                            "No data provider found: " + providerId
                    )
            );
            return new TaskHandle();
        }

        if (!(dataProvider instanceof ITableDataProvider)) {
            errorHandler.invoke(
                    new ReportPlusError(
                            "DataProvider is not a table provider"
                    )
            );
            return new TaskHandle();
        }

        ITableDataProvider tabularDataProvider = (ITableDataProvider)dataProvider;
        return tabularDataProvider.loadDefaultsInDataSpec(
                context,
                requestContext,
                spec,
                handler,
                errorHandler
        );
    }

    /**
     * True when the item's provider implements IXmlaDataServicePretender, or when its key equals
     * one of three fixed keys. An item whose data source cannot be found has a null key, which
     * still reaches getDataProvider first and then fails the key comparison.
     */
    private static boolean isXmlaDataSourceItem(
            ArrayList<BaseDataSource> dataSources,
            BaseDataSourceItem dsItem,
            IDataLayerContext context
    ) {
        String provider = getProvider(dataSources, dsItem);

        if (context.getDataProvider(provider) instanceof IXmlaDataServicePretender) {
            return true;
        }

        return provider != null && (provider.equals(ProviderKeys.ssasProviderKey)
                || provider.equals(ProviderKeys.azureAnalysisServicesKey)
                || provider.equals(ProviderKeys.googleAdsProviderKey));
    }

    /**
     * Returns null when the list is null or holds no data source for the item; otherwise it
     * returns that data source's provider key.
     */
    private static String getProvider(ArrayList<BaseDataSource> dataSources, BaseDataSourceItem dsItem) {
        BaseDataSource ds = dataSources == null ? null : DashboardModelUtils.getDataSourceFromList(dsItem, dataSources);

        return ds == null ? null : ds.getProvider();
    }

    /**
     * Gives every new widget the default 30 by 30 span and a new UUID id. Resource specs get a
     * hidden title and all others a visible one. The title text comes from the spec's item when
     * there is one, and is otherwise left unset.
     */
    private static Widget createWidgetWithSpec(DataSpec dataSpec) {
        Widget widget = new Widget();

        widget.setRowSpan(30);
        widget.setColumnSpan(30);
        widget.setIsTitleVisible(!(dataSpec instanceof ResourceDataSpec));
        widget.setDataSpec(dataSpec);

        widget.setId(NativeDataLayerUtility.newUuid());

        if (dataSpec.getDataSourceItem() != null) {
            widget.setTitle(dataSpec.getDataSourceItem().getTitle());
        }

        return widget;
    }

    @Override
    public TaskHandle getSets(
            IDataLayerContext context,
            XmlaEditorSetsRequest request,
            DataLayerXmlaSetListSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        // Same delegation as the other XMLA methods, with the same false flag.
        return getXmlaService(request.getDataSource(), context).getSets(context, request, false, handler, errorHandler);
    }

    /**
     * Fetches the values of one widget field, for quick filters or search. The request is
     * normalized by digestibleRequest and the widget's tabular spec is passed through
     * applyDataModel; everything else happens in that callback. The provider's task is attached to
     * the returned handle only if the handle has not been cancelled by then.
     */
    @Override
    public TaskHandle getWidgetFieldValues(
            IDataLayerContext context,
            final WidgetFieldDataRequest originalRequest,
            final DataLayerQuickFilterSuccessBlock handler,
            DataLayerErrorBlock errorHandler
            ) {
        final TaskHandle task = new TaskHandle();

        // A null result ends the call with the still-empty task; no error is raised at this point.
        final WidgetFieldDataRequest request = (WidgetFieldDataRequest)digestibleRequest(context, originalRequest, errorHandler);
        if (request == null) return task;

        // Data sources are read from the normalized request and captured for use in the callback.
        final ArrayList<BaseDataSource> dataSources = request.getContext().getDataSources();

        if (!(request.getWidget().getDataSpec() instanceof TabularDataSpec)) {
            errorHandler.invoke(new ReportPlusError("Widget is not TabularDataSpec"));
            return task;
        }

        // The callback may run after this method has returned. Its checks report through
        // errorHandler and leave task without an internal task.
        applyDataModel(context, request.getContext(), (TabularDataSpec)request.getWidget().getDataSpec(), new Action__1<TabularDataSpec>(){
            public void invoke(TabularDataSpec tabularDataSpec) {
                // Binding fields are collected before any binding parameters are applied to the
                // item below.
                ArrayList<Field> bindingFields = BindingSupport.getBindingFields(request);

                // Binding parameters are applied only when the spec's item wraps a resource item
                // whose data source uses the REST provider. They are applied to the outer item,
                // not to the resource item.
                if (tabularDataSpec.getDataSourceItem().getResourceItem() != null) {
                    BaseDataSourceItem resItem = tabularDataSpec.getDataSourceItem().getResourceItem();
                    BaseDataSource resourceDataSource = DashboardModelUtils.getDataSourceFromList(resItem, dataSources);
                    if (resourceDataSource != null && resourceDataSource.getProvider().equals(ProviderKeys.restProviderKey)) {
                        BindingSupport.applyBindingParameters(context, request, tabularDataSpec.getDataSourceItem());
                    }
                }

                // The outer item, not the resource item, decides the data source and the provider
                // used for the query.
                BaseDataSource dataSource = DashboardModelUtils.getDataSourceFromList(tabularDataSpec.getDataSourceItem(), dataSources);
                if (dataSource == null) {
                    errorHandler.invoke(new ReportPlusError("Data Source not found: " + tabularDataSpec.getDataSourceItem().getDataSourceId()));
                    return;
                }

                String providerId = dataSource.getProvider();
                IDataProvider dataProvider = context.getDataProvider(providerId);
                if (dataProvider == null) {
                    errorHandler.invoke(new ReportPlusError("No data provider found: " + providerId));
                    return;
                }

                if (!(dataProvider instanceof ITableDataProvider)) {
                    errorHandler.invoke(new ReportPlusError("DataProvider is not a table provider"));
                    return;
                }

                ITableDataProvider tableDataProvider = (ITableDataProvider)dataProvider;

                // The field-data request bundles the spec returned by applyDataModel, the
                // provider, the data source, the cache settings and the binding fields, together
                // with the normalized request itself.
                TabularDataServiceFieldDataRequest tabularDataServiceFieldDataRequest = new TabularDataServiceFieldDataRequest(
                        request.getContext(),
                        request.getWidgetId(),
                        dataSource,
                        tabularDataSpec,
                        tableDataProvider,
                        request.getCacheSettings(),
                        bindingFields,
                        request
                );

                tabularDataServiceFieldDataRequest.setIsQuickFilter(request.getIsQuickFilter());
                tabularDataServiceFieldDataRequest.setFieldName(request.getFieldName());
                tabularDataServiceFieldDataRequest.setSearchTerm(request.getSearchTerm());

                // If the caller cancelled while applyDataModel ran, the field query is never
                // started.
                if (!task.getIsCancelled()) {
                    task.setInternalTask(tabularService.getFieldData(context, tabularDataServiceFieldDataRequest, handler, errorHandler));
                }
            }
        }, errorHandler);

        return task;
    }

    /**
     * Always false for any data source; getDefaultUrlBindingExpression returns null to match.
     */
    @Override
    public boolean supportsUrlBinding(BaseDataSource ds, BaseDataSourceItem dsItem) {
        return false;
    }

    /**
     * Checks that a data source's connection works. Locally it needs a provider key, looks it up
     * among data providers and then falls back to resource providers, so a key registered only as
     * a resource provider is still checked.
     */
    @Override
    public TaskHandle verifyConnection(
            IDataLayerContext context,
            ProviderVerifyConnectionRequest request,
            final DataLayerSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        if (isRemoteAgentRequest(context, request)) {
            return context.getOnPremService().sendRequest(
                    context, AgentRequest.verifyConnection, request,
                    new ObjectBlock() {
                        // The agent's reply body is ignored; receiving any reply counts as
                        // success.
                        public void invoke(Object o) {
                            handler.invoke();
                        }
                    },
                    errorHandler
            );
        }

        BaseDataSource dataSource = request.getDataSource();
        String providerId = dataSource.getProvider();
        if (providerId == null) {
            errorHandler.invoke(
                    new ReportPlusError("No providerId specified in the data source")
            );

            return new TaskHandle();
        }

        // getProvider() is read again here and gives the same key as providerId above.
        IProviderBase provider = context.getDataProvider(dataSource.getProvider());
        if (provider == null) {
            provider = context.getResourceProvider(dataSource.getProvider());
            if (provider == null) {
                // The error for a missing provider is built with the SDK flag taken from context.
                errorHandler.invoke(
                        ReportPlusError.createProviderNotFoundError(dataSource, context.getIsSDK())
                );

                return new TaskHandle();
            }
        }

        return provider.verifyConnection(context, request, handler, errorHandler);
    }

    /**
     * Static lookup for callers that hold only a data source list. It resolves the item's data
     * source, reports a missing one through errorHandler and returns null, so callers must check
     * for null before using the result.
     */
    public static IMetadataProvider getMetadataProvider(IDataLayerContext context, ArrayList<BaseDataSource> dataSources, BaseDataSourceItem dsItem, DataLayerErrorBlock errorHandler) {
        BaseDataSource ds = DashboardModelUtils.getDataSourceFromList(dsItem, dataSources);

        if (ds == null) {
            errorHandler.invoke(
                    new ReportPlusError("DataSource not found: " + dsItem.getDataSourceId())
            );
            return null;
        }

        // Delegates to the overload that looks up the metadata provider by key.
        return getMetadataProvider(context, ds.getProvider());
    }

    /**
     * Lists the child metadata items under the request's parent item. Agent replies are parsed by
     * MetadataItem.listFromJson. Locally, the metadata provider is chosen by the parent item's
     * data source, and both callbacks are forwarded unchanged through wrapper blocks.
     */
    @Override
    public com.lorvotor.reportplus.datalayer.api.TaskHandle getChildren(
            IDataLayerContext context,
            MetadataProviderChildrenRequest request,
            final DataLayerMetadataItemListSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        if (isRemoteAgentRequest(context, request)) {
            return context.getOnPremService().sendRequest(
                    context, AgentRequest.getChildren, request,
                    new ObjectBlock() {
                        public void invoke(Object resp) {
                            handler.invoke(
                                    MetadataItem.listFromJson((ArrayList)resp)
                            );
                        }
                    },
                    errorHandler
            );
        }
        IMetadataProvider metadataProvider = getMetadataProvider(context, request.getParentItem().getDataSource().getProvider());
        return metadataProvider.getChildren(
                context,
                request,
                new DataLayerMetadataItemListSuccessBlock(){
                    public void invoke(ArrayList<MetadataItem> dataResult) {
                        handler.invoke(dataResult);
                    }
                },
                new DataLayerErrorBlock() {
                    public void invoke(ReportPlusError error) {
                        errorHandler.invoke(error);
                    }
                }
        );
    }

    /**
     * Returns the parameter descriptors of a data source. Agent JSON is parsed by
     * ProviderMetadata.propertyDescriptorListFromJson; otherwise the metadata provider for the
     * request's data source answers directly with the caller's callbacks.
     */
    @Override
    public com.lorvotor.reportplus.datalayer.api.TaskHandle getParameters(
            IDataLayerContext context,
            MetadataProviderParametersRequest request,
            final DataLayerPropertyDescriptorListSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        if (isRemoteAgentRequest(context, request)) {
            return context.getOnPremService().sendRequest(
                    context, AgentRequest.getParameters, request,
                    new ObjectBlock() {
                        public void invoke(Object obj) {
                            handler.invoke(
                                    ProviderMetadata.propertyDescriptorListFromJson((ArrayList)obj)
                            );
                        }
                    },
                    errorHandler
            );
        }

        IMetadataProvider mp = getMetadataProvider(context, request.getDataSource().getProvider());
        return mp.getParameters(
                context,
                request,
                handler,
                errorHandler
        );
    }

    /**
     * Follows the same flow as getParameters for the values of a parameter, with agent JSON parsed
     * by ProviderMetadata.valueDescriptorListFromJson.
     */
    @Override
    public com.lorvotor.reportplus.datalayer.api.TaskHandle getParameterValues(
            IDataLayerContext context,
            MetadataProviderParameterValuesRequest request,
            final DataLayerValueDescriptorListSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    ) {
        if (isRemoteAgentRequest(context, request)) {
            return context.getOnPremService().sendRequest(
                    context, AgentRequest.getParameterValues, request,
                    new ObjectBlock() {
                        public void invoke(Object obj) {
                            handler.invoke(
                                    ProviderMetadata.valueDescriptorListFromJson((ArrayList)obj)
                            );
                        }
                    },
                    errorHandler
            );
        }

        IMetadataProvider metadataProvider = this.getMetadataProvider(context, request.getDataSource().getProvider());
        return metadataProvider.getParameterValues(
                context,
                request,
                handler,
                errorHandler
        );
    }

    /**
     * Turns an expression as typed in the editor into its internal form and works out its result
     * type. The converted text, not the typed one, is checked and typed. resultBlock receives an
     * EditorExpressionInfo holding both the internal text and the type, and passing currentField
     * also triggers the circular-reference check.
     */
    @Override
    public void getEditorExpressionInfo(String expression, Field currentField, ArrayList fields, ArrayList variables, ArrayList<String> availableFunctions, final DataLayerObjectSuccessBlock resultBlock, final DataLayerErrorBlock errorBlock) {
        // replaceFieldLabels with true produces the internal form; getEditorExpression calls it
        // with false to go the other way.
        final String internalExpression = ExprEvaluator.replaceFieldLabels(expression, fields, true);

        getExpressionResultType(
                internalExpression,
                currentField,
                fields,
                variables,
                availableFunctions,
                new DataLayerObjectSuccessBlock(){
                    public void invoke(Object o) {
                        EditorExpressionInfo info = new EditorExpressionInfo();
                        info.setInternalExpression(internalExpression);
                        // The object delivered by the type evaluation is cast to DashboardDataType
                        // here.
                        info.setResultType((DashboardDataType)o);

                        resultBlock.invoke(info);
                    }
                },
                errorBlock
        );
    }

    /**
     * Converts an internal expression back into editor text using the field list, the inverse of
     * the conversion in getEditorExpressionInfo.
     */
    @Override
    public String getEditorExpression(String internalExpression, ArrayList fields) {
        return ExprEvaluator.replaceFieldLabels(internalExpression, fields, false);
    }

    /**
     * This overload passes no current field, so the circular-reference check is skipped.
     */
    @Override
    public void getExpressionResultType(String expression, ArrayList fieldList, ArrayList globalVariablesList, ArrayList<String> availableFunctions, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        getExpressionResultType(expression, null, fieldList, globalVariablesList, availableFunctions, handler, errorHandler);
    }

    /**
     * Evaluates the result type of expression. When currentField is set, the circular-reference
     * check runs first and evaluation happens only from its success callback. Without
     * currentField, evaluation runs at once on the calling thread.
     */
    @Override
    public void getExpressionResultType(String expression, Field currentField, final ArrayList fieldList, final ArrayList globalVariablesList, final ArrayList<String> availableFunctions, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // Splits an RPObjectResult: with no error the result goes to handler; otherwise only the
        // error goes to errorHandler.
        ObjectBlock processResultBlock = new ObjectBlock(){
            public void invoke(Object result) {
                RPObjectResult exprTypeResult = (RPObjectResult)result;

                if (exprTypeResult.getError() == null) {
                    handler.invoke(exprTypeResult.getResult());
                } else {
                    errorHandler.invoke(exprTypeResult.getError());
                }
            }
        };

        if (currentField != null) {
            final String e = expression;
            validateCircularReferencesOnExpression(
                    expression,
                    currentField,
                    fieldList,
                    new DataLayerSuccessBlock(){
                        public void invoke() {
                            processResultBlock.invoke(
                                    ExprEvaluator.evaluateExpressionResultType(e, fieldList, globalVariablesList, availableFunctions)
                            );
                        }
                    },
                    errorHandler
            );
        } else {
            processResultBlock.invoke(
                    ExprEvaluator.evaluateExpressionResultType(expression, fieldList, globalVariablesList, availableFunctions)
            );
        }
    }

    /**
     * A new factory is created on each call, and the result is its list of function descriptors.
     */
    @Override
    public ArrayList getExpressionFunctions() {
        return new ExprFunctionFactory().getFunctionDescriptors();
    }

    /**
     * Checks syntax only. Null or empty text returns null; otherwise it returns whatever error the
     * parse result carries.
     */
    @Override
    public ReportPlusError validateExpression(String expression) {
        if (expression != null && expression.length() > 0) {
            return ExpressionParser.parse(expression).getError();
        }

        return null;
    }

    /**
     * Builds a directed graph of calculated fields, with an edge from each field to every
     * calculated field its expression references, and reports an error naming the fields caught in
     * a cycle. Example: field A references B, and the edited field B is given an expression
     * referencing A; the edges A to B and B to A form a cycle and the error lists them. The
     * handler runs only when every calculated field parses and no cycle exists.
     */
    private void validateCircularReferencesOnExpression(
            String expression,
            Field currentField,
            ArrayList fields,
            DataLayerSuccessBlock handler,
            final DataLayerErrorBlock errorHandler
    ) {
        DirectedGraph graph = new DirectedGraph();

        ArrayList<Field> calcFields = new ArrayList<>();
        HashMap calcMap = new HashMap<String, Field>();

        if (currentField != null) {
            // The new expression is set on the object returned by CloneUtils.cloneObject, so
            // currentField keeps its old expression while the check runs against the new one.
            Field c_field = (Field)CloneUtils.cloneObject(currentField);
            c_field.setExpression(expression);

            // Added first, so this clone takes the field's name and the stored version of the same
            // field is skipped in the loop below.
            graph.addNode(c_field.getFieldName());
            calcFields.add(c_field);
            calcMap.put(c_field.getFieldName(), c_field);
        }

        int fieldCount = fields == null ? 0 : fields.size();
        for (int f=0; f<fieldCount; f++) {
            Field field = (Field)fields.get(f);
            // The edited field is already in as its clone
            if (field.getIsCalculated() && !calcMap.containsKey(field.getFieldName())) {
                // Only the first calculated field with a given name becomes a node; later ones
                // with the same name are ignored.
                graph.addNode(field.getFieldName());
                calcFields.add(field);
                calcMap.put(field.getFieldName(), field);
            }
        }

        fieldCount = calcFields == null ? 0 : calcFields.size();
        for (int f=0; f<fieldCount; f++) {
            final Field calcField = calcFields.get(f);
            // The edited field's clone is a node even when it is not flagged calculated, but edges
            // are added only from fields flagged calculated.
            if (calcField.getIsCalculated()) {
                // A parse failure is reported through this block, with the field's name and
                // expression in the message.
                ArrayList<String> references = ExpressionParser.getReferencedColumns(
                        calcField.getExpression(),
                        new DataLayerErrorBlock(){
                            public void invoke(ReportPlusError parseError) {
                                errorHandler.invoke(
                                        new ReportPlusError(
                                                ReportPlusErrorCode.OTHER,
                                                "Parsing failed for field " + calcField.getFieldName() + " (" + calcField.getExpression() + "), parsing failed: " + parseError.getErrorMessage(),
                                                parseError.getNativeError()
                                        )
                                );
                            }
                        }
                );

                // A null reference list stops the whole check without calling handler and without
                // looking at the remaining fields.
                if (references == null) return;

                for (String r : references) {
                    // References to plain columns or unknown names are skipped, so edges only join
                    // calculated fields.
                    if (!calcMap.containsKey(r)) continue;

                    graph.addEdge(calcField.getFieldName(), r);
                }
            }
        }

        ArrayList<String> sortedFieldNames = new ArrayList<String>();
        ArrayList<String> cycleFieldNames = new ArrayList<String>();

        // A false result means a cycle was found; the names placed in cycleFieldNames go into the
        // error message below.
        boolean ok = graph.analyzeDependencies(sortedFieldNames, cycleFieldNames);
        if (!ok) {
            errorHandler.invoke(
                    new ReportPlusError("Circular reference found: " + EngineUtility.stringListToString(cycleFieldNames))
            );

            return;
        }

        // Reached only when all calculated fields parsed and none of them form a cycle.
        handler.invoke();
    }
}
