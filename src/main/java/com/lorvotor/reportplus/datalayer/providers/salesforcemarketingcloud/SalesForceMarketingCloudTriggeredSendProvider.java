/*
 * Loads the triggered send entity, whose fields come from two objects: names prefixed tsd. belong
 * to the send definition and names prefixed tss. belong to the send summary. When no summary field
 * is selected, the request goes straight to the definition provider. Otherwise loadAndJoinData
 * queries definitions into a temporary loader with the summary columns left empty,
 * copyAndFillLookups feeds those rows to a lookup helper writing into the caller's loader, and
 * fetchFromSummary supplies summary values keyed by definition ObjectID. The state classes carry
 * values across the nested asynchronous callbacks.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.FourObjectsBlock;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.TwoObjectsBlock;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.FillDatasetLookupsHelper;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesForceMarketingCloudTriggeredSendProvider extends SalesForceMarketingCloudObjectProvider {

    private static final String TITLE = "Triggered Send";

    private static final String TSD_PREFIX = "tsd.";
    private static final String TSS_PREFIX = "tss.";

    private static final String TSD_ID_FIELD = TSD_PREFIX + "ObjectID";
    private static final String TSD_DATE_FIELD = TSD_PREFIX + "CreatedDate";
    /**
     * Foreign key from a definition to its email, registered under the email entity in the FK maps
     * below.
     */
    private static final String TSD_FK_TO_EMAIL = "tsd.Email.ID";
    private static final String TSS_ID_FIELD = TSS_PREFIX + "ObjectID";
    /**
     * Summary column holding the definition ObjectID; it is the join key between the two objects.
     */
    private static final String TSS_FK_TO_TSD = "tss.TriggeredSendDefinition.ObjectID";

    /**
     * Inner provider for definition-only queries; it uses the same date field, id field and email
     * FK as the outer provider.
     */
    private SalesForceMarketingCloudObjectProvider triggeredSendDefinition =
            new SalesForceMarketingCloudObjectProvider(SalesForceMarketingCloudProviderModel.ENTITY_TRIGGERED_SEND_DEFINITION,
                    null, TSD_DATE_FIELD, TSD_ID_FIELD, createTSDefinitionEntityToFK());

    /**
     * Inner provider for summary fields and for the filtered summary load; it has no date field
     * and no foreign keys.
     */
    private SalesForceMarketingCloudObjectProvider triggeredSendSummary =
            new SalesForceMarketingCloudObjectProvider(SalesForceMarketingCloudProviderModel.ENTITY_TRIGGERED_SEND_SUMMARY,
                    null, null, TSS_ID_FIELD, new HashMap<String, String>());

    public SalesForceMarketingCloudTriggeredSendProvider() {
        super(createMergedConfiguration(), SalesForceMarketingCloudProviderModel.ENTITY_TRIGGERED_SEND,
                TITLE, TSD_DATE_FIELD, TSD_ID_FIELD, createTSDefinitionEntityToFK());
    }

    /**
     * Builds a new map on each call, so each provider gets its own copy.
     */
    private static HashMap createTSDefinitionEntityToFK() {
        HashMap dict = new HashMap<String, String>();
        dict.put(SalesForceMarketingCloudProviderModel.ENTITY_EMAIL, TSD_FK_TO_EMAIL);
        return dict;
    }

    /**
     * Starts from the definition configuration and appends every summary field, so that
     * _configuration.field can resolve both tsd. and tss. names in loadAndJoinData.
     */
    private static RestApiConfiguration createMergedConfiguration() {
        RestApiConfiguration configuration = createConfiguration("salesforceMarketingCloud-" + SalesForceMarketingCloudProviderModel.ENTITY_TRIGGERED_SEND_DEFINITION,
                TITLE);
        RestApiConfiguration tssConfig = createConfiguration("salesforceMarketingCloud-" + SalesForceMarketingCloudProviderModel.ENTITY_TRIGGERED_SEND_SUMMARY,
                TITLE);

        for (int i = 0; i < tssConfig.getProviderFields().size(); i++) {
            configuration.getProviderFields().add(tssConfig.getProviderFields().get(i));
        }

        return configuration;
    }

    @Override
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // A single tss. field is enough to need the join; definition-only requests skip it.
        if (this.hasTSSummaryFields(request.getSelectedFields())) {
            return this.loadAndJoinData(context, request, loader, handler, errorHandler);
        }

        return this.triggeredSendDefinition.loadData(context, request, loader, handler, errorHandler);
    }

	/**
	 * Values shared by the callbacks of one join: the request arguments are set first, and the
	 * rest are set inside the authentication callback.
	 */
	class LoadAndJoinDataState {
		public TaskHandle mainTask;
		public IDataLoader newLoader;
		public ArrayList<Field> tssFields;
		public ArrayList<TableSchemaColumn> outputSchema;
		public SalesForceMarketingCloudClient client;
		public AsyncObjectRetainer retainer;
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
    };

    private TaskHandle loadAndJoinData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        LoadAndJoinDataState state = new LoadAndJoinDataState();

        state.context = context;
        state.request = request;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;

        // Created before authentication so the caller gets a handle at once; the definition query
        // and the lookup fill are attached to it as each one starts.
        state.mainTask = new TaskHandle();

        SalesForceMarketingCloudProvider.runWithAuthentication(state.context, state.request.getRequestContext(), state.request.getDataSource(),
                new DataLayerObjectSuccessBlock() {
                    @Override
                    public void invoke(Object authTokenObject) {
                        AuthenticationToken authToken = (AuthenticationToken) authTokenObject;

                        state.newLoader = state.context.getDataset().getNewDataLoader(false, false, state.request.getRequestContext().getUserContext());

                        state.tssFields = filterFields(TSS_PREFIX, state.request.getSelectedFields());

                        ArrayList<Field> tsdFields = filterFields(TSD_PREFIX, state.request.getSelectedFields());

                        // output ArrayList<TableSchemaColumn> containing all the columns to be returned, i.e. even the join columns from tsd.
                        state.outputSchema = createOutputSchema(state.request.getSelectedFields());
                        // add the tsd id column to the outputSchema, so the outputRow will have this data despite the tsd.ObjectID (primary key) not having been chosen.
                        state.outputSchema.add(createOutputSchemaColumn(triggeredSendDefinition.idField()));
                        // same here for the tsdFields field list
                        tsdFields.add(triggeredSendDefinition.idField());
                        // create output columns => value loaders map
                        ArrayList tsdFieldsToQuery = getFieldNames(tsdFields);
                        HashMap outputColumnToValueLoaderMap = new HashMap();

                        // Summary columns get null loaders because the definition query cannot
                        // supply them; lookups fill them later. Every other column reads the
                        // definition property named by its projection in the merged configuration.
                        for (int i = 0; i < state.outputSchema.size(); i++)
                        {
                            TableSchemaColumn schemaField = state.outputSchema.get(i);
                            if (schemaField.getName().startsWith(TSS_PREFIX)) {
                                outputColumnToValueLoaderMap.put(schemaField.getName(), new SMCSoapClientNullValueLoader());
                            } else {
                                String propertyName = _configuration.field(schemaField.getName()).getProjectionName();
                                outputColumnToValueLoaderMap.put(schemaField.getName(), new SMCSoapClientValueLoader(propertyName));
                            }
                        }

                        // The retainer holds the client while its query runs, and both callbacks
                        // below release it.
                        state.client = new SalesForceMarketingCloudClient();
                        state.retainer = AsyncObjectRetainer.createRetainer();
                        state.retainer.retainObject(state.client);

                        SalesForceMarketingCloudFilterBuilder filterBuilder = new SalesForceMarketingCloudFilterBuilder(state.context, state.request.getRequestContext(), _configuration);
                        // Only the request's own filters become XML here; the summary side gets
                        // its filter in fetchFromSummary.
                        String xmlFilters = filterBuilder.processFilters(state.request.getFilters(), state.errorHandler);

                        String accountId = SalesForceMarketingCloudProviderModel.getAccountId(state.request.getDataSource());
                        String tsdObjectType = SalesForceMarketingCloudProviderModel.ENTITY_TRIGGERED_SEND_DEFINITION;

                        // Queries definitions for the tsd. fields plus the id, writing rows shaped
                        // by outputSchema into newLoader rather than into the caller's loader.
                        state.mainTask.addInternalTask(state.client.loadDataForObject(state.context, state.request.getRequestContext(), state.request.getDataSource().getId(), accountId, tsdObjectType, tsdFieldsToQuery, state.outputSchema, outputColumnToValueLoaderMap,
                                xmlFilters, state.newLoader, authToken, new DataLayerSuccessBlock() {
                                    @Override
                                    public void invoke() {
                                        state.retainer.stopRetainingObject(state.client);

                                        // The FK goes first, so column 0 of each summary row is
                                        // the definition id that fetchFromSummary uses as the
                                        // cache key, and the selected summary columns follow from
                                        // column 1.
                                        state.tssFields.add(0, triggeredSendSummary.getField(TSS_FK_TO_TSD));

                                        // Filters for this request are set later, in
                                        // fetchFromSummary, from the collected definition ids.
                                        ProviderDataRequest tssRequest = new ProviderDataRequest(
                                                state.request.getRequestContext(), state.request.getWidgetId(), state.request.getDataSource(), state.request.getDataSourceItem(),
                                                state.request.getCacheSettings(), state.tssFields, null, null, null);
                                        // The lookup positions come from outputSchema, where the
                                        // definition id was appended as the last column.
                                        state.mainTask.addInternalTask(copyAndFillLookups(state.context, state.newLoader, state.loader, createLookupMap(state.outputSchema),
                                                tssRequest, state.handler, state.errorHandler));
                                    }
                                }, new DataLayerErrorBlock() {
                                    @Override
                                    public void invoke(ReportPlusError error) {
                                        state.retainer.stopRetainingObject(state.client);
                                        state.errorHandler.invoke(error);
                                    }
                                }));
                    }
                }, state.errorHandler);

        return state.mainTask;
    }

    /**
     * Returns true at the first tss. field; an empty list gives false.
     */
    private boolean hasTSSummaryFields(ArrayList<Field> fields) {
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);

            if (f.getFieldName().startsWith(TSS_PREFIX)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the input order; the prefix match is case-sensitive.
     */
    private ArrayList<Field> filterFields(String prefix, ArrayList<Field> fields) {
        ArrayList<Field> filtered = new ArrayList<Field>();

        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);

            if (f.getFieldName().startsWith(prefix)) {
                filtered.add(f);
            }
        }

        return filtered;
    }

    /**
     * Collects the positions of summary columns other than the FK, which are the columns filled by
     * lookup. For example, the schema tsd.Name, tss.A, tss.B, tsd.ObjectID gives 1 and 2.
     */
    private ArrayList createLookupMap(ArrayList<TableSchemaColumn> schema) {
        ArrayList lookupMap = new ArrayList();
        for (int i = 0; i < schema.size(); i++) {
            TableSchemaColumn c = schema.get(i);
            if (c.getName().startsWith(TSS_PREFIX) && !c.getName().equals(TSS_FK_TO_TSD)) {
                lookupMap.add(i);
            }
        }

        return lookupMap;
    }

	/**
	 * Holds what the helper's callbacks still need after copyAndFillLookups has returned.
	 */
	class CopyAndFillLookupsState
	{
		public ArrayList<TableSchemaColumn> schema;
		public IDataLayerContext context;
		public ArrayList lookupDimMap;
		public ProviderDataRequest tssRequest;
	};

    private TaskHandle copyAndFillLookups(IDataLayerContext context, IDataLoader newLoader, IDataLoader loader,
                                          ArrayList lookupDimMap, ProviderDataRequest tssRequest,
                                          DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final CopyAndFillLookupsState state = new CopyAndFillLookupsState();
		state.context = context;
		state.lookupDimMap = lookupDimMap;
		state.tssRequest = tssRequest;
        // The schema is read from the temporary dataset that the definition query filled, and both
        // callbacks below index into it.
        state.schema = DatasetMetadata.getSchemaFromDatasetFields(newLoader.getDataset().getMetadata().getFields());

        TaskHandle th = new TaskHandle();

        // If the target row or the temporary iterator cannot be obtained, the empty handle is
        // returned and neither the helper nor the handler runs.
        IDataRow row = loader.prepare(state.schema, state.context, errorHandler);
        if (row == null) {
            return th;
        }

        IDatasetIterator iterator = newLoader.getDataset().iterator(errorHandler);
        if (iterator == null) {
            return th;
        }

        // The helper gets the temporary rows, the lookup positions and two blocks: the first
        // supplies a row's lookup keys, and the second fetches the values for the collected keys
        // into per-column caches.
        FillDatasetLookupsHelper flp = new FillDatasetLookupsHelper(
                true,
                iterator,
                state.schema,
                state.lookupDimMap,
                newLoader.getRowCount(),
                loader,
                row,
                th,
                new TwoObjectsBlock() {
                    @Override
                    public Object /* Nullable<Boolean> */ invoke(Object /* IDatasetIterator */ iterator, Object lookupKeysO) {
                        IDatasetIterator rowIterator = (IDatasetIterator) iterator;
                        String[] lookupKeys = (String[]) lookupKeysO;

                        // the tsd id is the last column of the schema
                        int colCount = state.schema.size();
                        // Reads the id from the last column, where loadAndJoinData appended it.
                        String tsdId = (String)rowIterator.getObjectValue(colCount - 1);
                        if (tsdId != null) {
                            // Every lookup column joins on the same definition id, so each key
                            // slot gets that id.
                            for (int i = 0; i < state.lookupDimMap.size(); i++) {
                                lookupKeys[i] = tsdId;
                            }

                            return NativeNullableUtility.wrapBool(true);
                        }

                        // A row without a definition id reports false and gets no keys.
                        return NativeNullableUtility.wrapBool(false);
                    }
                },
                new FourObjectsBlock() {
                    @Override
                    public Object invoke(Object lookupValuesO, Object cacheO, Object handlerO, Object errorHandlerO) {
                        // Adapts the helper's untyped arguments to the typed parameters of
                        // fetchFromSummary.
                        return fetchFromSummary(state.context, state.tssRequest, (ArrayList[]) lookupValuesO, (HashMap[]) cacheO, state.lookupDimMap, (DataLayerSuccessBlock) handlerO, (DataLayerErrorBlock) errorHandlerO);
                    }
                },
                handler,
                errorHandler);

        // Starts the helper, which was handed th together with both completion handlers.
        flp.processNextBatch();

        return th;
    }

	/**
	 * Carries the loader, the caches and the handlers into the summary load's success callback.
	 */
	class FetchFromSummaryState
	{
		public IDataLoader loader;
		public HashMap[] cache;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	};

    private TaskHandle fetchFromSummary(IDataLayerContext context, ProviderDataRequest tssRequest, ArrayList[] lookupValues,
        HashMap[] cache, ArrayList lookupDimMap, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final FetchFromSummaryState state = new FetchFromSummaryState();
        state.cache = cache;
        state.handler = handler;
        state.errorHandler = errorHandler;
        // Each call loads into its own new loader, so summary rows from other calls are not mixed
        // in.
        state.loader = context.getDataset().getNewDataLoader(false, false, tssRequest.getRequestContext().getUserContext());

        StringFilter filter = new StringFilter();
        filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
        // Only the first key list is used, because every lookup column was given the same
        // definition id. Each id serves as both the value and the display text of a
        // selected-values filter.
        ArrayList lookupValues0 = lookupValues[0];
        for (int i = 0; i < lookupValues0.size(); i++) {
            String v = (String)lookupValues0.get(i);
            FilterValue filterValue = new FilterValue(v, v);
            filter.getSelectedValues().add(filterValue);
        }

        Field fk = triggeredSendSummary.getField(TSS_FK_TO_TSD);
        // The filter is set on the summary FK field, which then replaces any filters already on
        // tssRequest.
        fk.setFilter(filter);

        ArrayList<Field> filters = new ArrayList<Field>();
        filters.add(fk);
        tssRequest.setFilters(filters);

        return triggeredSendSummary.loadData(context, tssRequest, state.loader, new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                IDatasetIterator iterator = state.loader.getDataset().iterator(state.errorHandler);
                if (iterator == null) {
                    // Without an iterator the handler is never invoked.
                    return;
                }

                // Column 0 is the FK, and the columns from 1 on follow tssFields. With FK, tss.A
                // and tss.B, column 1 goes into cache[0] and column 2 into cache[1]; a repeated id
                // keeps the last row's values.
                while (iterator.moveNext(state.errorHandler) > 0) {
                    String lookupKey = (String) iterator.getObjectValue(0);

                    for (int i = 0; i < state.cache.length; i++) {
                        state.cache[i].put(lookupKey, iterator.getNumberValue(i + 1));
                    }
                }

                state.handler.invoke();
            }
        }, state.errorHandler);
    }
}
