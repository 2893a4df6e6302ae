/*
 * Serves LinkedIn reporting data by extending the XMLA-pretender base provider with thirteen
 * sub-providers, a table of fixed value lists and a map from request field names to entity column
 * names. loadData sends each request down one of four paths. A lone static-list field is written
 * straight into the loader. A lone mapped field is re-requested as a one-field widget under its
 * mapped name. A filtered request spanning insights and entity fields is split into id lookups
 * whose results become filters on one rebuilt main query. Everything else goes to the base loader.
 * The split path keeps its countdown, locks and growing filter list in one state object, so the
 * main query starts only after every gathered field has reported. verifyConnection and
 * toTabularDataSpec are separate entry points that wrap token retrieval and spec conversion.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.CloudProviderTypeUtility;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.LinkedInOAuthProvider;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.ColumnRenamingDataLoaderAdapter;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.BaseXmlaPretenderProvider;
import com.lorvotor.reportplus.datalayer.providers.IComposableXmlaPretender;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.XmlaToTabularDataSpecConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The constructor fills both lookup tables right after the base constructor receives the
 * sub-provider list, so they are ready before any load call; nothing else in this class changes
 * them.
 */
public class LinkedInProvider extends BaseXmlaPretenderProvider {
    /**
     * Keyed by selected field name; each value is an ArrayList<String> whose entries become, in
     * order, the rows returned for that field.
     */
    private HashMap _staticEntities = new HashMap();
    /**
     * Maps a field name seen in requests to the name of the column that identifies that entity,
     * e.g. CAMPAIGN to cgn.urn, the same id name the Campaigns provider is built with in
     * createSubProvs.
     */
    private HashMap _fieldMapping = new HashMap();

    public LinkedInProvider()
    {
        // The sub-provider list has to come from a static method, because Java allows no instance
        // members to be used in the arguments of super before the base constructor returns.
        super(new LinkedInMetadataProvider(), ProviderKeys.linkedInProviderKey,
                createSubProvs(), LinkedInProviderModel.DATE_FIELD, true);

        // The two fill steps touch independent maps, so their order does not matter.
        populateStaticEntities();
        populateFieldMapping();
    }

    //#region Private Methods
    private void populateStaticEntities() {
        // MEMBER_COMPANY_SIZE yields nine fixed rows and SERVING_LOCATION three, written by
        // loadStaticData without going through the base loader.
        _staticEntities.put("MEMBER_COMPANY_SIZE", getCompanySizes());
        _staticEntities.put("SERVING_LOCATION", getServingLocations());
    }

    private void populateFieldMapping() {
        // Each mapped name is later resolved back to the sub-provider that owns it with
        // subProviderForField, so every .urn name here matches an id name passed to an entity
        // provider in createSubProvs.
        _fieldMapping.put("SHARE", "pst.urn");
        _fieldMapping.put("CAMPAIGN", "cgn.urn");
        _fieldMapping.put("CAMPAIGN_GROUP", "grp.urn");
        _fieldMapping.put("CREATIVE", "ctv.urn");
        _fieldMapping.put("CONVERSION", "csn.urn");
        _fieldMapping.put("MEMBER_INDUSTRY", "ind.urn");
        _fieldMapping.put("MEMBER_COUNTRY_V2", "cnt.urn");
        _fieldMapping.put("MEMBER_REGION_V2", "rgn.urn");
        _fieldMapping.put("MEMBER_SENIORITY", "snr.urn");
        _fieldMapping.put("MEMBER_JOB_TITLE", "ttl.urn");
        _fieldMapping.put("MEMBER_JOB_FUNCTION", "fnc.urn");
        // Unlike the other entries this names a column that is not an id, yet the split path still
        // takes the idField of whichever sub-provider owns cgn.objectiveType when it converts this
        // filter.
        _fieldMapping.put("OBJECTIVE_TYPE", "cgn.objectiveType");
        _fieldMapping.put("ACCOUNT", "acc.urn");
    }

    /// <summary>
    /// Creates the sub provs.
    /// </summary>
    /// <returns></returns>
    private static ArrayList createSubProvs()
    {
        // This list is handed to the base class in this order, ad analytics first. Each generic
        // entity provider gets its entity key, display name, id field name, a map from another
        // entity key to a column name, and a flag.
        ArrayList list = new ArrayList();
        LinkedInAdAnalyticsProvider adanalytics = new LinkedInAdAnalyticsProvider();
        list.add(adanalytics);
        // Conversions, Campaigns and Campaign Groups are built with a true flag; Posts and every
        // entity after it are built with false.
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_CONVERSIONS, "Conversions", "csn.urn",  new HashMap(), true));
        // Creatives uses its own provider class instead of a generic LinkedInEntityProvider.
        list.add(new LinkedInCreativesEntityProvider());
        // Campaigns is the only provider given a non-empty map, built by createCampaignEntityToFK.
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_CAMPAIGNS, "Campaigns","cgn.urn",  createCampaignEntityToFK(), true));
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_CAMPAIGN_GROUPS, "Campaign Groups","grp.urn",  createCampaignGroupEntityToFK(), true));
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_POSTS, "Posts","pst.urn", new HashMap(), false));
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_INDUSTRIES, "Industries","ind.urn", new HashMap(), false));
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_COUNTRIES, "Countries", "cnt.urn", new HashMap(), false));
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_REGIONS, "Regions","rgn.urn", new HashMap(), false));
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_SENIORITIES, "Seniorities","snr.urn",  new HashMap(), false));
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_TITLES, "Titles","ttl.urn",  new HashMap(), false));
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_FUNCTIONS, "Functions","fnc.urn",  new HashMap(), false));
        list.add(new LinkedInEntityProvider(LinkedInProviderModel.ENTITY_ACCOUNTS, "Accounts","acc.urn",  new HashMap(), false));
        return list;
    }

    //#endregion

    class TryProcessComplexFilteredRequestState
    {
        /**
         * Filter list of the rebuilt main request. It gets the date filter first, then converted
         * insights filters, then the id filters lookups produce; callbacks add to it under
         * lockObj.
         */
        public ArrayList<Field> newFilters;
        public ProviderDataRequest providerDataRequest;
        /**
         * Set once a filter is moved onto an id field or a lookup is started. If it stays false
         * the main request is never started here and the method returns false.
         */
        public boolean processed;
        /**
         * Fields still to report. It starts at the number of fields gathered, and reaching zero or
         * less starts the main request.
         */
        public int processing;
        public boolean errored;
        /**
         * Set by the first lookup that finds no ids, so handleEmptyResult runs at most once per
         * call.
         */
        public boolean emptyHandled;
        public Object lockObj;
        public Object errorLockObj;
        public ExecutionBlock requestBlockHandler;
        public DataLayerErrorBlock requestErrorHandler;
        /**
         * These four slots are overwritten on each loop pass; callbacks use the final local copies
         * taken just before each lookup starts.
         */
        public Field foreignKey;
        public IDataLoader foreignKeyLoader;
        public Field insightsProviderField;
        public IDataLoader insightsLoader;
        public TaskHandle mainTask;
        public IDataLayerContext context;
        public IDataLoader loader;
        public ProviderDataRequest request;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;

    }

    /// <summary>
    /// Tries the process complex filtered request.
    /// </summary>
    /// <returns><c>true</c>, if complex filtered request was tryed, <c>false</c> otherwise.</returns>
    /// <param name="mainTask">Main task.</param>
    /// <param name="context">Context.</param>
    /// <param name="loader">Loader.</param>
    /// <param name="request">Request.</param>
    /// <param name="handler">Handler.</param>
    /// <param name="errorHandler">Error handler.</param>
    private boolean tryProcessComplexFilteredRequest(
            TaskHandle mainTask, final IDataLayerContext context, final IDataLoader loader,
            final ProviderDataRequest request, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
    	// Returns true only when it has taken over the request, with the lookups and the main
    	// query scheduled on mainTask and the handlers called from there. On false nothing has
    	// been scheduled and the caller loads normally.
    	final TryProcessComplexFilteredRequestState state = new TryProcessComplexFilteredRequestState();
        state.mainTask = mainTask;
        state.context = context;
        state.loader = loader;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;
        // A request with no selected fields or no filters has nothing to split.
        if (state.request.getSelectedFields() == null || state.request.getFilters() == null || state.request.getFilters().size() == 0)
        {
            return false;
        }

        // The insights provider is the sub-provider the main query runs against; its entity name
        // is compared with each field's owning sub-provider below.
        IComposableXmlaPretender insightsDataProvider = getInsightsDataProvider(state.request.getDataSourceItem());

        ArrayList<Field> allTheFields = new ArrayList<Field>();
        HashSet<String> selectedFieldsHashSet = new HashSet<String>();
        boolean hasSelectedFieldsFromInsights = false;

        // Collects every selected field and records whether any belongs to the insights provider;
        // that flag later decides whether an insights filter may be moved onto an entity id field.
        for (int i = 0; i < state.request.getSelectedFields().size(); i++)
        {
        	Field field = state.request.getSelectedFields().get(i);
            allTheFields.add(field);
            selectedFieldsHashSet.add(field.getFieldName());

            if (subProviderForField(state.request.getDataSourceItem(), field.getFieldName(), errorHandler).equals(insightsDataProvider.getEntityName()))
            {
                hasSelectedFieldsFromInsights = true;
            }
        }

        Field dateFilter = null;

        // Using the selected fields hashset to see if the given filter is in our selected fields
        for (int filterIndex = 0; filterIndex < state.request.getFilters().size(); filterIndex++)
        {
        	// A filter on a field that is already selected is not added twice, and a date filter
        	// never joins the list from here. Example: selected [impressions], filters
        	// [DATE_FIELD, CAMPAIGN] gives allTheFields [impressions, CAMPAIGN] and sets
        	// dateFilter.
        	Field filter = state.request.getFilters().get(filterIndex);
            if (!filter.getFieldName().equals(LinkedInProviderModel.DATE_FIELD) && !selectedFieldsHashSet.contains(filter.getFieldName()))
            {
                allTheFields.add(filter);
            }
            else if (filter.getFieldName().equals(LinkedInProviderModel.DATE_FIELD))
            {
                dateFilter = filter;
            }
        }

        // Groups the gathered fields by the key of their owning sub-provider; the split only goes
        // ahead when the insights provider owns at least one of them.
        HashMap fieldsByOwner = fieldsByOwningProvider(state.request.getDataSourceItem(), allTheFields, errorHandler);
        if (fieldsByOwner != null && fieldsByOwner.containsKey(insightsDataProvider.getEntityName()))
        {
        	 ArrayList<Field> insightsProviderFields = (ArrayList<Field>)fieldsByOwner.get(insightsDataProvider.getEntityName());
        	 
            // If insights owns nothing but the date field there is no insights filter to convert,
            // so the method declines and the base load applies the filters as given.
            if (insightsProviderFields.size() == 1 && insightsProviderFields.get(0).getFieldName().equals(LinkedInProviderModel.DATE_FIELD))
            {
                return false;
            }

            // The rebuilt request keeps the original selected fields but takes newFilters in place
            // of the original filter list.
            state.newFilters = new ArrayList<Field>();
            
            state.providerDataRequest = new ProviderDataRequest(
                    state.request.getRequestContext(),
                    state.request.getWidgetId(),
                    state.request.getDataSource(),
                    state.request.getDataSourceItem(),
                    state.request.getCacheSettings(),
                    state.request.getSelectedFields(),
                    state.newFilters,
                    null, 
                    null
            );

            // The date filter goes in first and unchanged, whatever other filters follow.
            if (dateFilter != null)
            {
                state.newFilters.add(dateFilter);
            }

            // These keys come out of a HashMap, so the order in which providers are visited has no
            // meaning here.
            ArrayList providerKeys = NativeDictionaryUtility.getKeys(fieldsByOwner);
            state.processed = false;

            // Counting down from the the full list of items involved in the query. Each piece of unrelated navigation will be
            // broken into another stage. The query will be executed when this N our of N is complete
            state.processing = allTheFields.size();
            state.errored = false;
            // Two locks: lockObj guards the countdown, emptyHandled and the filter additions made
            // by callbacks, while errorLockObj guards only the errored flag.
            state.lockObj = new Object();
            state.errorLockObj = new Object();
            // This will only run the request once all the processes are done.
            state.requestBlockHandler = new ExecutionBlock() {
            	
                // Each call stands for one field. The decrement runs under the lock but the main
                // request starts outside it. With two fields, the first call takes processing from
                // 2 to 1 and does nothing, and the second takes it to 0 and, if processed is set,
                // schedules the rebuilt request on mainTask.
                public void invoke()
                {
                	boolean shouldCallHandler = false;
                    synchronized (state.lockObj)
                    {
                        state.processing--;
                        if (state.processing <= 0)
                        {
                            shouldCallHandler = true;
                        }
                    }

                    if (shouldCallHandler)
                    {
                        // The original request is now ready to execute
                        if (state.processed)
                        {
                            // baseLoadData is used so the rebuilt request skips the static, mapped
                            // and split routing of loadData and is not split again.
                            state.mainTask.addInternalTask(baseLoadData(state.context, state.providerDataRequest, state.loader, state.handler, state.errorHandler));
                        }
                    }
                }
            };

            // This block wraps the error handler to ensure only one fail in the result of the load method
            state.requestErrorHandler = new DataLayerErrorBlock() {
            	
                // Lookups and their iterators are given this block instead of the caller's error
                // handler.
                public void invoke(ReportPlusError error)
                {
                	boolean shouldCallErrorHandler = false;
                    // We only get to fail this once
                    synchronized (state.errorLockObj)
                    {
                        if (!state.errored)
                        {
                        	state.errored = true;
                            shouldCallErrorHandler = true;
                        }
                    }

                    if (shouldCallErrorHandler)
                    {
                    	state.errorHandler.invoke(error);
                    }
                }
            };

            // If we got more than just insights fields then we need to, for each of them,
            // convert any of them with filters to a filter on the insights provider id field
            if (fieldsByOwner.size() > 1)
            {
                // rebuild the filter list for the insights provider
                for (int insightsFieldIndex = 0; insightsFieldIndex < insightsProviderFields.size(); insightsFieldIndex++)
                {
                	// When no selected field comes from insights, a filter on a mapped insights
                	// field is copied by a JSON round trip onto the owning entity's id field.
                	// Otherwise the insights field keeps its own filter. Example: a CAMPAIGN
                	// filter becomes a filter on the id field of the sub-provider owning cgn.urn.
                	Field insightsProviderField = insightsProviderFields.get(insightsFieldIndex);
                    if (insightsProviderField.getFilter() != null)
                    {
                        if (!hasSelectedFieldsFromInsights && _fieldMapping.containsKey(insightsProviderField.getFieldName()))
                        {
                        	state.processed = true;
                            String mappedFieldName = (String)_fieldMapping.get(insightsProviderField.getFieldName());
                            String subProviderKey = subProviderForField(state.request.getDataSourceItem(), mappedFieldName, state.errorHandler);
                            Field idField = subProviderImpl(subProviderKey).idField();
                            idField.setFilter(Filter.fromJson(insightsProviderField.getFilter().toJson()));
                            state.newFilters.add(idField);
                        }
                        else
                        {
                            state.newFilters.add(insightsProviderField);
                        }
                    }

                    // Every insights field counts down here, filtered or not, and never waits on a
                    // lookup.
                    state.requestBlockHandler.invoke();
                }

                // Now we need to execute queries to request all ids that are being filtered for the other providers we are not currently querying 
                for (int providerKeyIndex = 0; providerKeyIndex < providerKeys.size(); providerKeyIndex++)
                {
                	String providerKey = (String)providerKeys.get(providerKeyIndex);
                    // Fields of each other sub-provider count down at once when they are
                    // unfiltered or when insights cannot filter on their foreign key; a filtered
                    // field whose key is supported starts a lookup and counts down when it answers
                    // with ids.
                    if (!providerKey.equals(insightsDataProvider.getEntityName()))
                    {
                    	ArrayList<Field> providerFields = (ArrayList<Field>)fieldsByOwner.get(providerKey);
                        for (int providerFieldIndex = 0; providerFieldIndex < providerFields.size(); providerFieldIndex++)
                        {
                            Field providerField = providerFields.get(providerFieldIndex);

                            if (providerField.getFilter() != null)
                            {
                                // The foreign key is the insights column that refers to this
                                // entity; the ids the lookup returns become a selected-values
                                // filter on it.
                                state.foreignKey = insightsDataProvider.foreignKeyFieldForEntity(providerKey);
                                if (insightsDataProvider.isFilterSupported(state.request.getDataSource(), state.request.getDataSourceItem(), state.foreignKey, null))
                                {
                                    state.processed = true;

                                    // The lookup selects only the entity's id field, filtered by
                                    // the user's filter on that entity, so it returns the ids of
                                    // the entities that pass it.
                                    ArrayList<Field> entityFields = new ArrayList<Field>();
                                    entityFields.add(subProviderImpl(providerKey).idField());

                                    ArrayList<Field> entityFilters = new ArrayList<Field>();
                                    entityFilters.add(providerField);

                                    ProviderDataRequest entityRequest = new ProviderDataRequest(state.request.getRequestContext(), state.request.getWidgetId(), state.request.getDataSource(), state.request.getDataSourceItem(), state.request.getCacheSettings(), entityFields, entityFilters, null, null);
                                    // Each lookup gets a fresh loader from the dataset, separate
                                    // from the caller's loader, so its rows can be read back in
                                    // the callback.
                                    state.foreignKeyLoader =  state.context.getDataset().getNewDataLoader(false, false, state.request.getRequestContext().getUserContext());
                                    // The loop moves on before the lookup answers: the callback keeps this key and loader
                                    final Field foreignKey = state.foreignKey;
                                    final IDataLoader foreignKeyLoader = state.foreignKeyLoader;
                                    TaskHandle loadDataTask = baseLoadData(state.context, entityRequest, state.foreignKeyLoader, new DataLayerSuccessBlock() {

                                        public void invoke()
                                        {
                                        	IDatasetIterator iterator = foreignKeyLoader.getDataset().iterator(state.requestErrorHandler);
                                            if (iterator == null)
                                            {
                                            	state.handler.invoke();
                                                return;
                                            }
                                            Field filterField = new Field(foreignKey);
                                            StringFilter filter = new StringFilter();
                                            filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
                                            filterField.setFilter(filter);

                                            String value;
                                            // Reads column 0 of each row, the only column the
                                            // lookup selected, as both value and label of a
                                            // selected value. A lookup returning u1 and u2 gives
                                            // the foreign key a filter selecting exactly those
                                            // two.
                                            while (iterator.moveNext(state.requestErrorHandler) == 1)
                                            {
                                                value = (String)iterator.getObjectValue(0);
                                                FilterValue filterValue = new FilterValue(value, value);
                                                filterField.getFilter().getSelectedValues().add(filterValue);
                                            }

                                            // The add is locked because other lookups of this call
                                            // may be adding to newFilters at the same moment.
                                            if (filterField.getFilter().getSelectedValues().size() > 0)
                                            {
                                            	synchronized (state.lockObj)
                                            	{
                                            		state.newFilters.add(filterField);
                                            	}
                                            	state.requestBlockHandler.invoke();
                                            }
                                            else
                                            {
                                                // No entity matched the filter. Rather than running
                                                // the main query without that filter, the loader is
                                                // finished with the selected columns and no rows.
                                                // This path skips requestBlockHandler, so this field
                                                // never counts down. Only the first empty lookup
                                                // finishes the loader.
                                                boolean shouldHandleEmpty;
                                                synchronized (state.lockObj)
                                                {
                                                    shouldHandleEmpty = !state.emptyHandled;
                                                    state.emptyHandled = true;
                                                }
                                                if (shouldHandleEmpty)
                                                {
                                                    handleEmptyResult(state.context, state.loader, state.request.getSelectedFields(), state.handler, state.errorHandler);
                                                }
                                            }
                                        }
                                    }, state.requestErrorHandler);

                                    // The lookup task is attached to mainTask, the handle loadData
                                    // hands back, so that handle covers it.
                                    state.mainTask.addInternalTask(loadDataTask);
                                }
                                else
                                {
                                	state.requestBlockHandler.invoke(); // insights wont be any help here
                                }
                            }
                            else
                            {
                                state.requestBlockHandler.invoke(); // this field is not filtered
                            }
                        }
                    }
                }
            }
            else if (fieldsByOwner.size() == 1)
            {
                // Here insights owns every field, so there is no other-provider lookup. Each
                // filtered, mapped insights field is resolved by asking its entity for matching
                // ids, and those ids are filtered on the insights field itself.
                for (int insightsFieldIndex = 0; insightsFieldIndex < insightsProviderFields.size(); insightsFieldIndex++)
                {
                	state.insightsProviderField = insightsProviderFields.get(insightsFieldIndex);
                    if (state.insightsProviderField.getFilter() != null && _fieldMapping.containsKey(state.insightsProviderField.getFieldName()))
                    {
                        // Support is checked for the insights field itself, not for a foreign key.
                        if (insightsDataProvider.isFilterSupported(state.request.getDataSource(), state.request.getDataSourceItem(), state.insightsProviderField, null))
                        {
                            // We need to do a query to the other provider
                            state.processed = true;
                            String mappedFieldName = (String)_fieldMapping.get(state.insightsProviderField.getFieldName());
                            String subProviderKey = subProviderForField(state.request.getDataSourceItem(), mappedFieldName, state.errorHandler);
                            Field idField = subProviderImpl(subProviderKey).idField();
                            // The filter is copied onto the entity id field, and that same Field
                            // object serves as the only selected column and the only filter, so
                            // the lookup returns just the ids that pass it.
                            idField.setFilter(Filter.fromJson(state.insightsProviderField.getFilter().toJson()));

                            ArrayList<Field> entityFields = new ArrayList<Field>();
                            entityFields.add(idField);

                            ArrayList<Field> entityFilters = new ArrayList<Field>();
                            entityFilters.add(idField);

                            // The data source item is rebuilt from its JSON and the sub-provider
                            // property is removed from that copy only, leaving the caller's item
                            // as it was for the main request.
                            DataSourceItem dsItem = new DataSourceItem(state.request.getDataSourceItem().toJson());
                            dsItem.getProperties().removeKey(SUBPROVIDER_PROPERTY);

                            ProviderDataRequest entityRequest = new ProviderDataRequest(
                                    state.request.getRequestContext(),
                                    state.request.getWidgetId(),
                                    state.request.getDataSource(),
                                    dsItem,
                                    state.request.getCacheSettings(),
                                    entityFields,
                                    entityFilters,
                                    null, 
                                    null
                            );
                            state.insightsLoader = state.context.getDataset().getNewDataLoader(false, false, state.request.getRequestContext().getUserContext());
                            // The loop moves on before the lookup answers: the callback keeps this field and loader
                            final Field insightsProviderField = state.insightsProviderField;
                            final IDataLoader insightsLoader = state.insightsLoader;
                            TaskHandle loadDataTask = baseLoadData(state.context, entityRequest, state.insightsLoader, new DataLayerSuccessBlock() {

                                public void invoke()
                                {
                                	IDatasetIterator iterator = insightsLoader.getDataset().iterator(state.requestErrorHandler);
                                    if (iterator == null)
                                    {
                                    	state.handler.invoke();
                                        return;
                                    }
                                    // Unlike the other branch, the ids land on a copy of the
                                    // insights field. Ids returned for cgn.urn become selected
                                    // values on CAMPAIGN in the main query.
                                    Field filterField = new Field(insightsProviderField);
                                    StringFilter filter = new StringFilter();
                                    filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
                                    filterField.setFilter(filter);

                                    String value;
                                    while (iterator.moveNext(state.requestErrorHandler) == 1)
                                    {
                                        value = (String)iterator.getObjectValue(0);
                                        FilterValue filterValue = new FilterValue(value, value);
                                        filterField.getFilter().getSelectedValues().add(filterValue);
                                    }

                                    if (filterField.getFilter().getSelectedValues().size() > 0)
                                    {
                                    	synchronized (state.lockObj)
                                    	{
                                    		state.newFilters.add(filterField);
                                    	}
                                    	state.requestBlockHandler.invoke();
                                    }
                                    else
                                    {
                                        // emptyHandled is shared with every other lookup of this
                                        // call, so the empty path reaches the caller's handler at
                                        // most once.
                                        boolean shouldHandleEmpty;
                                        synchronized (state.lockObj)
                                        {
                                            shouldHandleEmpty = !state.emptyHandled;
                                            state.emptyHandled = true;
                                        }
                                        if (shouldHandleEmpty)
                                        {
                                            handleEmptyResult(state.context, state.loader, state.request.getSelectedFields(), state.handler, state.errorHandler);
                                        }
                                    }
                                }
                            }, state.requestErrorHandler);

                            state.mainTask.addInternalTask(loadDataTask);

                        }
                        else
                        {
                            // insights wont be any help here
                        	state.requestBlockHandler.invoke();
                        }
                    }
                    else
                    {
                        // this field is not filtered or has no mapping
                    	state.requestBlockHandler.invoke();
                    }
                }
            }

            // True whenever at least one filter was moved or one lookup was set up; the caller
            // then returns mainTask and must not load again.
            return state.processed;
        }

        return false;
    }

    /**
     * Carries the loadData arguments into the callback of the mapped-field path.
     */
    class LoadDataState
    {
        public ArrayList<Field> selectedFields;
        public IDataLayerContext context;
        public ProviderDataRequest request;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    //#region Base Provider Overrides

    /// <summary>
    /// Loads the data.
    /// </summary>
    /// <returns>The data.</returns>
    /// <param name="context">Context.</param>
    /// <param name="request">Request.</param>
    /// <param name="loader">Loader.</param>
    /// <param name="handler">Handler.</param>
    /// <param name="errorHandler">Error handler.</param>
    @Override
    public TaskHandle loadData(final IDataLayerContext context, final ProviderDataRequest request, final IDataLoader loader, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
    	final LoadDataState state = new LoadDataState();
        state.context = context;
        state.request = request;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;

        state.selectedFields = state.request.getSelectedFields();
        String fieldName;
        // The two shortcuts apply only when exactly one field is selected; with none or several,
        // the request goes to the split or base path.
        if (state.selectedFields != null && state.selectedFields.size() == 1)
        {
            fieldName = state.selectedFields.get(0).getFieldName();
            // Static lists are checked before the field mapping; no name appears in both maps now,
            // so the order only matters if one is added to both.
            if (_staticEntities.containsKey(fieldName))
            {
                return loadStaticData((ArrayList<String>)_staticEntities.get(fieldName), state.context, state.selectedFields, state.loader, state.handler, state.errorHandler);
            }
            else if (_fieldMapping.containsKey(fieldName))
            {
            	// The throwaway widget gets a context carrying the caller's data sources, progress
            	// monitor and the rest of the request context.
            	WidgetContext widgetContext = new WidgetContext();
                widgetContext.setDataSources(state.request.getRequestContext().getDataSources());
                widgetContext.setProgressMonitor(state.request.getRequestContext().getProgressMonitor());
                widgetContext.copyFromContext(state.request.getRequestContext());

                ArrayList<Field> newFields = new ArrayList<Field>();
                // The selected field is copied and renamed to its mapped name, e.g. CAMPAIGN
                // becomes cgn.urn, so the widget asks for that column while the caller's field
                // stays unchanged.
                Field newField = new Field(state.selectedFields.get(0));
                newField.setFieldName((String)_fieldMapping.get(state.selectedFields.get(0).getFieldName()));
                newFields.add(newField);
                TabularDataSpec spec = new TabularDataSpec();
                spec.setFields(newFields);
                spec.setDataSourceItem(state.request.getDataSourceItem());
                Widget widget = new Widget();
                widget.setDataSpec(spec);
                // A fresh UUID gives the throwaway widget an id of its own.
                widget.setId(NativeDataLayerUtility.newUuid());

                WidgetDataRequest widgetRequest = new WidgetDataRequest(widget, widgetContext, state.request.getCacheSettings());
                // The handle returned is the widget request's; the caller's handler is passed on
                // to copyToLoader and runs from there.
                return state.context.getDataLayerService().getWidgetDataset(state.context, widgetRequest, new DataLayerTransformDatasetSuccessBlock() {
                	
                    public void invoke(Object result)
                    {
                        // The caller's loader is wrapped together with a schema built from the
                        // original selected fields, not the renamed one, before the widget's
                        // dataset is copied into it.
                        ColumnRenamingDataLoaderAdapter columnRenamingDataLoader = new ColumnRenamingDataLoaderAdapter(state.loader, EngineUtility.tableSchemaColumnList(state.selectedFields));
                        ((TransformDataset)result).getDataset().copyToLoader(state.context, state.request.getRequestContext(), columnRenamingDataLoader, state.handler, state.errorHandler);
                    }
                }, state.errorHandler);
            }
        }
        // A fresh handle collects the tasks of the split path; it is dropped if that path
        // declines.
        TaskHandle requestTask = new TaskHandle();
        boolean requestHandled = tryProcessComplexFilteredRequest(requestTask, state.context, state.loader, state.request, state.handler, state.errorHandler);

        if (requestHandled)
        {
            return requestTask;
        }

        return baseLoadData(state.context, state.request, state.loader, state.handler, state.errorHandler);
    }

    /**
     * Inside the anonymous callback classes a bare super would refer to the callback's own
     * superclass, so they reach the base loadData through this helper.
     */
    private TaskHandle baseLoadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        return super.loadData(context, request, loader, handler, errorHandler);
    }

    /// <summary>
    /// Handles the empty result.
    /// </summary>
    /// <param name="context">Context.</param>
    /// <param name="loader">Loader.</param>
    /// <param name="selectedFields">Selected fields.</param>
    /// <param name="handler">Handler.</param>
    /// <param name="errorHandler">Error handler.</param>
    private static void handleEmptyResult(IDataLayerContext context, IDataLoader loader, ArrayList<Field> selectedFields, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Prepares the loader with the selected columns and finishes it with zero rows, then
        // reports success, so an empty lookup yields an empty table rather than an unfiltered one.
        loader.prepare(EngineUtility.tableSchemaColumnList(selectedFields), context, errorHandler);
        loader.finished(false, errorHandler);
        handler.invoke();
    }

    //#endregion

    //#region Data Layer Overrides

    /// <summary>
    /// Loads the static data.
    /// </summary>
    /// <returns>The static data.</returns>
    /// <param name="data">Data.</param>
    /// <param name="context">Context.</param>
    /// <param name="fields">Fields.</param>
    /// <param name="loader">Loader.</param>
    /// <param name="handler">Handler.</param>
    /// <param name="errorHandler">Error handler.</param>
    private TaskHandle loadStaticData(ArrayList<String> data, IDataLayerContext context, ArrayList<Field> fields, IDataLoader loader,  DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
    	// Runs synchronously: every row is written before the handle is returned, and no task is
    	// ever added to it.
    	TaskHandle taskHandle = new TaskHandle();
    	ArrayList<TableSchemaColumn> schema = EngineUtility.tableSchemaColumnList(fields);
        // A null row from prepare stops the load here, and neither handler is called by this
        // method.
        IDataRow row = loader.prepare(schema, context, errorHandler);
        if (row == null)
        {
            return new TaskHandle();
        }

        for (int i = 0; i < data.size(); i++)
        {
        	String value = data.get(i);
            // Only column 0 is set, which fits because loadData calls this only when exactly one
            // field is selected. For SERVING_LOCATION the rows are OFF_SITE, ON_SITE and UNKNOWN.
            row.setStringValue(0, value);
            // A failed append returns at once, leaving the loader unfinished and the success
            // handler uncalled.
            if (!loader.appendRow(errorHandler))
            {
                return taskHandle;
            }
        }
        
        // Success is reported only when finished returns true.
        if (loader.finished(false, errorHandler))
        {
            handler.invoke();
        }
        
        return taskHandle;
    }
    //#endregion

    //#region Helpers
    /// <summary>
    /// Gets the company sizes.
    /// </summary>
    /// <returns>The company sizes.</returns>
    private static ArrayList<String> getCompanySizes()
    {
        // Nine fixed company-size buckets in ascending order, served as the rows for
        // MEMBER_COMPANY_SIZE.
        ArrayList<String> companySizes = new ArrayList<String>();
        companySizes.add("1 employee");
        companySizes.add("2-10 employees");
        companySizes.add("11-50 employees");
        companySizes.add("51-200 employees");
        companySizes.add("201-500 employees");
        companySizes.add("501-1000 employees");
        companySizes.add("1001-5000 employees");
        companySizes.add("5001-10000 employees");
        companySizes.add("10001+ employees");
        return companySizes;
    }

    /// <summary>
    /// Gets the serving locations.
    /// </summary>
    /// <returns>The serving locations.</returns>
    private static ArrayList<String> getServingLocations()
    {
        // Three fixed values served, in this order, as the rows for SERVING_LOCATION.
        ArrayList<String> servingLocations = new ArrayList<String>();
        servingLocations.add("OFF_SITE");
        servingLocations.add("ON_SITE");
        servingLocations.add("UNKNOWN");
        return servingLocations;
    }

    /// <summary>
    /// Creates the campaign entity to fk.
    /// </summary>
    /// <returns>The campaign entity to fk.</returns>
    private static HashMap createCampaignEntityToFK()
    {
        // Keyed by the Campaign Groups entity key, with the campaign column cgn.campaignGroup as
        // the value.
        HashMap map = new HashMap();
        map.put(LinkedInProviderModel.ENTITY_CAMPAIGN_GROUPS, "cgn.campaignGroup");
        return map;
    }

    /// <summary>
    /// Creates the campaign group entity to fk.
    /// </summary>
    /// <returns>The campaign group entity to fk.</returns>
    private static HashMap createCampaignGroupEntityToFK()
    {
        // Campaign Groups has no entries, the same as the empty maps passed inline in
        // createSubProvs.
        HashMap map = new HashMap();
        return map;
    }
    //#endregion

    class ToTabularDataSpecState
    {
        /**
         * Keeps the pivot flag and handler for the converter callback.
         */
        public boolean pivotTableSourceDataRequest;
        public DataLayerObjectSuccessBlock handler;
    }

    /// <summary>
    /// To tabular data spec.
    /// </summary>
    /// <param name="context">Context.</param>
    /// <param name="request">Request.</param>
    /// <param name="handler">Handler.</param>
    /// <param name="errorHandler">Error handler.</param>
    public TaskHandle toTabularDataSpec(IDataLayerContext context, WidgetDataRequest request, final boolean pivotTableSourceDataRequest, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
    	final ToTabularDataSpecState state = new ToTabularDataSpecState();
        state.pivotTableSourceDataRequest = pivotTableSourceDataRequest;
        state.handler = handler;

        // The date field name is looked up from the item of the widget's XMLA data spec and given
        // to the converter, which delivers the tabular spec through the callback.
        String dateFieldName = getDateFieldName(request.getWidget().getXmlaDataSpec().getDataSourceItem());
        return new XmlaToTabularDataSpecConverter().getTabularDataSpecForRequest(context, request, dateFieldName, new DataLayerObjectSuccessBlock() {

            public void invoke(Object tdsObject)
            {
                TabularDataSpec tds = (TabularDataSpec)tdsObject;
                // The spec's data source item is replaced by one rebuilt from its JSON before the
                // pivot flag is set, so the flag lands on that rebuilt item and not on the object
                // the converter handed back.
                tds.setDataSourceItem(new DataSourceItem(tds.getDataSourceItem().toJson()));
                tds.getDataSourceItem().getProperties().setBoolValue(EngineConstants.PIVOT_TABLE_SOURCE_DATA_REQUEST, state.pivotTableSourceDataRequest);

                state.handler.invoke(tds);
            }
        }, errorHandler);
    }

    class VerifyConnectionState
    {
        public RequestSuccessBlock accountSuccess;
        public RequestErrorBlock error;
        public ProviderVerifyConnectionRequest request;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /// <summary>
    /// Verifies the connection.
    /// </summary>
    /// <param name="context">Context.</param>
    /// <param name="request">Request.</param>
    /// <param name="handler">Handler.</param>
    /// <param name="errorHandler">Error handler.</param>
    public TaskHandle verifyConnection(IDataLayerContext context, final ProviderVerifyConnectionRequest request, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
    	// Verification counts as passed once the user data request for the LinkedIn token returns;
    	// the account object it returns is not inspected.
    	final VerifyConnectionState state = new VerifyConnectionState();
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        state.accountSuccess = new RequestSuccessBlock() {
            public void invoke(RequestBase base, Object account)
            {
                state.handler.invoke();
            }
        };

        state.error = new RequestErrorBlock() {
            public void invoke(RequestBase base, CloudError error)
            {
                // Cloud errors are converted into the data layer's error type, tagged with the
                // data source id.
                state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.request.getDataSource().getId()));
            }
        };

        // The user data request is built only inside the token callback, because it needs the
        // TokenState that getTokenState delivers; the handle returned is the one getTokenState
        // gives back.
        return WebBasedProvidersUtility.getTokenState(context, state.request.getContext(), state.request.getDataSource(), 
        	CloudProviderTypeUtility.convertTypeToString(CloudProviderType.LINKED_IN), new DataLayerObjectSuccessBlock() {
            public void invoke(Object tokenState) {
                IRequest req = LinkedInOAuthProvider.retrieveUserDataRequest(state.request.getContext().getApplicationContextId(), (TokenState)tokenState, state.accountSuccess, state.error);
                executeReq((Request)req);
            }
        }, state.errorHandler);
    }
}
