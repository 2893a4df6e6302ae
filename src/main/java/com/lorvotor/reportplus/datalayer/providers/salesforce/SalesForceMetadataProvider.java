/*
 * Lists Salesforce objects and reports for a data source and builds the parameter list of a single
 * report, all as cancellable asynchronous calls. The protected getAllEntities, getAllReports and
 * getParametersForReport first obtain a TokenState through WebBasedProvidersUtility. Each then
 * starts the matching request method from that success callback and attaches the request's
 * TaskHandle to the handle it already returned. Each request method packs its inputs into a small
 * closure object, starts the request with executeReq, and wraps the returned key in a TaskHandle
 * whose cancel block calls cancelReq. Report descriptions are parsed into scope, standard filter
 * and date filter parameters in that fixed order.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.OAuthRequestBase;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SalesForceDescribeReportRequest;
import com.lorvotor.controls.SalesForceListObjectsRequest;
import com.lorvotor.controls.SalesForceQueryRequest;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesForceMetadataProvider extends SalesForceBaseMetadataProvider {

    public static final String ProviderId = "SALESFORCE";

    /**
     * Builds a fresh set of object names that requestAllEntities drops even when they are
     * queryable and not hidden. Only key membership is checked, so the stored value 1 carries no
     * meaning. A name must match exactly, case included, because HashMap.containsKey compares keys
     * with String.equals.
     */
    private HashMap getSalesforceExclusions() {
        HashMap exclusions = new HashMap();
        exclusions.put("PlatformAction", 1);
        exclusions.put("AppTabMember", 1);
        exclusions.put("ColorDefinition", 1);
        exclusions.put("ContentDocumentLink", 1);
        exclusions.put("ContentFolderItem", 1);
        exclusions.put("ContentFolderMember", 1);
        exclusions.put("DataStatistics", 1);
        exclusions.put("DatacloudAddress", 1);
        exclusions.put("EntityParticle", 1);
        exclusions.put("FieldDefinition", 1);
        exclusions.put("FlexQueueItem", 1);
        exclusions.put("FlowVariableView", 1);
        exclusions.put("FlowVersionView", 1);
        exclusions.put("IconDefinition", 1);
        exclusions.put("IdeaComment", 1);
        exclusions.put("ListViewChartInstance", 1);
        exclusions.put("OutgoingEmail", 1);
        exclusions.put("OutgoingEmailRelation", 1);
        exclusions.put("OwnerChangeOptionInfo", 1);
        exclusions.put("PicklistValueInfo", 1);
        exclusions.put("RelationshipDomain", 1);
        exclusions.put("RelationshipInfo", 1);
        exclusions.put("SearchLayout", 1);
        exclusions.put("SiteDetail", 1);
        exclusions.put("UserEntityAccess", 1);
        exclusions.put("UserFieldAccess", 1);
        exclusions.put("UserRecordAccess", 1);
        exclusions.put("Vote", 1);

        return exclusions;
    }

    /**
     * Holds the state shared between requestAllEntities and its anonymous callbacks. The callbacks
     * read these fields when they run, not when they are created, so task and key can be filled in
     * after the callbacks exist.
     */
    class RequestAllEntitiesClosure
    {
        public TaskHandle task;
        public String key;
        public TokenState tokenState;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Fetches the org's object list and passes the handler a list of SalesForceEntityMetadata for
     * the objects kept. Request failures go to SalesForceUtility.handleRequestError together with
     * the caller's error handler. The returned handle cancels the request through its key.
     */
    public TaskHandle requestAllEntities(TokenState tokenState, String baseUrl, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final RequestAllEntitiesClosure closure = new RequestAllEntitiesClosure();
        closure.tokenState = tokenState;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        // task is assigned only after the request has been started; the error block reads it when
        // it is invoked.
        closure.task = null;

        // A null baseUrl falls back to the instance_url stored in the token, so callers without a
        // configured Url still reach a host.
        baseUrl = baseUrl == null ? closure.tokenState.getToken().resolveStringForKey("instance_url") : baseUrl;
        closure.key = executeReq(new SalesForceListObjectsRequest("sfrequest", closure.tokenState, baseUrl, new RequestSuccessBlock() {
            @Override
            public void invoke(RequestBase request, Object result) {
                ArrayList entities = new ArrayList();
                ArrayList sobjects = (ArrayList)result;
                HashMap exclusions = getSalesforceExclusions();

                // Keeps an object only if queryable is true, deprecatedAndHidden is false and its
                // name is not in the exclusion set; for example, a queryable, visible object named
                // Vote is still dropped. Kept items stay in response order.
                for (int i = 0; i < sobjects.size(); i++)
                {
                    HashMap entityItem = (HashMap)sobjects.get(i);
                    if (((Boolean)(entityItem.get("queryable"))).booleanValue() && !((Boolean)(entityItem.get("deprecatedAndHidden"))).booleanValue())
                    {
                        SalesForceEntityMetadata metadata = new SalesForceEntityMetadata((String)(entityItem.get("name")));
                        metadata.setName((String)(entityItem.get("name")));

                        if (!exclusions.containsKey(metadata.getName()))
                        {
                            metadata.setLabel((String)(entityItem.get("label")));
                            metadata.setLabelPlural((String)(entityItem.get("labelPlural")));
                            entities.add(metadata);
                        }
                    }
                }

                // The handler is called once, after the whole response is scanned, and may receive
                // an empty list.
                closure.handler.invoke(entities);
            }
        },
        new RequestErrorBlock() {
            @Override
            public void invoke(RequestBase request, CloudError error) {
                SalesForceUtility.handleRequestError(error, closure.tokenState, (OAuthRequestBase)request, null, closure.task, closure.errorHandler);
            }
        }));

        // The cancel block uses closure.key, the key executeReq returned for this request.
        closure.task = new TaskHandle(new DataLayerAsyncBlock() {
            public void invoke() {
                cancelReq(closure.key);
            }
        });

        return closure.task;
    }

    class RequestAllReportsClosure
    {
        public TaskHandle task;
        public String key;
        public TokenState tokenState;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Queries the Report object and hands the handler a list of SalesForceReportMetadata holding
     * only Id and Name. Errors take the same path as in requestAllEntities.
     */
    public TaskHandle requestAllReports(TokenState tokenState, String baseUrl, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final RequestAllReportsClosure closure = new RequestAllReportsClosure();
        closure.tokenState = tokenState;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        closure.task = null;

        baseUrl = baseUrl == null ? closure.tokenState.getToken().resolveStringForKey("instance_url") : baseUrl;
        // IsDeleted must be selected because the success block filters on it.
        String selectFields = "Id,Name,Description,DeveloperName,FolderName,Format,IsDeleted,OwnerId";
        String entity = "Report";
        // The where clause requests the everything scope and orders by name ascending, so the
        // handler receives reports sorted by name.
        String whereStatement = "USING SCOPE everything ORDER BY Name ASC";

        SalesForceQueryRequest request = new SalesForceQueryRequest("sfAllReports", closure.tokenState, baseUrl, selectFields, entity, whereStatement, null, null, new RequestSuccessBlock() {
            @Override
            public void invoke(RequestBase request, Object result) {
                ArrayList reports = new ArrayList();
                CPJSONObject jsonResponse = (CPJSONObject)result;
                ArrayList jsonReports = jsonResponse.resolveListForKey("records");

                for (int i = 0; i < jsonReports.size(); i++) {
                    HashMap item = (HashMap)jsonReports.get(i);
                    // Rows flagged IsDeleted are skipped; for example, a response of three records
                    // with one deleted yields two reports.
                    if (!((Boolean)(item.get("IsDeleted"))).booleanValue()) {
                        SalesForceReportMetadata report = new SalesForceReportMetadata();
                        report.setId((String)(item.get("Id")));
                        report.setName((String)(item.get("Name")));

                        reports.add(report);
                    }
                }

                closure.handler.invoke(reports);
            }
        }, new RequestErrorBlock() {
            @Override
            public void invoke(RequestBase request, CloudError error) {
                SalesForceUtility.handleRequestError(error, closure.tokenState, (OAuthRequestBase)request, null, closure.task, closure.errorHandler);
            }
        });

        closure.key = executeReq(request);

        closure.task = new TaskHandle(new DataLayerAsyncBlock() {
            public void invoke() {
                cancelReq(closure.key);
            }
        });

        return closure.task;
    }

    @Override
    protected String getProviderId() {
        return ProviderId;
    }

    @Override
    protected String getMainProviderIcon() {
        return null;
    }

    /**
     * Builds one preset tree node. With entityName null it is the container node for all entities,
     * with id ALL_ENTITIES and no data. Otherwise it is a data-bearing leaf whose DataSourceItem
     * is keyed by the entity name. title is used as a localization key only in the leaf case.
     */
    @Override
    protected MetadataItem getPresetMetadataItem(BaseDataSource dataSource, MetadataItem metadataItem, String title, String entityName) {
        MetadataItem item = new MetadataItem();
        item.setDataSource(dataSource);

        if (entityName == null) {
            item.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, "ALL_ENTITIES"));
            item.setGroupId(SalesForceProviderModel.salesForceEntitiesGroupId);
            item.setHasData(false);
            item.setHasResource(false);
            item.setIconId(SalesForceProviderModel.salesForceAllEntityItemType);
            item.setId("ALL_ENTITIES");
            item.setIsContainer(true);
            item.setItemType(SalesForceProviderModel.salesForceAllEntityItemType);
        }
        else
        {
            DataSourceItem dsItem = new DataSourceItem();
            dsItem.setId(entityName);
            dsItem.setHasAsset(false);
            dsItem.setHasTabularData(true);
            dsItem.setDataSourceId(dataSource.getId());
            dsItem.setTitle(NativeDataLayerLocalizeUtil.localizeWithContext(this, title));
            // The entity name is stored both as the item id and under
            // EngineConstants.entityPropertyName.
            dsItem.getProperties().setObjectValue(EngineConstants.entityPropertyName, entityName);

            item.setDataSourceItem(dsItem);
            item.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, title));
            item.setGroupId(SalesForceProviderModel.salesForceEntitiesGroupId);
            item.setHasData(true);
            item.setHasResource(false);
            item.setIconId(SalesForceProviderModel.salesForceEntityItemType);
            item.setId(entityName);
            item.setIsContainer(false);
            item.setItemType(SalesForceProviderModel.salesForceEntityItemType);
        }
        return item;
    }

    class GetAllEntitiesClosure
    {
        public TaskHandle mainTask;
        public String baseUrl;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * mainTask is created empty and returned at once. The token lookup is added now and the entity
     * request is added later from the token success block, so the one handle spans both steps.
     * Token failures go straight to errorHandler.
     */
    @Override
    protected TaskHandle getAllEntities(IDataLayerContext context, final IDataLayerRequestContext requestContext, BaseDataSource ds, MetadataItem metadataItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final GetAllEntitiesClosure closure = new GetAllEntitiesClosure();
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        closure.mainTask = new TaskHandle();
        // The data source's Url property, when present, overrides the token instance_url in
        // requestAllEntities; a missing key leaves it null so that fallback applies.
        closure.baseUrl = ds.getProperties().containsKey("Url") ? (String)ds.getProperties().getObjectValue("Url") : null;

        TaskHandle tsTask = WebBasedProvidersUtility.getTokenState(context, requestContext, ds, "Sales Force", new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object tokenStateObject) {
                TokenState tokenState = (TokenState) tokenStateObject;
                closure.mainTask.addInternalTask(requestAllEntities(tokenState, closure.baseUrl, closure.handler, closure.errorHandler));
            }
        }, closure.errorHandler);

        closure.mainTask.addInternalTask(tsTask);


        return closure.mainTask;
    }

    class GetAllReportsClosure {
        public TaskHandle mainTask;
        public String baseUrl;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Same two-step flow as getAllEntities, ending in requestAllReports instead.
     */
    @Override
    protected TaskHandle getAllReports(IDataLayerContext context, final IDataLayerRequestContext requestContext, BaseDataSource ds, MetadataItem metadataItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final GetAllReportsClosure closure = new GetAllReportsClosure();
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        closure.mainTask = new TaskHandle();
        closure.baseUrl = ds.getProperties().containsKey("Url") ? (String)ds.getProperties().getObjectValue("Url") : null;

        TaskHandle tsTask = WebBasedProvidersUtility.getTokenState(context, requestContext, ds, "Sales Force", new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object tokenStateObject) {

                TokenState tokenState = (TokenState) tokenStateObject;
                closure.mainTask.addInternalTask(requestAllReports(tokenState, closure.baseUrl, closure.handler, closure.errorHandler));
            }
        }, closure.errorHandler);

        closure.mainTask.addInternalTask(tsTask);

        return closure.mainTask;
    }

    class GetParametersForReportClosure {
        public TaskHandle mainTask;
        public BaseDataSourceItem dsItem;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Same two-step flow, but the second step is getReportStandardFilters for the report id that
     * SalesForceProviderModel.getReportId reads from dsItem. The data source Url property is not
     * consulted here.
     */
    @Override
    protected TaskHandle getParametersForReport(IDataLayerContext context, final IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final GetParametersForReportClosure closure = new GetParametersForReportClosure();
        closure.dsItem = dsItem;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        closure.mainTask = new TaskHandle();

        TaskHandle tsTask = WebBasedProvidersUtility.getTokenState(context, requestContext, ds, "Sales Force", new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object tokenStateObject) {
                TokenState tokenState = (TokenState) tokenStateObject;
                closure.mainTask.addInternalTask(getReportStandardFilters(SalesForceProviderModel.getReportId(closure.dsItem), tokenState, closure.handler, closure.errorHandler));
            }
        }, closure.errorHandler);

        closure.mainTask.addInternalTask(tsTask);

        return closure.mainTask;
    }

    class GetReportStandardFiltersClosure {
        public TaskHandle taskHandle;
        public String key;
        public TokenState tokenState;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Describes one report and hands the handler its parameters in a fixed order. The scope comes
     * first, then one entry per standard filter info, then the standard date filter. Each is
     * present only when the report defines it.
     */
    private TaskHandle getReportStandardFilters(String reportId, TokenState tokenState, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final  GetReportStandardFiltersClosure closure = new GetReportStandardFiltersClosure();
        closure.tokenState = tokenState;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        closure.taskHandle = null;

        // Unlike the list requests, the host here always comes from the token's instance_url.
        String baseUrl = (String)closure.tokenState.getToken().getJSONObject().get("instance_url");

        SalesForceDescribeReportRequest sfRequest = new SalesForceDescribeReportRequest("sfRequest", closure.tokenState, baseUrl, reportId, new RequestSuccessBlock() {
            @Override
            public void invoke(RequestBase request, Object result) {
                CPJSONObject metadata = (CPJSONObject)result;

                // The three sections feed the parse methods below; reportExtendedMetadata is
                // needed only by the date filter.
                HashMap reportMetadata = (HashMap)metadata.resolveObjectForKey("reportMetadata");
                HashMap reportExtendedMetadata = (HashMap)metadata.resolveObjectForKey("reportExtendedMetadata");
                HashMap reportTypeMetadata = (HashMap)metadata.resolveObjectForKey("reportTypeMetadata");

                ArrayList filters = new ArrayList();
                parseScope(filters, reportMetadata, reportTypeMetadata);
                parseStandardFilterInfos(filters, reportMetadata, reportTypeMetadata);
                parseStandardDateFilter(filters, reportMetadata, reportExtendedMetadata, reportTypeMetadata);

                closure.handler.invoke(filters);
            }
        },
        new RequestErrorBlock() {
            @Override
            public void invoke(RequestBase request, CloudError error) {
                SalesForceUtility.handleRequestError(error, closure.tokenState, (OAuthRequestBase)request, null, closure.taskHandle, closure.errorHandler);
            }
        });

        closure.key = executeReq(sfRequest);

        closure.taskHandle = new TaskHandle(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                cancelReq(closure.key);
            }
        });

        return closure.taskHandle;
    }

    /**
     * Adds a SalesForceScopeParam when the report's scope is not JSON null. Its value is the
     * report's current scope. Its valid values are copied in order from the report type's
     * scopeInfo.values, reading label and value from keys of the same names.
     */
    private void parseScope(ArrayList filters, HashMap reportMetadata, HashMap reportTypeMetadata)
    {
        if (!NativeJSONUtility.isJSONNullValue(reportMetadata.get("scope")))
        {
            SalesForceScopeParam scope = new SalesForceScopeParam();
            scope.setValue((String)reportMetadata.get("scope"));

            HashMap scopeInfo = (HashMap)reportTypeMetadata.get("scopeInfo");
            ArrayList values = (ArrayList)scopeInfo.get("values");

            for (int i = 0; i < values.size(); i++)
            {
                HashMap valueDict = (HashMap)values.get(i);
                SalesForceParamValidValue value = new SalesForceParamValidValue();

                value.setLabel((String)valueDict.get("label"));
                value.setValue((String)valueDict.get("value"));
                scope.addValidValue(value);
            }

            filters.add(scope);
        }
    }

    /**
     * Adds one SalesForceStandardFilterInfo per key of the report type's standardFilterInfos, with
     * its default looked up by name in the report's standardFilters. For example, standardFilters
     * [{name: a, value: x}] and info keys a and b give filter a with default x and filter b with
     * default null. Nothing is added if either the report's standardFilters or the type's
     * standardFilterInfos is JSON null.
     */
    private void parseStandardFilterInfos(ArrayList filters, HashMap reportMetadata, HashMap reportTypeMetadata)
    {
        if (!NativeJSONUtility.isJSONNullValue(reportMetadata.get("standardFilters")))
        {
            ArrayList standardFilters = (ArrayList)reportMetadata.get("standardFilters");
            // If two standard filters share a name, the later value wins because put replaces the
            // earlier one.
            HashMap standardFiltersDefaults = new HashMap();

            for (int i = 0; i < standardFilters.size(); i++)
            {
                HashMap standardFilter = (HashMap)standardFilters.get(i);
                String name = (String)standardFilter.get("name");
                String value = (String)standardFilter.get("value");

                standardFiltersDefaults.put(name, value);
            }

            if (!NativeJSONUtility.isJSONNullValue(reportTypeMetadata.get("standardFilterInfos")))
            {
                HashMap standardFilterInfos = (HashMap)reportTypeMetadata.get("standardFilterInfos");
                // Filter order follows the key order NativeJSONUtility.getKeys returns.
                ArrayList standardFilterInfosKeys = NativeJSONUtility.getKeys(standardFilterInfos);

                for (int infoIndex = 0; infoIndex < standardFilterInfosKeys.size(); infoIndex++)
                {
                    String infoName = (String)standardFilterInfosKeys.get(infoIndex);
                    HashMap filterInfo = (HashMap)standardFilterInfos.get(infoName);

                    SalesForceStandardFilterInfo filter = parseStandardFilterInfo(infoName, filterInfo);

                    filter.setDefaultValue((String)standardFiltersDefaults.get(filter.getName()));

                    filters.add(filter);
                }
            }
        }
    }

    /**
     * Builds one filter from its info entry. The name is the map key, and label and type come from
     * the entry. Each filterValues element becomes a valid value whose value is read from its name
     * key, not from a value key as in parseScope.
     */
    private SalesForceStandardFilterInfo parseStandardFilterInfo(String name, HashMap filterInfo)
    {
        SalesForceStandardFilterInfo filter = new SalesForceStandardFilterInfo();

        filter.setName(name);
        filter.setLabel((String)filterInfo.get("label"));
        filter.setType((String)filterInfo.get("type"));

        ArrayList filterValues = (ArrayList)filterInfo.get("filterValues");

        for (int i = 0; i < filterValues.size(); i++)
        {
            HashMap filterValueDict = (HashMap)filterValues.get(i);
            SalesForceParamValidValue value = new SalesForceParamValidValue();

            value.setLabel((String)filterValueDict.get("label"));
            value.setValue((String)filterValueDict.get("name"));

            filter.addValidValue(value);
        }

        return filter;
    }

    /**
     * Adds a SalesForceStandardDateFilter when the report's standardDateFilter is not JSON null.
     * The report's durationValue becomes the default. Start and end dates pass through
     * NativeDataLayerUtility.unwrapJsonNull before the String cast.
     */
    private void parseStandardDateFilter(ArrayList filters, HashMap reportMetadata, HashMap reportExtendedMetadata, HashMap reportTypeMetadata)
    {
        if (!NativeJSONUtility.isJSONNullValue(reportMetadata.get("standardDateFilter")))
        {
            HashMap standardDateFilter = (HashMap)reportMetadata.get("standardDateFilter");
            SalesForceStandardDateFilter filter = new SalesForceStandardDateFilter();

            filter.setColumn((String)standardDateFilter.get("column"));
            filter.setDefaultValue((String)standardDateFilter.get("durationValue"));
            filter.setStartDate((String)NativeDataLayerUtility.unwrapJsonNull(standardDateFilter.get("startDate")));
            filter.setEndDate((String)NativeDataLayerUtility.unwrapJsonNull(standardDateFilter.get("endDate")));

            HashMap detailColumnInfo = (HashMap)reportExtendedMetadata.get("detailColumnInfo");
            // The label is the detail column's label when detailColumnInfo knows the column,
            // otherwise the raw column name.
            if (detailColumnInfo.containsKey(filter.getColumn())) {
                HashMap columnInfo = (HashMap)detailColumnInfo.get(filter.getColumn());
                filter.setLabel((String)(columnInfo.get("label")));
            }
            else
            {
                filter.setLabel(filter.getColumn());
            }

            // CUSTOM always comes first, labelled with the localized all-time text. The loop below
            // skips any CUSTOM entry from the type metadata, so that value appears only once. For
            // example, groups [[A, CUSTOM], [B]] produce CUSTOM, A, B.
            SalesForceParamValidValue allTimeValue = new SalesForceParamValidValue();
            allTimeValue.setLabel(NativeDataLayerLocalizeUtil.localize("Salesforce_AllTime"));
            allTimeValue.setValue("CUSTOM");
            filter.addValidValue(allTimeValue);

            ArrayList durationGroups = (ArrayList)reportTypeMetadata.get("standardDateFilterDurationGroups");

            for (int i = 0; i < durationGroups.size(); i++)
            {
                HashMap group = (HashMap)durationGroups.get(i);
                ArrayList durations = (ArrayList)group.get("standardDateFilterDurations");

                for (int j = 0; j < durations.size(); j++)
                {
                    HashMap durationDict = (HashMap)durations.get(j);
                    String label = (String)durationDict.get("label");
                    String value = (String)durationDict.get("value");

                    if (!value.equals("CUSTOM"))
                    {
                        SalesForceParamValidValue validValue = new SalesForceParamValidValue();
                        validValue.setLabel(label);
                        validValue.setValue(value);

                        filter.addValidValue(validValue);
                    }
                }
            }

            filters.add(filter);
        }
    }
}
