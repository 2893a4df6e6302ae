/*
 * Loads rows from a REST API described by a RestApiConfiguration into an IDataLoader, one page at
 * a time, and can turn the loaded rows into metadata items. The public loadData overloads reduce a
 * request to selected field names and a filter map. The main overload fills a BuildUrlContext,
 * lets the configured request parameters process it, copies data source and item properties into
 * the URL parameter values, and applies authentication before it builds the execution. Each page
 * goes through the configured preparers, request performer and response processors. A JSON
 * flattener writes the fetched fields into a mapping row, and its row callback evaluates
 * calculated fields, copies them into the loader row and appends the row. After each page the code
 * either chains the next page onto the same task handle or finishes the loader and calls the
 * success handler.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.ObjectExecutionBlock;
import com.lorvotor.controls.RQCredentials;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationEmptyCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationHeaders;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskBlock;
import com.lorvotor.reportplus.datalayer.DataLoaderUtils;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.MappingDataRow;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONFlattener;
import com.lorvotor.reportplus.datalayer.providers.json.TabularDataSourceConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps only the configuration and the Field list derived from it; everything that belongs to a
 * single load lives in the captures objects created on each call.
 */
public class RestApiConnector {

    private RestApiConfiguration _configuration;
    private RestApiConfiguration setConfiguration(RestApiConfiguration value){ return _configuration = value; }
    private RestApiConfiguration getConfiguration(){ return _configuration; }

    /**
     * Fields for every configured name, built once in the constructor; used as the full set when
     * resolving which fields calculated fields depend on.
     */
    private ArrayList<Field> _allFields;
    private ArrayList<Field> setAllFields(ArrayList<Field> value){ return _allFields = value; }
    public ArrayList<Field> getAllFields(){ return _allFields; }

    /**
     * The configuration must be non-null, because allFieldNames is read from it straight away to
     * build the field list.
     */
    public RestApiConnector(RestApiConfiguration configuration)
    {
        setConfiguration(configuration);

        setAllFields(toFieldList(configuration.allFieldNames()));
    }

    /**
     * Builds a filter map keyed by field name; if two filter fields share a name, the later one
     * wins, and null filters give an empty map. Authentication is then resolved by the lookup
     * path, because the next overload passes null authentication info.
     */
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        HashMap filtersByFieldName = new HashMap();
        if (request.getFilters() != null) {
            for (Field field : request.getFilters()) {
                filtersByFieldName.put(field.getFieldName(), field.getFilter());
            }
        }
        return loadData(context, request.getRequestContext(), WebBasedProvidersUtility.getFieldNames(request.getSelectedFields()), filtersByFieldName, request.getDataSource(), request.getDataSourceItem(), loader, handler, errorHandler);
    }


    /**
     * Holds the arguments of applyAuthentication so the anonymous callback below can reach them.
     */
    class ApplyAuthenticationCaptures
    {
        public BuildUrlContext buildUrlContext;
        public DataLayerTaskBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Picks one of three paths. An anonymous configuration runs handler at once and applies
     * nothing. Explicit authentication info goes straight to the continuation. Otherwise
     * ProvidersHelper looks the info up for the data source and passes it to the continuation. In
     * every path that reaches handler, the URL is built only after this step.
     */
    private TaskHandle applyAuthentication(BuildUrlContext buildUrlContext, AuthenticationInfo explicitAuthenticationInfo, final DataLayerTaskBlock handler, final DataLayerErrorBlock errorHandler)
    {

        ApplyAuthenticationCaptures captured = new ApplyAuthenticationCaptures();
        captured.buildUrlContext = buildUrlContext;
        captured.handler = handler;
        captured.errorHandler = errorHandler;

        if (getConfiguration().getAnonymous())
        {
            return captured.handler.invoke();
        }
        else if (explicitAuthenticationInfo != null)
        {
            return applyAuthenticationContinuation(captured.buildUrlContext, captured.handler, captured.errorHandler, explicitAuthenticationInfo);
        }
        else
        {
            return ProvidersHelper.runWithAuthenticationInfo(captured.buildUrlContext.getDataLayerContext(), captured.buildUrlContext.getRequestContext(), captured.buildUrlContext.getDataSource(), false, new DataLayerAuthenticatedSuccessBlock() {
                @Override
                public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                    return applyAuthenticationContinuation(captured.buildUrlContext, captured.handler, captured.errorHandler, authenticationInfo);
                }
            }, captured.errorHandler);
        }
    }



    /**
     * Writes the authentication data into buildUrlContext before handler builds the URL. Null info
     * and empty credentials leave the context unchanged and still run handler. A token becomes a
     * TokenState, plain credentials become RQCredentials, and headers are merged. Any other type
     * reports an error and returns an empty TaskHandle.
     */
    private TaskHandle applyAuthenticationContinuation(BuildUrlContext buildUrlContext, final DataLayerTaskBlock handler, final DataLayerErrorBlock errorHandler, AuthenticationInfo authenticationInfo)
    {
        if (authenticationInfo == null)
        {
            // nothing to apply
        }
        else if ((authenticationInfo instanceof AuthenticationEmptyCredentials))
        {
            // nothing to apply
        }
        else if ((authenticationInfo instanceof AuthenticationToken))
        {
            TokenState tokenState = WebBasedProvidersUtility.toTokenState(buildUrlContext.getDataLayerContext(), buildUrlContext.getRequestContext(), getConfiguration().getConnectorName(), (AuthenticationToken)authenticationInfo, errorHandler);
            // A null TokenState stops the load here: an empty TaskHandle is returned and handler
            // is never invoked.
            if (tokenState == null)
            {
                return new TaskHandle();
            }
            else
            {
                if (tokenState.getUserInfo() != null)
                {
                    // Stored in the shared URL parameter map so buildUrl can use oauthUserId; the
                    // id is stored in its wrapped-null form.
                    buildUrlContext.getUrlParameterValues().put("oauthUserId", NativeNullableUtility.wrapNull(tokenState.getUserInfo().getUserId()));
                }
                // Kept on the context so loadData can pass the token to every page request.
                buildUrlContext.setTokenState(tokenState);
            }
        }
        else if ((authenticationInfo instanceof AuthenticationCredentials))
        {
            AuthenticationCredentials ac = (AuthenticationCredentials)authenticationInfo;
            buildUrlContext.setCredentials(new RQCredentials(ac.getUser(), ac.getPassword(), ac.getDomain()));
        }
        else if ((authenticationInfo instanceof AuthenticationHeaders))
        {
            // buildUrlContext's configuration is the connector's own configuration object, set in
            // loadData, so the merged headers stay on it after this load.
            buildUrlContext.getConfiguration().getServiceHeaders().putAll(((AuthenticationHeaders)authenticationInfo).getHeaders());
        }
        else
        {
            errorHandler.invoke(new ReportPlusError("Invalid credentials type for this provider"));
            return new TaskHandle();
        }



        return handler.invoke();
    }

    /**
     * Passes null authentication info, so applyAuthentication either runs anonymously or looks the
     * info up.
     */
    public TaskHandle loadData(IDataLayerContext context, IDataLayerRequestContext requestContext, ArrayList<String> selectedFieldNames, HashMap filtersByFieldName, BaseDataSource dataSource, BaseDataSourceItem dsItem, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        return loadData(context, requestContext, selectedFieldNames, filtersByFieldName, dataSource, dsItem, loader, null, handler, errorHandler);
    }
	
	
	
    /**
     * One instance per load, shared by the nested callbacks. The inputs are set at the start; the
     * execution, parse config, rows, evaluator and handle are filled in only after authentication
     * succeeds.
     */
    class LoadDataCaptures
    {
        public HashMap urlParameterValues;
        public ArrayList<Field> selectedFields;
        public ArrayList<Field> fieldsToFetch;
        public ArrayList<String> namesOfFieldsToFetch;
        public BuildUrlContext buildUrlContext;
        public RestApiExecution raex;
        public TabularDataSourceConfig tdsConfig;
        public IDataRow loaderRow;
        public MappingDataRow flattenerDataRow;
        public CalculationsEvaluator calculationsEvaluator;
        public ArrayList neededCalculatedFieldsToOutputSchemaMapping;
        public TaskHandle th;

        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public ArrayList<String> selectedFieldNames;
        public BaseDataSource dataSource;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Sets up URL parameters and field lists, then runs everything else after authentication. The
     * returned handle is an empty TaskHandle whenever a request parameter, the token conversion or
     * the loader's prepare step fails.
     */
    public TaskHandle loadData(IDataLayerContext context, IDataLayerRequestContext requestContext, ArrayList<String> selectedFieldNames, HashMap filtersByFieldName, BaseDataSource dataSource, BaseDataSourceItem dsItem, IDataLoader loader, AuthenticationInfo authenticationInfo, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final LoadDataCaptures captured = new LoadDataCaptures();

        captured.context = context;
        captured.requestContext = requestContext;
        captured.selectedFieldNames = selectedFieldNames;
        captured.dataSource = dataSource;
        captured.loader = loader;
        captured.handler = handler;
        captured.errorHandler = errorHandler;

        // Null means every configured field; loadMetadataItems relies on this by passing null.
        if (captured.selectedFieldNames == null)
        {
            captured.selectedFieldNames = getConfiguration().allFieldNames();
        }

        captured.urlParameterValues = new HashMap();

        // selectedFields is the output schema, while fieldsToFetch also holds fields needed only
        // by calculated ones; for example, selecting a and total=a*b fetches [a, b].
        captured.selectedFields = toFieldList(captured.selectedFieldNames);
        captured.fieldsToFetch = createFieldsToFetchList(captured.selectedFields);
        captured.namesOfFieldsToFetch = WebBasedProvidersUtility.getFieldNames(captured.fieldsToFetch);

        captured.buildUrlContext = new BuildUrlContext();
        // The same map object is shared with the context, so values added later here and by
        // authentication (oauthUserId) reach buildUrl.
        captured.buildUrlContext.setUrlParameterValues(captured.urlParameterValues);
        captured.buildUrlContext.setFiltersByFieldName(filtersByFieldName);
        captured.buildUrlContext.setNamesOfFieldsToFetch(captured.namesOfFieldsToFetch);
        captured.buildUrlContext.setConfiguration(getConfiguration());
        captured.buildUrlContext.setDataLayerContext(captured.context);
        captured.buildUrlContext.setRequestContext(captured.requestContext);
        captured.buildUrlContext.setDataSource(captured.dataSource);
        captured.buildUrlContext.setDataSourceItem(dsItem);

        ArrayList rapiParams = getConfiguration().getRestApiRequestParameters();
        // Request parameters run in configured order. The first one that returns false ends the
        // load with an empty TaskHandle, and no URL is built.
        for (int i0 = 0; i0 < rapiParams.size(); i0++)
        {
            RestApiRequestParameter param = (RestApiRequestParameter)rapiParams.get(i0);
            if (!param.process(captured.buildUrlContext, captured.errorHandler))
            {
                return new TaskHandle();
            }

        }


        //populate query params
        NativeTypedDictionary dsProps =  captured.dataSource.getProperties();
        // Data source properties are copied first, then item properties, then item parameters. A
        // later copy overwrites an earlier value under the same key, and all of these can
        // overwrite values the request parameters stored.
        for (String k : dsProps.getAllKeys())
        {
            captured.urlParameterValues.put(k, dsProps.getObjectValue(k));
        }

        // With no data source item, as in loadMetadataItems, only the data source properties reach
        // the URL.
        if (dsItem != null)
        {
            NativeTypedDictionary dsiProps = dsItem.getProperties();
            for (String k1 : dsiProps.getAllKeys())
            {
                captured.urlParameterValues.put(k1, dsiProps.getObjectValue(k1));
            }

            NativeTypedDictionary dsiParams = dsItem.getParameters();
            for (String k2 : dsiParams.getAllKeys())
            {
                captured.urlParameterValues.put(k2, dsiParams.getObjectValue(k2));
            }
        }
		
		
        //start loading pages
        return applyAuthentication(captured.buildUrlContext, authenticationInfo, new DataLayerTaskBlock() {
            @Override
            public TaskHandle invoke() {
                captured.raex = new RestApiExecution();
                captured.raex.setUrl(getConfiguration().buildUrl(captured.urlParameterValues));
                captured.raex.setBuildUrlContext(captured.buildUrlContext);
                // The body is optional; without a producer the execution carries no body string.
                if (getConfiguration().getRequestBodyProducer() != null)
                {
                    captured.raex.setBodyString(getConfiguration().getRequestBodyProducer().body(captured.buildUrlContext));
                }

                // Built once per load, before any page; dynamic column configurators therefore see
                // the execution as it is at this point.
                captured.tdsConfig = getJsonParseConfig(captured.namesOfFieldsToFetch, captured.raex);

                ArrayList<TableSchemaColumn> outputSchema = EngineUtility.tableSchemaColumnList(captured.selectedFields);
                // The loader is prepared with the schema of the selected fields only. A null row
                // means preparation failed, so an empty handle is returned.
                captured.loaderRow = captured.loader.prepare(outputSchema, captured.context, captured.errorHandler);
                if (captured.loaderRow == null)
                {
                    return new TaskHandle();
                }

                // The flattener writes columns in fetch order, and the mapping turns each fetched
                // name into its output index, or -1 if the field is not selected. With selected
                // [a, total] and fetch [a, b], the mapping is [0, -1].
                captured.flattenerDataRow = new MappingDataRow(captured.namesOfFieldsToFetch, captured.loaderRow, generateMapping(captured.namesOfFieldsToFetch, captured.selectedFieldNames));

                DashboardModelUtils.getCalculatedFields(captured.selectedFields);
                // The calculated fields, in the order the evaluator produces their values;
                // copyValues relies on that order.
                ArrayList<Field> neededCalculatedFields = RestApiConnector.this.createFieldsToCalculateList(captured.selectedFields);

                captured.calculationsEvaluator = new CalculationsEvaluator(neededCalculatedFields, captured.flattenerDataRow, captured.fieldsToFetch, captured.context);
				// Maps each calculated field to its output column. For example, with needed [x,
				// total] and selected [a, total], the mapping is [-1, 1].
				captured.neededCalculatedFieldsToOutputSchemaMapping = generateMapping(WebBasedProvidersUtility.getFieldNames(neededCalculatedFields), captured.selectedFieldNames);

                // Created before the flattener so the append-error callback can cancel the whole
                // load through it.
                captured.th = new TaskHandle();
                // loadOnePageOfData calls this factory for every page, so each page gets a fresh
                // flattener over the same config, data row and evaluator.
                ObjectExecutionBlock flattenerFactory = new ObjectExecutionBlock() {
                    @Override
                    public Object invoke() {
                        JSONFlattener jsonFlattener = new JSONFlattener(captured.tdsConfig, captured.flattenerDataRow,

                                new ExecutionBlock() {
                                    // Row callback of the flattener: adds the calculated values,
                                    // appends the row, then resets it for the next one.
                                    @Override
                                    public void invoke() {

                                        //start calculation stuff

                                        ArrayList calculatedValuesArray = captured.calculationsEvaluator.calculateValues();

                                        copyValues(calculatedValuesArray, captured.loaderRow, captured.selectedFields, captured.neededCalculatedFieldsToOutputSchemaMapping);



                                        //end calculation stuff

                                        captured.loader.appendRow(new DataLayerErrorBlock() {
                                            @Override
                                            public void invoke(ReportPlusError error) {
                                                captured.th.cancel();
                                                captured.errorHandler.invoke(error);
                                            }
                                        });
                                        // Clearing the row keeps values from one row out of the
                                        // next; rowCount is kept on the execution, where
                                        // preparers, processors and configurators can read it.
                                        captured.loaderRow.clear();
                                        captured.raex.setRowCount(captured.raex.getRowCount() + 1);
                                    }
                                },
                                new ExecutionBlock() {
                                    @Override
                                    public void invoke() {
                                        // The flattener's second callback flushes whatever the
                                        // loader has buffered.
                                        captured.loader.flush();
                                    }
                                }

                        );
                        return jsonFlattener;
                    }
                };

                // Starts the first page with the token from authentication; the page handle is
                // attached under th, which is the handle returned to the caller.
                TaskHandle loadPageTH = loadOnePageOfData(captured.context, captured.requestContext, captured.dataSource, captured.loader, captured.raex, flattenerFactory, captured.buildUrlContext.getTokenState(), captured.handler, captured.errorHandler);


                captured.th.addInternalTask(loadPageTH);
                return captured.th;
            }
        }, captured.errorHandler);
    }



    //columns config
    private TabularDataSourceConfig getJsonParseConfig(ArrayList<String> selectedFields, RestApiExecution raex)
    {



        HashMap tdsc = new HashMap();
        tdsc.put("iterationDepth", getConfiguration().getIterationDepth());
        if (getConfiguration().getIterationLevelConfig() != null)
        {
            tdsc.put("iterationLevelConfig", getConfiguration().getIterationLevelConfig());
        }



        ArrayList colsConfig = new ArrayList();

        for (String f : selectedFields)
        {
            // Every name passed in comes from the configured fields, so field(f) is expected to
            // find it.
            RestApiProviderField cfgField = getConfiguration().field(f);
            HashMap colConfig;
            if (cfgField.getJsonDynamicConfiguratorName() != null)
            {
                // The named extension is cast to IFieldJsonReadDynamicConfiguration and receives
                // the execution, so its column config can depend on request state.
                colConfig = ((IFieldJsonReadDynamicConfiguration)getConfiguration().getExtensions().get(cfgField.getJsonDynamicConfiguratorName())).configuration(cfgField, raex);
            }
            else
            {
                colConfig = cfgField.getColumnConfig();
            }
            colsConfig.add(colConfig);

        }
        tdsc.put("columnsConfig", colsConfig);


        TabularDataSourceConfig tdsConfig = new TabularDataSourceConfig(tdsc);
        return tdsConfig;
    }


    /**
     * Holds the arguments of one page load for the performer callbacks.
     */
    class LoadOnePageCaptures
    {
    public TaskHandle th;

        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public BaseDataSource dataSource;
        public IDataLoader preparedLoader;
        public RestApiExecution raex;
        public ObjectExecutionBlock jsonFlattenerFactory;
        public TokenState tokenState;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Fetches one page. It installs a new flattener on the shared execution, runs the preparers,
     * then hands the execution, the token and th to the request performer. Success moves on to
     * handleLoadOnePageOfData with this page's th. Failure reports an error tagged with the data
     * source id and does not finish the loader.
     */
    private TaskHandle loadOnePageOfData(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, IDataLoader preparedLoader, RestApiExecution raex, ObjectExecutionBlock jsonFlattenerFactory, TokenState tokenState, DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final LoadOnePageCaptures captured = new LoadOnePageCaptures();

        captured.context = context;
        captured.requestContext = requestContext;
        captured.dataSource = dataSource;
        captured.preparedLoader = preparedLoader;
        captured.raex = raex;
        captured.jsonFlattenerFactory = jsonFlattenerFactory;
        captured.tokenState = tokenState;
        captured.handler = handler;
        captured.errorHandler = errorHandler;



        captured.raex.setJsonFlattener((JSONFlattener)captured.jsonFlattenerFactory.invoke());
        ArrayList preps = getConfiguration().getPreparers();
        // Preparers run for every page, in configured order, before that page's request.
        for (int i0 = 0; i0 < preps.size(); i0++) {
            ((IRestApiRequestPreparer)preps.get(i0)).prepare(captured.raex);
        }


        captured.th = new TaskHandle();
        getConfiguration().getRequestPerformer().performApiRequest(captured.raex, captured.tokenState,
                new ObjectBlock() {
                    @Override
                    public void invoke(Object httpResponse) {
                        handleLoadOnePageOfData(captured.context, captured.requestContext, captured.dataSource, captured.preparedLoader, captured.raex, captured.jsonFlattenerFactory, captured.tokenState, captured.handler, captured.errorHandler, captured.th);
                    }
                },
                new CloudErrorBlock() {
                    @Override
                    public void invoke(CloudError ce) {
                        captured.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(ce, captured.dataSource.getId()));
                    }
                },
                captured.th);
        return captured.th;
    }


    /**
     * Runs the response processors on the execution and counts the page. It then chains the next
     * page or finishes the load, depending on getHasNextPage as read after the processors have
     * run.
     */
    private void handleLoadOnePageOfData(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, IDataLoader preparedLoader, RestApiExecution raex, ObjectExecutionBlock jsonFlattenerFactory, TokenState tokenState, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler, TaskHandle th)
    {
        ArrayList procs = getConfiguration().getRequestProcessors();
        for (int i0 = 0; i0 < procs.size(); i0++)
        {
            ((IRestApiResponseProcessor)procs.get(i0)).process(raex);

        }

        // Counted after the processors, so they see 0 on the first page and 1 on the second.
        raex.setPageCount(raex.getPageCount() + 1);

        //prepare next page; will return true if there is a subsequent page
        if (raex.getHasNextPage())
        {

            // The next page reuses the execution, flattener factory and token; its handle is
            // nested under this page's handle, which gives a chain of handles.
            th.addInternalTask(loadOnePageOfData(context, requestContext, dataSource, preparedLoader, raex, jsonFlattenerFactory, tokenState, handler, errorHandler));
        }
        else
        {
            // A false result from finished means the load is not complete, so the success handler
            // is not called.
            boolean result = preparedLoader.finished(false, errorHandler);
            if (!result)
            {
                return;
            }

            handler.invoke();
        }
    }

    /**
     * Position i in calculatedValuesArray matches position i in the mapping. Negative indexes mark
     * intermediate fields and are skipped. For mapping [-1, 1], value 0 is dropped and value 1
     * goes to column 1, using the type of output field 1.
     */
    private void copyValues(ArrayList calculatedValuesArray, IDataRow loaderRow,  ArrayList<Field> outputSchema, ArrayList neededCalculatedFieldsToOutputSchemaMapping)
    {
        for (int i = 0; i < calculatedValuesArray.size(); i++)
        {
            int index = (int)(Integer)neededCalculatedFieldsToOutputSchemaMapping.get(i);
            if (index < 0)
            {
                continue;
            }

            Object v = NativeNullableUtility.unwrapNull(calculatedValuesArray.get(i));
            Field field = outputSchema.get(index);
            DataLoaderUtils.setValue(loaderRow, index, field.getFieldType(), v);
        }
    }

    /**
     * Selected calculated fields, ordered by sortedCalculationFieldList against all configured
     * fields.
     */
    private ArrayList<Field> createFieldsToCalculateList(ArrayList<Field> fields)
    {

        ArrayList<Field> calculated = DashboardModelUtils.getCalculatedFields(fields);
        return DashboardModelUtils.sortedCalculationFieldList(calculated, getAllFields());

    }

    /**
     * Returns the non-calculated selected fields in selection order, followed by the fields
     * calculated ones need, skipping any whose name already appears among the non-calculated. For
     * example, [a, total=a*b] gives [a, b].
     */
    public ArrayList<Field> createFieldsToFetchList(ArrayList<Field> selectedFields)
    {
        ArrayList<Field> nonCalculated = DashboardModelUtils.getNonCalculatedFields(selectedFields);
        ArrayList<Field> requiredFieldsForCalculated = DashboardModelUtils.getRequiredFieldsForCalculated(DashboardModelUtils.getCalculatedFields(selectedFields), getAllFields());

        ArrayList<String> nonCalculatedNames = WebBasedProvidersUtility.getFieldNames(nonCalculated);

        ArrayList<Field> list = new ArrayList<Field>();
        list.addAll(nonCalculated);
        for (Field rf : requiredFieldsForCalculated)
        {
            if (nonCalculatedNames.indexOf(rf.getFieldName()) < 0)
            {
                list.add(rf);
            }
        }

        return list;
    }


    /**
     * For each name in from, stores its first index in to, or -1 when to does not contain it; the
     * result is a list of boxed Integers.
     */
    private static ArrayList generateMapping(ArrayList<String> from, ArrayList<String> to)
    {
        ArrayList list = new ArrayList();

        for (String e : from)
        {
            list.add(to.indexOf(e));
        }
        return list;
    }

    /**
     * Keeps the input order; a name the configuration does not know yields a null entry.
     */
    private ArrayList<Field> toFieldList(ArrayList<String> fieldNames)
    {
        ArrayList<Field> list = new ArrayList<Field>();
        for (String fieldName : fieldNames)
        {
            list.add(rvField(fieldName));
        }
        return list;
    }


    /**
     * A field counts as calculated exactly when the configured field has a non-null expression.
     */
    public Field rvField(String fieldName)
    {
        RestApiProviderField connfield = getConfiguration().field(fieldName);
        if (connfield == null)
        {
            return null;
        }
        Field f = new Field(connfield.getProviderName(), connfield.getProviderLabel(), connfield.getType());
        f.setExpression(connfield.getExpression());
        f.setIsCalculated(f.getExpression() != null);

        return f;
    }



    /**
     * Holds the arguments of loadMetadataItems for the nested callbacks.
     */
    class LoadMetadataItemsCaptures
    {
        public IDataLoader loader;
        public IDataLayerContext context;
        public MetadataProviderChildrenRequest request;
        public boolean hasTabularData;
        public DataLayerMetadataItemListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Loads every configured field with no filters and no data source item into a new loader, then
     * reads back the table and builds one MetadataItem per row. Output column 0 is the identifier
     * and column 1 the display name, so the first two configured fields supply them.
     */
    public TaskHandle loadMetadataItems(IDataLayerContext context, MetadataProviderChildrenRequest request, boolean hasTabularData, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final LoadMetadataItemsCaptures captured = new LoadMetadataItemsCaptures();
        captured.context = context;
        captured.request = request;
        captured.hasTabularData = hasTabularData;
        captured.handler = handler;
        captured.errorHandler = errorHandler;

        captured.loader = captured.context.getDataset().getNewDataLoader(false, false, captured.request.getContext().getUserContext());


        return loadData(captured.context, captured.request.getContext(), null, null, captured.request.getDataSource(), null, captured.loader, new DataLayerSuccessBlock() {
            @Override
            public void invoke() {

                captured.loader.getDataset().getTabularData(captured.context, captured.request.getContext(), 0, new DataLayerInMemoryTableSuccessBlock() {

                    public void invoke(InMemoryDataTable table) {
                        ArrayList<MetadataItem> mitemList = new ArrayList<MetadataItem>();
                        for (int i = 0; i < table.getRowCount(); i++)
                        {
                            MetadataItem mi = new MetadataItem();

                            mi.setDataSource(captured.request.getDataSource());
                            mi.setDisplayName(NativeDataLayerUtility.cellValueToString(table.getDataColumn(1).getObjectValue(i)));

                            // This is a direct cast, so column 0 must hold String values.
                            String identifier = (String)table.getDataColumn(0).getObjectValue(i);
                            // The item takes the display name, the identifier, the data source id,
                            // the hasTabularData flag and the metadata item's properties.
                            mi.setDataSourceItem(new DataSourceItem(mi.getDisplayName(), identifier, captured.request.getDataSource().getId(), captured.hasTabularData, mi.getProperties()));

                            mi.setId(identifier);

                            mitemList.add(mi);
                        }

                        // Called even when the table has no rows, giving an empty list.
                        captured.handler.invoke(mitemList);
                    }
                }, captured.errorHandler);



            }
        }, captured.errorHandler);

    }
}
