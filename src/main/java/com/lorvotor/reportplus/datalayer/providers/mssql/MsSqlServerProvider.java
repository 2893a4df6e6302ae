/*
 * Supplies the SQL Server pieces of the shared SQL provider: a client whose database comes from
 * the item or the data source, a query builder and generator, and aggregation storage. Tables and
 * procedures are named as [database].[schema].[name] by getElementName, with closing brackets
 * doubled. Stored procedures run in two asynchronous steps. The metadata provider first fetches
 * the parameter descriptors. Its callback then builds an exec statement from the item's parameter
 * values and runs it on a new client. The returned handle cancels whichever step has started.
 */
package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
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
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProviderModel;

import java.util.ArrayList;

public class MsSqlServerProvider extends SqlBaseProvider implements IServerSideProcessingTransformer
{
    public MsSqlServerProvider()
    {
        // Identifiers are delimited with square brackets, the same form getElementName produces.
        super(true, SqlIdentifierDelimiterType.BRACKETS);
    }

    @Override
    public String getProviderKey()
    {
        return ProviderKeys.sqlServerProviderKey;
    }

    @Override
    public String getProviderId() {
        return getProviderKey();
    }

    @Override
    public IMetadataProvider getMetadataProvider()
    {
        // A new metadata provider is built on every call; runStoredProcedure casts this result to
        // MsSqlServerMetadataProvider, so an override must keep returning that type.
        return new MsSqlServerMetadataProvider(getProviderKey(), true, true);
    }

    @Override
    protected ISqlClient createClient(
            BaseDataSource ds,
            BaseDataSourceItem dsItem)
    {
        MsSqlClient client = new MsSqlClient();
        // Used for overriding database value.
        String database = dsItem == null ? null : (String)dsItem.getProperties().getObjectValue("Database");
        // A non-empty Database on the item wins; otherwise the data source's value is set as is,
        // which may itself be null or empty.
        if (!StringHelper.isNullOrEmpty(database))
        {
            client.setDatabase(database);
        }
        else
        {
            client.setDatabase((String)ds.getProperties().getObjectValue("Database"));
        }

        return client;
    }

    @Override
    protected SqlBaseQueryBuilder getQueryBuilder(
            String tableName,
            ArrayList<Field> selectedFields,
            ArrayList<Field> filters,
            IDataLayerContext dataLayerContext,
            IDataLayerRequestContext requestContext)
    {
        // Create the query builder based on table name, fields to select, filter and dataLayerContext
        MsSqlQueryBuilder builder = new MsSqlQueryBuilder(tableName, filters, dataLayerContext, requestContext, null, null);
        // The selected fields are not a constructor argument, so they are set on the builder
        // afterwards.
        builder.setSelectedFields(selectedFields);
        return  builder;
    }

    @Override
    public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem,
                                          SummarizationSpec summarization)
    {
        // Stored procedures always get false; for other items the serverAggregationMode flag
        // decides, and false is used when the key is absent.
        if (!isStoredProcedure(dsItem)) {
            return dsItem.getProperties().containsKey(ProviderKeys.serverAggregationMode)
                    ? dsItem.getProperties().getBoolValue(ProviderKeys.serverAggregationMode) : false;
        }

        return false;
    }

    @Override
    protected String getTableName(BaseDataSource dataSource, BaseDataSourceItem dsItem) {
        // The table name used by the base class is the fully qualified, bracket-escaped name, so
        // generated SQL never needs a separate schema or database.
        return getElementName(dataSource, dsItem);
    }

    @Override
    protected BaseSqlQueryGenerator createQueryGenerator(String tableName, DatasetMetadata metadata) {
        return new MsSqlQueryGenerator(tableName, metadata);
    }

    @Override
    protected IDbDatasetStorage createAggregationDatasetStorage(IDataLayerContext context,
                                                                IDataLayerUserContext userContext,
                                                                String tableName, ISqlClient client,
                                                                DatasetMetadata metadata, BaseDataSource dataSource,
                                                                BaseDataSourceItem dsItem) {
        // The cast requires the client to be the MsSqlClient built by createClient.
        return new MsSqlAggregationDatasetStorage(context, userContext, tableName, (MsSqlClient) client,
                metadata, dataSource, dsItem);
    }

    public static String getElementName(BaseDataSource dataSource, BaseDataSourceItem dsItem) {
        String dsSchema = (String)dataSource.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
        String dsiSchema = (String)dsItem.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
        // Schema precedence is item, then data source, then "dbo"; empty strings count as missing.
        String schema = !StringHelper.isNullOrEmpty(dsiSchema) ? dsiSchema
            : !StringHelper.isNullOrEmpty(dsSchema) ? dsSchema : "dbo";

        String database = SqlBaseProviderModel.getDatabaseName(dataSource, dsItem);

        String table;
        // The presence of the Procedure key alone decides; when it is present, Table is ignored
        // even if set.
        if (dsItem.getProperties().containsKey("Procedure"))
           table = (String)dsItem.getProperties().getObjectValue("Procedure");
        else
            table = (String)dsItem.getProperties().getObjectValue("Table");

        // [database].[schema].[table]
        StringBuilder builder = new StringBuilder();
        // Example: database Sales, no schema set and Table "Order]s" gives
        // [Sales].[dbo].[Order]]s].
        builder.append("[");
        builder.append(quoteBracketIdentifierPart(database));
        builder.append("].[");
        builder.append(quoteBracketIdentifierPart(schema));
        builder.append("].[");
        builder.append(quoteBracketIdentifierPart(table));
        builder.append("]");

        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }

    private static String quoteBracketIdentifierPart(String name) {
        // Doubling each closing bracket keeps it inside the bracketed identifier; "a]b" becomes
        // "a]]b". Null is passed through unchanged.
        return name == null ? null : name.replace("]", "]]");
    }

    @Override
    protected int getRequiredRowsForSchema()
    {
        return 100;
    }

    /**
     * Holds the request inputs and both task handles so the anonymous callbacks and the cancel
     * block share them; dataTask stays null until the parameter callback starts the query.
     */
    class RunStoredProcedureState {

        MsSqlClient client;
        IDataLayerContext context;
        ProviderDataRequest request;
        IDataLoader loader;
        DataLayerSuccessBlock handler;
        DataLayerErrorBlock errorHandler;
        TaskHandle paramsTask;
        TaskHandle dataTask;
    }

    protected TaskHandle runStoredProcedure(IDataLayerContext context,
                                            ProviderDataRequest request,
                                            IDataLoader loader,
                                            DataLayerSuccessBlock handler,
                                            DataLayerErrorBlock errorHandler)
    {
        RunStoredProcedureState state = new RunStoredProcedureState();
        state.context = context;
        state.request = request;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;

        // A new client is used directly instead of createClient; the exec statement carries the
        // procedure's full [database].[schema].[name] from getTableName.
        state.client = new MsSqlClient();
        state.dataTask = null;

        // Get the parameters of the stored procedure.
        MsSqlServerMetadataProvider metadataProvider = (MsSqlServerMetadataProvider)getMetadataProvider();
        // The callback runs once the parameter descriptors arrive; failures in the lookup go
        // straight to the caller's errorHandler.
        state.paramsTask = metadataProvider.getParameters(
                state.context,
                state.request.getRequestContext(),
                state.request.getDataSource(),
                state.request.getDataSourceItem(),
                true,
                new DataLayerPropertyDescriptorListSuccessBlock() {
                    @Override
                    public void invoke(ArrayList<PropertyDescriptor> parameters) {
                        // Create a stored procedure query. It looks like this:
                        // exec [database].[schema].[procedure] name1=value1, name2=value2
                        if (!ensureConnectionParameters(state.request.getDataSource(), state.errorHandler))
                            return;

                        // Example: parameters p1 (input, set), p2 (output) and p3 (optional, not
                        // set) give "exec [db].[dbo].[proc] p1=<serialized value>, p2=NULL,
                        // p3=NULL".
                        StringBuilder queryBuilder = new StringBuilder();
                        queryBuilder.append("exec ");
                        queryBuilder.append(getTableName(state.request.getDataSource(), state.request.getDataSourceItem()));

                        // Parameter values are looked up by the descriptor's exact name in the
                        // item's parameter dictionary.
                        NativeTypedDictionary dsParameters = state.request.getDataSourceItem().getParameters();

                        int parameterCount = parameters.size();
                        // Parameters are written in the order the metadata provider returned them.
                        for (int i = 0; i < parameterCount; i++) {
                            // Take the value from the data source item parameters.
                            // Output parameters and missing optional ones get NULL; a missing required one is an error.
                            PropertyDescriptor param = parameters.get(i);
                            // Output parameters are never read from the item; they are always
                            // passed as NULL.
                            boolean isOutput = param.getProperties().getBoolValue("IsOutputParameter");
                            boolean isRequired = param.getIsRequired();

                            // A comma goes before every parameter except the first, and each entry
                            // is then preceded by a space.
                            if (i > 0) {
                                queryBuilder.append(",");
                            }

                            queryBuilder.append(" ");
                            queryBuilder.append(param.getName());
                            queryBuilder.append("=");

                            if (isOutput) {
                                queryBuilder.append("NULL");
                            } else {
                                if (dsParameters.containsKey(param.getName())) {
                                    Object paramValue = dsParameters.getObjectValue(param.getName());

                                    // Serialize the parameter value
                                    String serializedValue = serializeParameterValue(param, paramValue, state.errorHandler);

                                    // If the value could not be serialized, exit
                                    if (serializedValue == null)
                                        return;

                                    queryBuilder.append(serializedValue);
                                } else if (isRequired) {
                                    // A missing required parameter stops the run before any query
                                    // is sent, so dataTask stays null.
                                    state.errorHandler.invoke(new ReportPlusError("Parameter required: " + param.getName()));

                                    return;
                                } else {
                                    queryBuilder.append("NULL");
                                }
                            }
                        }

                        // The query is logged before it runs; its handle is stored in
                        // state.dataTask so a later cancel can reach it.
                        String query = NativeDataLayerUtility.getStringFromBuilder(queryBuilder);
                        logQuery(query);

                        // At this point we have the query to run, run the query.
                        state.dataTask = state.client.runDataQuery(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.request.getDataSourceItem(), query, state.request.getSelectedFields(), state.loader, state.handler, state.errorHandler);
                    }
                },
                state.errorHandler);

        // Cancelling always cancels the parameter lookup and cancels the data query only if it has
        // already started.
        return new TaskHandle(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                state.paramsTask.cancel();

                if (state.dataTask != null)
                    state.dataTask.cancel();
            }
        });
    }

    /**
     * Called inside the parameter callback before the statement is built; on failure it reports
     * through errorHandler and returns false.
     */
    protected boolean ensureConnectionParameters(BaseDataSource baseDataSource, DataLayerErrorBlock errorHandler) {
        // Only the host is required.
        String host = (String)baseDataSource.getProperties().getObjectValue(EngineConstants.hostPropertyName);
        // Only the host is checked; a null or empty host fails.
        if (StringHelper.isNullOrEmpty(host)) {
            errorHandler.invoke(new ReportPlusError("Invalid 'Host'. A value is required."));
            return false;
        }

        return true;
    }
}
