/*
 * Supplies the Snowflake data provider on top of the shared SQL base provider. It builds quoted
 * object names, Snowflake-specific clients, query builders, query generators and aggregation
 * storage. Database and schema are read through SqlBasedDataSourceHelper, while the client's
 * database comes from SnowflakeProviderModel. Stored procedures take their own path: the parameter
 * list is fetched first, and then a parameterized CALL statement is run through the client. Both
 * of those tasks are tracked under one TaskHandle.
 */
package com.lorvotor.reportplus.datalayer.providers.snowflake;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IServerSideProcessingTransformer;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBasedDataSourceHelper;

import java.util.ArrayList;

/**
 * Identifiers are delimited with double quotes, which matches the quoting that appendName applies
 * to names below.
 */
public class SnowflakeProvider extends SqlBaseProvider implements IServerSideProcessingTransformer {
    public SnowflakeProvider(){
        super(SqlIdentifierDelimiterType.DOUBLE_QUOTE);
    }

    public String getProviderKey(){
        return ProviderKeys.snowflakeProviderKey;
    }

    public IMetadataProvider getMetadataProvider(){
        return new SnowflakeMetadataProvider();
    }

    public String getProviderId()
    {
        return "SNOWFLAKE";
    }
    /**
     * The database is taken from the item first and from the data source when the item has none,
     * following SnowflakeProviderModel.database.
     */
    protected ISqlClient createClient(BaseDataSource ds, BaseDataSourceItem dsItem){
        SnowflakeSqlClient client = new SnowflakeSqlClient();

        String database = SnowflakeProviderModel.database(ds,dsItem);
        client.setDatabase(database);

        return client;
    }

    /**
     * The selected fields are set after construction because the four-argument builder constructor
     * does not accept them.
     */
    protected SqlBaseQueryBuilder getQueryBuilder(String tableName, ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext){
     SnowflakeQueryBuilder builder = new SnowflakeQueryBuilder(tableName,filters,dataLayerContext,requestContext);
     builder.setSelectedFields(selectedFields);
     return builder;
    }

    /**
     * For a stored procedure item, the returned name is the procedure name rather than a table, so
     * the same method also supplies the target of CALL in runStoredProcedure.
     */
    protected String getTableName(BaseDataSource dataSource, BaseDataSourceItem dsItem){
        return getElementName(dataSource,dsItem);
    }

    /**
     * Builds a fully qualified, quoted name from the optional database and schema plus the
     * procedure or table name. For example, database SALES, schema PUBLIC and table ORDERS give
     * "SALES"."PUBLIC"."ORDERS".
     */
    private String getElementName(BaseDataSource dataSource, BaseDataSourceItem dsItem){
        String database = SqlBasedDataSourceHelper.getDatabase(dataSource,dsItem);
        String schema = SqlBasedDataSourceHelper.getSchema(dataSource,dsItem);

        // A procedure name takes precedence, and the table is used only when no procedure is set
        // or its name is blank.
        String table = extractProcedureName(dsItem);
        if(NativeStringUtility.isNullOrWhiteSpace(table)){
            table = SqlBasedDataSourceHelper.getTable(dsItem);
        }

        StringBuilder builder = new StringBuilder();

        if(!StringHelper.isNullOrEmpty(database)){
             appendName(builder,database,true);
             builder.append(".");
        }

        // When there is a database but no schema, a second dot is added, so SALES and ORDERS give
        // "SALES".."ORDERS". With neither a database nor a schema, the result is just "ORDERS".
        if(!StringHelper.isNullOrEmpty(schema)) {
            appendName(builder,schema,true);
            builder.append(".");
        }else if(!NativeDataLayerUtility.isStringBuilderEmpty(builder)){
            builder.append(".");
        }

        appendName(builder,table,true);

        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }

    /**
     * Returns the null or blank procedure value unchanged so that the caller can detect it and
     * fall back to the table name.
     */
    private static String extractProcedureName(BaseDataSourceItem dsItem)
    {
        String procedure = SqlBasedDataSourceHelper.getProcedure(dsItem);

        if (NativeStringUtility.isNullOrWhiteSpace(procedure))
        {
            return procedure;
        }

        procedure = SqlBasedDataSourceHelper.getProcedureName(procedure);

        return procedure;
    }

    /**
     * With shouldEscape set, the name is wrapped in double quotes. Each embedded quote is doubled,
     * so a"b becomes "a""b".
     */
    private static void appendName(StringBuilder builder, String name, boolean shouldEscape)
    {
        if (shouldEscape)
        {
            builder.append("\"");
        }

        // Embedded double quotes are doubled so the name stays a single quoted identifier
        builder.append(shouldEscape && name != null ? name.replace("\"", "\"\"") : name);

        if (shouldEscape)
        {
            builder.append("\"");
        }
    }

    /**
     * Stored procedure items never support aggregation, whatever summarization is requested. All
     * other items always do.
     */
    public boolean isAggregationSupported(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, SummarizationSpec summarizationSpec){
        if(isStoredProcedure(dataSourceItem)){
            return false;
        }
        return true;
    }

    @Override
    protected BaseSqlQueryGenerator createQueryGenerator(String tableName, DatasetMetadata metadata){
        return new SnowflakeQueryGenerator(tableName,metadata);
    }

    /**
     * The cast assumes the client was produced by createClient, which always returns a
     * SnowflakeSqlClient.
     */
    @Override
    protected IDbDatasetStorage createAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext, String tableName, ISqlClient client, DatasetMetadata metadata, BaseDataSource ds, BaseDataSourceItem dsItem){
        return new SnowflakeAggregationDatasetStorage(context,userContext,tableName,(SnowflakeSqlClient)client,metadata,ds,dsItem);
    }

    /**
     * Carries the request's objects into the anonymous callback in runStoredProcedure. It also
     * holds the shared TaskHandle, which collects both the parameter lookup task and the query
     * task.
     */
    class RunStoredProcedureState {
        public TaskHandle mainTask;
        public SnowflakeSqlClient client;
        public IDataLayerContext context;
        public ProviderDataRequest request;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Fetches the procedure's parameter descriptors first, and only inside that success callback
     * builds and runs the CALL statement. The returned handle is created before either task
     * starts, and each task is added to it as it begins.
     */
    protected TaskHandle runStoredProcedure(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        RunStoredProcedureState state = new RunStoredProcedureState();
        state.context = context;
        state.request = request;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();
        state.client = (SnowflakeSqlClient)this.createClient(state.request.getDataSource(), state.request.getDataSourceItem());

        IMetadataProvider metadataProvider = getMetadataProvider();

        MetadataProviderParametersRequest parametersRequest = new MetadataProviderParametersRequest(state.request.getDataSource(), state.request.getDataSourceItem());
        // The request context and cache settings are copied so that the parameter lookup runs
        // under the same context and caching rules as the data request.
        parametersRequest.getContext().copyFromContext(state.request.getRequestContext());
        parametersRequest.setCacheSettings(state.request.getCacheSettings());

        state.mainTask.addInternalTask(metadataProvider.getParameters(state.context, parametersRequest, new DataLayerPropertyDescriptorListSuccessBlock() {
            public void invoke(ArrayList<PropertyDescriptor> parameters)
            {
                // With parameters A and B, the statement is CALL <name>(A=><placeholder
                // 1>,B=><placeholder 2>); and the values are listed in that same order.
                StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append("CALL ");
                queryBuilder.append(SnowflakeProvider.this.getTableName(state.request.getDataSource(), state.request.getDataSourceItem()));
                queryBuilder.append("(");

                NativeTypedDictionary dsiParameters = state.request.getDataSourceItem().getParameters();

                ArrayList<String> parameterNames = new ArrayList<String>();
                ArrayList parameterValues = new ArrayList();

                for (int i = 0; i < parameters.size(); i++)
                {
                    PropertyDescriptor param = parameters.get(i);

                    if (i > 0)
                    {
                        queryBuilder.append(",");
                    }

                    queryBuilder.append(param.getName());
                    queryBuilder.append("=>");
                    // Placeholder positions are 1-based, and parameterValues is filled in the same
                    // order, so position i+1 binds to parameterValues.get(i).
                    queryBuilder.append(state.client.generatePlatformSpecificPlaceholder(i + 1));

                    parameterNames.add(param.getName());

                    // When the item has no value for an optional parameter, null is bound for it.
                    Object paramValue = null;
                    if (dsiParameters.containsKey(param.getName()))
                    {
                        paramValue = dsiParameters.getObjectValue(param.getName());
                    }
                    else if (param.getIsRequired())
                    {
                        // When a required parameter is missing, the error is reported and the
                        // callback returns, so no query is started for this request.
                        state.errorHandler.invoke(new ReportPlusError("Missing required parameter: " + param.getName()));
                        return;
                    }

                    parameterValues.add(paramValue);
                }

                queryBuilder.append(");");

                String query = NativeDataLayerUtility.getStringFromBuilder(queryBuilder);

                SnowflakeProvider.this.logQuery(query);

                // The query task is added to the same main handle, so the caller's handle also
                // covers the query execution.
                state.mainTask.addInternalTask(state.client.runDataQueryUsingPreparedStatements(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.request.getDataSourceItem(),
                        query, parameterValues, state.request.getSelectedFields(), state.loader, state.handler, state.errorHandler));
            }
        }, state.errorHandler));

        return state.mainTask;
    }


}
