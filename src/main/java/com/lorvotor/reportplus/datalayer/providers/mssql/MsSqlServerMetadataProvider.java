/*
 * Supplies SQL Server metadata to the data layer: provider capabilities, the databases on a
 * server, the tables, views and stored procedures in one database, the parameters of a procedure,
 * and network instance discovery. Each listing method builds T-SQL text with database and schema
 * names escaped, runs it through a new MsSqlClient, and turns the returned rows (lists of column
 * values) into info objects. The asynchronous methods return a TaskHandle whose block either
 * cancels the running query tasks or sets a flag that makes the result callback stop. Listing
 * databases chains two queries, and the second runs only when the first returns no rows.
 */
package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.api.IMetadataServerDiscovery;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.sql.QueryInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlDatabaseInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementType;

import java.util.ArrayList;

public class MsSqlServerMetadataProvider extends SqlBaseMetadataProvider implements IMetadataServerDiscovery
{
    /**
     * Read only in getDatabases, where it picks the unqualified sysdatabases table instead of
     * master..sysdatabases for the alternate query.
     */
    protected boolean sybase = false;

    protected String _providerId;

    protected boolean _impersonationSupported;
    protected boolean _blendingSupported;
    protected boolean _serverSideAggregationOptional;

    /**
     * Lazily built cache of SQL Server error numbers that count as authentication failures; it
     * holds autoboxed Integers in a raw list.
     */
    private static ArrayList _authenticationErrorCodes;

    /**
     * Synchronized so that concurrent first calls build the list only once; every later call
     * returns the same list instance.
     */
    private static synchronized ArrayList getAuthenticationErrorCodes()
    {
        if (_authenticationErrorCodes == null)
        {
            _authenticationErrorCodes = new ArrayList();
            _authenticationErrorCodes.add(4060); // Cannot open database
            _authenticationErrorCodes.add(18452); // The user is not associated with a trusted SQL Server connection
            _authenticationErrorCodes.add(18456); // Login failed for user
            _authenticationErrorCodes.add(18470); // Windows logins not enabled for this server
        }

        return _authenticationErrorCodes;
    }


    /**
     * The int is autoboxed, so contains compares Integer values. For example, 18456 yields
     * AUTHENTICATION_FAILED, and any number not in the cached list yields OTHER.
     */
    public static ReportPlusErrorCode getRPErrorCodeFromProviderErrorCode(int code)
    {
        if (getAuthenticationErrorCodes().contains(code))
        {
            return ReportPlusErrorCode.AUTHENTICATION_FAILED;
        }

        return ReportPlusErrorCode.OTHER;
    }

    /**
     * Only these three fields are set here, so _impersonationSupported and sybase keep their
     * default false unless something else assigns them.
     */
    public MsSqlServerMetadataProvider(String providerId, boolean blendingSupported, boolean serverSideAggregationOptional)
    {
        this._providerId = providerId;
        this._blendingSupported = blendingSupported;
        this._serverSideAggregationOptional = serverSideAggregationOptional;
    }

    /**
     * Builds a new list on each call, and getProviderMetadata hands it to the metadata as the
     * supported pre-calculated function names.
     */
    private static ArrayList<String> getSupportedPreCalculatedFunctions()
    {
        ArrayList<String> list = new ArrayList<String>();

        list.add("ABS");
        list.add("AND");
        list.add("APPLYTIMEZONE");
        list.add("CONCATENATE");
        list.add("CURRENTTIMEZONE");
        list.add("DATE");
        list.add("DATEDIFF");
        list.add("DATEVALUE");
        list.add("DAY");
        list.add("EMPTY");
        list.add("ISEMPTY");
        list.add("ENDOFMONTH");
        list.add("FALSE");
        list.add("FIND");
        list.add("FORMATDATE");
        list.add("FYEAR");
        list.add("HOUR");
        list.add("IF");
        list.add("LEN");
        list.add("LOG");
        list.add("LOG10");
        list.add("LOWER");
        list.add("MID");
        list.add("MILLISECOND");
        list.add("MINUTE");
        list.add("MONTH");
        list.add("MONTHNAME");
        list.add("NOT");
        list.add("OR");
        list.add("QUARTER");
        list.add("REPLACE");
        list.add("SECOND");
        list.add("SIGN");
        list.add("SQRT");
        list.add("TIME");
        list.add("TRIM");
        list.add("TRUE");
        list.add("UPPER");
        list.add("YEAR");

        return list;
    }

  
    /**
     * 1433 is the standard SQL Server TCP port.
     */
    protected int getDefaultPort()
    {
        return 1433;
    }

    protected String getProviderId()
    {
        return _providerId;
    }

  

    protected String getMainProviderIcon()
    {
        return null;
    }

    
    /**
     * Only tables and views qualify, so stored procedures never get server-side aggregation.
     */
    protected boolean elementSupportsServerAggregation(SqlElementType elementType)
    {
        return (elementType == SqlElementType.TABLE || elementType == SqlElementType.VIEW);
    }

    /**
     * Server aggregation starts switched on for tables and views, and off for every other element
     * type.
     */
    protected boolean getDefaultServerAggregationMode(SqlElementType elementType)
    {
        return (elementType == SqlElementType.TABLE || elementType == SqlElementType.VIEW);
    }

    /**
     * Starts from the base class metadata and appends a required Database property. Its valid
     * values are dynamic and it lists host and port as dependencies, which ties the database
     * choice to the server address. The blending flag from the constructor also sets machine
     * learning integration support.
     */
    public ProviderMetadata getProviderMetadata(IDataLayerContext context)
    {
        ProviderMetadata metadata = super.getProviderMetadata(context);

        PropertyDescriptor defaultDatabaseProperty = ProvidersHelper.createPropertyDescriptor(EngineConstants.databasePropertyName, PropertyDescriptorType.STRING1, false);
        ArrayList<String> dependencies = new ArrayList<>();

        defaultDatabaseProperty.setHasDynamicValidValues(true);

        dependencies.add(EngineConstants.hostPropertyName);
        dependencies.add(EngineConstants.portPropertyName);

        defaultDatabaseProperty.setDependencies(dependencies);
        defaultDatabaseProperty.setIsRequired(true);

        metadata.getDataSourceProperties().add(defaultDatabaseProperty);

        metadata.setIsBlendingSupported(_blendingSupported);
        metadata.setIsMachineLearningIntegrationSupported(_blendingSupported);

        metadata.setSupportedPreCalculatedFunctions(getSupportedPreCalculatedFunctions());

        metadata.setServerSideAggregationSupported(true);
        metadata.setServerSideAggregationOptional(_serverSideAggregationOptional);

        metadata.setSameDatasourceServerSideCompositeSupported(true);

        metadata.setAllowsEntraIdAccountType(true);

        return metadata;
    }


    /**
     * The first query is sp_databases. If it yields no rows, the alternate query reads
     * sysdatabases directly and aliases name to DATABASE_NAME, so the database name is still
     * column 0 for createDatabases.
     */
    protected TaskHandle getDatabases(IDataLayerContext context, IDataLayerRequestContext requestContext,
                                      BaseDataSource ds, AuthenticationInfo authenticationInfo,
                                      DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        String query = "exec sp_databases"; // supported by Microsoft SQL Server
        String alternateQuery;

        if (sybase)
        {
            alternateQuery = "select name as DATABASE_NAME from sysdatabases";
        }
        else
        {
            alternateQuery = "select name as DATABASE_NAME from master..sysdatabases";
        }

        MsSqlClient client = new MsSqlClient();

        return getDatabases(context, requestContext, ds, authenticationInfo, client,
                            query, alternateQuery, handler, errorHandler);
    }

    
    /**
     * Carries everything the anonymous callback and cancel block need, since they can only reach
     * final locals. internalTask stays null until a retry starts.
     */
    class GetDatabasesState
    {
        public TaskHandle internalTask;
        public TaskHandle mainTask;
        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public BaseDataSource ds;
        public AuthenticationInfo authenticationInfo;
        public MsSqlClient client;
        public String alternateQuery;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * The retry passes null as its alternate query, which caps the chain at one retry. Example:
     * sp_databases returns 0 rows, so the alternate query runs with alternate null; its result,
     * even if empty, goes to the handler.
     */
    private TaskHandle getDatabases(IDataLayerContext context, IDataLayerRequestContext requestContext,
                                    BaseDataSource ds, AuthenticationInfo authenticationInfo, MsSqlClient client, String query, String alternateQuery,
                                    DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetDatabasesState state = new GetDatabasesState();

        state.context = context;
        state.requestContext = requestContext;
        state.ds = ds;
        state.authenticationInfo = authenticationInfo;
        state.client = client;
        state.alternateQuery = alternateQuery;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.internalTask = null;

        state.mainTask = state.client.runMetadataQuery(state.context, state.requestContext, state.ds, state.authenticationInfo, query, true,
                                                      new DataLayerListSuccessBlock(){
            public void invoke(ArrayList databases)
            {
                // an empty result retries once with the alternate query
                if (databases.size() == 0 && state.alternateQuery != null)
                {
                    // internalTask is assigned inside the callback, after mainTask has already
                    // been returned to the caller, so the cancel block must check it for null.
                    state.internalTask = getDatabases(state.context, state.requestContext, state.ds, state.authenticationInfo, state.client,
                                                      state.alternateQuery, null, state.handler, state.errorHandler);
                }
                else
                {
                    // createDatabases sorts the names before the handler sees them.
                    state.handler.invoke(createDatabases(databases));
                }
            }
        }, state.errorHandler);

        // Cancelling the returned handle stops the first query and, if it has started, the retry.
        // Callers can therefore hold one handle for the whole chain.
        return new TaskHandle(new DataLayerAsyncBlock(){
            public void invoke()
            {
                state.mainTask.cancel();
                if (state.internalTask != null)
                {
                    state.internalTask.cancel();
                }
            }
         });
    }

    /**
     * When the data source has a schema property, all three queries are restricted to that schema;
     * otherwise every owner is listed.
     */
    protected TaskHandle getTablesAndViews(IDataLayerContext context, IDataLayerRequestContext requestContext,
                                           BaseDataSource ds, String database, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        String schema = null;

        if (ds.getProperties().containsKey(EngineConstants.schemaPropertyName))
        {
            schema = (String)ds.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
        }

        StringBuilder tablesQueryBuilder = new StringBuilder();
        StringBuilder viewsQueryBuilder = new StringBuilder();
        StringBuilder procQueryBuilder = new StringBuilder();

        if (schema == null)
        {
            // sp_tables takes the table name pattern, owner pattern, qualifier (the database) and
            // a type list; the type list is double-quoted so that it can contain the quoted word
            // TABLE. Example: database O'Brien becomes 'O''Brien'.
            tablesQueryBuilder.append("exec sp_tables '%','%','");
            tablesQueryBuilder.append(escapeSqlLiteral(database));
            tablesQueryBuilder.append("',\"'TABLE'\"");

            viewsQueryBuilder.append("exec sp_tables '%','%','");
            viewsQueryBuilder.append(escapeSqlLiteral(database));
            viewsQueryBuilder.append("',\"'VIEW'\"");

            // The database is a bracketed identifier here rather than a string literal, so ] is
            // doubled instead of the quote. For example, a]b becomes
            // [a]]b].INFORMATION_SCHEMA.ROUTINES.
            procQueryBuilder.append("SELECT SPECIFIC_CATALOG, SPECIFIC_SCHEMA, SPECIFIC_NAME, ROUTINE_TYPE FROM [");
            procQueryBuilder.append(escapeSqlIdentifier(database));
            procQueryBuilder.append("].");
            procQueryBuilder.append("INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE=");
            procQueryBuilder.append("'PROCEDURE'");
            procQueryBuilder.append(" ORDER BY SPECIFIC_NAME ASC");
        }
        else
        {
            // The schema replaces the % owner pattern, so only objects owned by that schema are
            // returned.
            tablesQueryBuilder.append("exec sp_tables '%','" + escapeSqlLiteral(schema) + "','");
            tablesQueryBuilder.append(escapeSqlLiteral(database));
            tablesQueryBuilder.append("',\"'TABLE'\"");

            viewsQueryBuilder.append("exec sp_tables '%','" + escapeSqlLiteral(schema) + "','");
            viewsQueryBuilder.append(escapeSqlLiteral(database));
            viewsQueryBuilder.append("',\"'VIEW'\"");

            procQueryBuilder.append("SELECT SPECIFIC_CATALOG, SPECIFIC_SCHEMA, SPECIFIC_NAME, ROUTINE_TYPE FROM [");
            procQueryBuilder.append(escapeSqlIdentifier(database));
            procQueryBuilder.append("].");
            procQueryBuilder.append("INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE=");
            procQueryBuilder.append("'PROCEDURE'");
            // An extra filter keeps only procedures whose SPECIFIC_SCHEMA equals the configured
            // schema, matching the owner filter used for tables and views.
            procQueryBuilder.append("AND SPECIFIC_SCHEMA='" + escapeSqlLiteral(schema) + "'");
            procQueryBuilder.append(" ORDER BY SPECIFIC_NAME ASC");
        }

        String tablesQuery = NativeDataLayerUtility.getStringFromBuilder(tablesQueryBuilder);
        String viewsQuery = NativeDataLayerUtility.getStringFromBuilder(viewsQueryBuilder);
        String procQuery = NativeDataLayerUtility.getStringFromBuilder(procQueryBuilder);

        MsSqlClient client = new MsSqlClient();

        // Points the client at the chosen database, since the queries are run with this client.
        client.setDatabase(database);

        ArrayList result = new ArrayList();
        ArrayList queries = new ArrayList();

        // Each QueryInfo pairs a query with its element type. getDbElements receives them with
        // start index 0 and an empty list that collects the results.
        queries.add(new QueryInfo(tablesQuery, SqlElementType.TABLE));
        queries.add(new QueryInfo(viewsQuery, SqlElementType.VIEW));
        queries.add(new QueryInfo(procQuery, SqlElementType.PROCEDURE));

        return getDbElements(context, requestContext, ds, client, database, queries, 0, result, handler, errorHandler);
    }


    /**
     * Passes false for includeOutputParams, so callers of this interface method see only input
     * parameters.
     */
    public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        return getParameters(context, request.getContext(), request.getDataSource(), request.getDataSourceItem(), false, handler, errorHandler);
    }

  
    /**
     * cancelled is set by the returned handle and read by the result callback. includeOutputParams
     * and handler are copied here so the anonymous callback can reach them.
     */
    class GetParametersState
    {
        public boolean cancelled;
        public boolean includeOutputParams;
        public DataLayerPropertyDescriptorListSuccessBlock handler;
    }

    /**
     * The result columns in order are: parameter position, name, type name in upper case, type
     * nullability and the output flag. Joining types on both system_type_id and user_type_id
     * matches each parameter to its exact type, which can be a user-defined one.
     */
    public TaskHandle getParameters(IDataLayerContext context, IDataLayerRequestContext requestContext,
                                    BaseDataSource dataSource, BaseDataSourceItem dsItem, boolean includeOutputParams,
                                    DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetParametersState state = new GetParametersState();

        state.includeOutputParams = includeOutputParams;
        state.handler = handler;

        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("SELECT pa.parameter_id AS [order], pa.name AS [name], UPPER(t.name) AS [type], ");
        queryBuilder.append("t.is_nullable AS[nullable], pa.is_output AS [is_output] ");
        queryBuilder.append("FROM ");
        queryBuilder.append("sys.parameters AS pa ");
        queryBuilder.append("INNER JOIN sys.procedures AS p on pa.object_id = p.object_id ");
        queryBuilder.append("INNER JOIN sys.types AS t on pa.system_type_id = t.system_type_id ");
        queryBuilder.append("AND pa.user_type_id = t.user_type_id ");
        queryBuilder.append("WHERE ");
        queryBuilder.append("p.object_id=object_id('");
        // The element name goes inside object_id('...') as a string literal, so single quotes in
        // it are doubled.
        queryBuilder.append(escapeSqlLiteral(MsSqlServerProvider.getElementName(dataSource, dsItem)));
        queryBuilder.append("') ");
        queryBuilder.append("ORDER BY ");
        queryBuilder.append("[order] ASC");

        String query = NativeDataLayerUtility.getStringFromBuilder(queryBuilder);

        MsSqlClient client = new MsSqlClient();

        // The database comes from the item's Database property, not from the data source.
        client.setDatabase((String)dsItem.getProperties().getObjectValue("Database"));

        state.cancelled = false;

        // The returned handle does not stop this query; it only sets the flag, so the callback
        // drops the results when they arrive.
        client.runMetadataQuery(context, requestContext, dataSource, query, false, new DataLayerListSuccessBlock()
        {
            public void invoke(ArrayList dbResult)
            {
                ArrayList<PropertyDescriptor> parameters = new ArrayList<PropertyDescriptor>();
                int count = dbResult.size();

                for (int i = 0; i < count; i++)
                {
                    // When cancellation is seen partway through the rows, the method returns
                    // without calling the handler at all.
                    if (state.cancelled)
                    {
                        return;
                    }

                    ArrayList record = (ArrayList)dbResult.get(i);
                    // Column 4 is is_output; output parameters are skipped unless the caller asked
                    // for them.
                    boolean isOutput = NativeDataLayerUtility.toBoolean(record.get(4));

                    if (!isOutput || state.includeOutputParams)
                    {
                        String name = (String)record.get(1);
                        String sqlType = (String)record.get(2);
                        boolean isNullable = NativeDataLayerUtility.toBoolean(record.get(3));

                        PropertyDescriptor parameter = new PropertyDescriptor();

                        parameter.setName(name);
                        // A parameter counts as required when its SQL type is not nullable.
                        parameter.setIsRequired(!isNullable);
                        parameter.setMultiValued(false);
                        parameter.setType(getParameterType(sqlType));
                        parameter.setHasDynamicValidValues(false);
                        // Records the output flag so that callers who asked for output parameters
                        // can tell them apart.
                        parameter.getProperties().setBoolValue("IsOutputParameter", isOutput);

                        parameters.add(parameter);
                    }
                }

                state.handler.invoke(parameters);
            }
        }, errorHandler);

        return new TaskHandle(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.cancelled = true;
            }
        });
    }

    /**
     * Compares exact upper-case names, which match because the query applies UPPER to the type
     * name. A null type and any unlisted type, such as BIT or DECIMAL, fall back to STRING1.
     */
    private static PropertyDescriptorType getParameterType(String sqlType)
    {
        if (sqlType == null || sqlType.equals("VARCHAR") || sqlType.equals("CHAR")
                || sqlType.equals("NCHAR") || sqlType.equals("NVARCHAR"))
        {
            return PropertyDescriptorType.STRING1;
        }
        else if (sqlType.equals("INT") || sqlType.equals("INTEGER"))
        {
            return PropertyDescriptorType.INT;
        }
        else if (sqlType.equals("FLOAT") || sqlType.equals("DOUBLE") || sqlType.equals("REAL") || sqlType.equals("NUMERIC"))
        {
            return PropertyDescriptorType.DOUBLE1;
        }
        else if (sqlType.equals("DATE"))
        {
            return PropertyDescriptorType.DATE;
        }
        else if (sqlType.equals("DATETIME") || sqlType.equals("DATETIME2"))
        {
            return PropertyDescriptorType.DATE_TIME;
        }
        else if (sqlType.equals("TIME"))
        {
            return PropertyDescriptorType.TIME;
        }

        return PropertyDescriptorType.STRING1;
    }

    /**
     * Each record's column 0 becomes a database name. The list is then sorted case-insensitively,
     * so master, Sales and model come out as master, model, Sales.
     */
    private static ArrayList createDatabases(ArrayList dbRecords)
    {
        ArrayList databases = new ArrayList();
        int recordCount = dbRecords.size();

        for (int i = 0; i < recordCount; i++)
        {
            ArrayList record = (ArrayList)dbRecords.get(i);
            SqlDatabaseInfo dbInfo = new SqlDatabaseInfo();

            dbInfo.setName((String)record.get(0));

           databases.add(dbInfo);
        }

        NativeDataLayerUtility.sortList(databases, new DataLayerCompareBlock(){
            public int invoke(Object a, Object b)
            {
                String aName = ((SqlDatabaseInfo)a).getName();
                String bName = ((SqlDatabaseInfo)b).getName();

                return NativeDataLayerUtility.compareLiteralCaseInsensitive(aName, bName);
            }
        });

        return databases;
    }

    /**
     * sp_tables rows (qualifier, owner, name, type) and the procedure query rows (catalog, schema,
     * name, routine type) share one column layout. That lets one loop read schema from column 1,
     * name from column 2 and type from column 3.
     */
    protected void addDbElements(String database, ArrayList result, ArrayList dbRecords, SqlElementType elementType)
    {
        int recordCount = dbRecords.size();

        for (int i = 0; i < recordCount; i++)
        {
            ArrayList record = (ArrayList)dbRecords.get(i);

            // records with fewer than four columns are skipped
            if (record.size() >= 4)
            {
                String type = (String)record.get(3);

                SqlElementInfo info = new SqlElementInfo();

                // The type value must exactly match TABLE, VIEW or PROCEDURE; rows with any other
                // type, such as SYSTEM TABLE, are dropped.
                if (type.equals("TABLE"))
                {
                    info.setElementType(SqlElementType.TABLE);
                }
                else if (type.equals("VIEW"))
                {
                    info.setElementType(SqlElementType.VIEW);
                }
                else if (type.equals("PROCEDURE"))
                {
                    info.setElementType(SqlElementType.PROCEDURE);
                }
                else
                {
                    // unknown data object
                    continue;
                }

                info.setName((String)record.get(2));
                info.setSchema((String)record.get(1)); // sp_tables returns table qualifier at 0

                // In a user database, objects in the sys and INFORMATION_SCHEMA schemas are left
                // out of the result.
                if (!excludeSystemObject(database, info.getSchema()))
                {
                    result.add(info);
                }
            }
        }
    }

    /**
     * Inside master nothing is excluded. Elsewhere only the exact, case-sensitive schema names sys
     * and INFORMATION_SCHEMA are excluded, and a null schema is kept.
     */
    private static boolean excludeSystemObject(String database, String schema)
    {
        if (database.equals("master"))
        {
            return false;
        }

        return (schema != null && (schema.equals("sys") || schema.equals("INFORMATION_SCHEMA")));
    }

    // doubles single quotes for use inside a T-SQL string literal
    private static String escapeSqlLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    // doubles closing brackets for use inside a [bracketed] T-SQL identifier
    private static String escapeSqlIdentifier(String value)
    {
        return value == null ? null : value.replace("]", "]]");
    }

    /**
     * Discovery runs synchronously: the handler gets the discovered instances before this method
     * returns, so the handle is built after all the work is done.
     */
    public TaskHandle getNetworkInstances(IDataLayerContext context, ArrayList networkInstances, DataLayerListSuccessBlock handler,
                                          DataLayerErrorBlock errorHandler)
    {
        handler.invoke(MsSqlClient.discoverInstances(networkInstances));

        return new TaskHandle();
    }
}
