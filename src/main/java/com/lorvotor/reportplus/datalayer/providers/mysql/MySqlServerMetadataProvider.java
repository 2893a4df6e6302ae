/*
 * Supplies MySQL-specific metadata on top of the shared SQL metadata provider. It maps server
 * error codes to Report+ error codes, and it extends the base provider metadata with server-side
 * aggregation, blending and a fixed list of calculated functions. It lists databases, tables,
 * views, procedures and procedure parameters by querying INFORMATION_SCHEMA through a fresh
 * MySqlClient per call, and it turns the returned rows (each an ArrayList of column values) into
 * SqlDatabaseInfo, SqlElementInfo or PropertyDescriptor objects before calling the caller's
 * success block. getTablesAndViews hands three queries, starting at index 0, to the inherited
 * getDbElements, while addDbElements is the override here that turns rows with a name and a type
 * column into element records.
 */
package com.lorvotor.reportplus.datalayer.providers.mysql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClientPreparedStatements;
import com.lorvotor.reportplus.datalayer.providers.sql.PreparedStatementInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.QueryInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlDatabaseInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementType;

import java.util.ArrayList;

/**
 MySql server metadata provider class. Responsible for retrieving the
 metadata for MySql server dashboard data source.
 */
public class MySqlServerMetadataProvider extends SqlBaseMetadataProvider
{
    /**
     MySql server provider id.
     */
    public final static String ProviderId = "MYSQL";
    
    /**
     * Lazily built list of provider error codes treated as authentication failures. It is static,
     * so every instance shares it, and it is filled only once inside the synchronized getter
     * below.
     */
    private static ArrayList _authenticationErrorCodes = null;

    /**
     * Synchronized so that two threads calling for the first time cannot both build the list or
     * see it half filled.
     */
    private static synchronized ArrayList getAuthenticationErrorCodes()
    {
        if (_authenticationErrorCodes == null)
        {
            _authenticationErrorCodes = new ArrayList();
            // The int is autoboxed to Integer, so contains(code) in the mapper matches it once
            // that caller's int is boxed the same way.
            _authenticationErrorCodes.add(1045);
        }
        return _authenticationErrorCodes;
    }

    /**
     * Checks the authentication list first, then the single connection code, and falls back to
     * OTHER. For example, 1045 gives AUTHENTICATION_FAILED, 1042 gives UNABLE_TO_CONNECT, and any
     * other value such as 2000 gives OTHER.
     */
    public static ReportPlusErrorCode getRPErrorCodeFromProviderErrorCode(IDataLayerContext context, int code)
    {
        // The int argument is boxed to Integer, and ArrayList.contains compares with equals, so
        // the value matches the Integer stored in the list.
        if (getAuthenticationErrorCodes().contains(code))
        {
            return ReportPlusErrorCode.AUTHENTICATION_FAILED;
        }
        if (code == 1042)//unable to connect
        {
            return ReportPlusErrorCode.UNABLE_TO_CONNECT;
        }
        return ReportPlusErrorCode.OTHER;
    }
    
    /**
     This member runs the base getProviderMetadata,
     and extends the readed metadata with the server side aggregation settings
     and the supported pre-calculated functions.
     */
    @Override
    public ProviderMetadata getProviderMetadata(IDataLayerContext context)
    {
        // The base metadata is read first so that the MySQL settings below overwrite whatever
        // values the base provider put there.
        ProviderMetadata metadata = super.getProviderMetadata(context);
        metadata.setServerSideAggregationSupported(true);
        metadata.setServerSideAggregationOptional(true);
        // A new list is built on every call, so each metadata object gets its own copy of the
        // function names.
        metadata.setSupportedPreCalculatedFunctions(supportedPreCalculatedFunctions());
        metadata.setIsBlendingSupported(true);
        metadata.setSameDatasourceServerSideCompositeSupported(true);

        return metadata;
    }

    /**
     * Builds the names of the calculated-field functions that this provider reports as supported.
     * The names are plain strings that callers compare against, so a spelling change here changes
     * what is reported as supported.
     */
    private static ArrayList<String> supportedPreCalculatedFunctions()
    {
        ArrayList<String> list = new ArrayList<String>();
        list.add("DATE");
        list.add("TIME");
        list.add("HOUR");
        list.add("MINUTE");
        list.add("SECOND");
        list.add("DAY");
        list.add("MONTH");
        list.add("YEAR");
        list.add("QUARTER");
        list.add("WEEKDAY");
        list.add("WEEKNUM");
        list.add("NOW");
        list.add("TODAY");
        list.add("MONTHNAME");
        list.add("EMPTY");
        list.add("ISEMPTY");
        list.add("FALSE");
        list.add("TRUE");
        list.add("IF");
        list.add("NOT");
        list.add("AND");
        list.add("OR");
        list.add("ABS");
        list.add("EXP");
        list.add("LOG10");
        list.add("SIGN");
        list.add("SQRT");
        list.add("TRUNC");
        list.add("LOG");
        list.add("MOD");
        list.add("RAND");
        list.add("RANDBETWEEN");
        list.add("TRIM");
        list.add("UPPER");
        list.add("LOWER");
        list.add("LEN");
        list.add("FIND");
        list.add("MID");
        list.add("REPLACE");
        list.add("CONCATENATE");
        list.add("ENDOFMONTH");
        list.add("DATEDIFF");

        return list;
    }

    /**
     The metadata provider id.
     */
    protected String getProviderId()
    {
        return ProviderId;
    }

    /**
     The default connection port number of the server.
     */
    protected int getDefaultPort()
    {
        return 3306;
    }

    /**
     The image that will be shown for the provider in the Report+ UI.
     */
    protected String getMainProviderIcon()
    {
        return "";
    }

    /**
     * Holds the caller's success block so that both anonymous callbacks in getDatabases reach it
     * through one per-call object.
     */
    class GetDatabasesState
    {
        public DataLayerListSuccessBlock handler;
    }
    
    /**
     Asynchronous operation to retrieve list of databases.
     */
    protected TaskHandle getDatabases(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, AuthenticationInfo authenticationInfo, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        GetDatabasesState state  = new GetDatabasesState();
        state.handler = handler;

        // The query takes no parameters, so both branches run the same text, and the
        // prepared-statement branch passes an empty parameter list.
        String query = "SELECT SCHEMA_NAME AS 'Database' FROM INFORMATION_SCHEMA.SCHEMATA";
        MySqlClient client = new MySqlClient();

        // Chooses the prepared-statement API when the client offers it, otherwise the plain
        // metadata query. Both paths wrap the rows with createDatabases before calling the
        // caller's handler.
        if (client instanceof ISqlClientPreparedStatements)
        {
            ISqlClientPreparedStatements mySqlClient = (ISqlClientPreparedStatements)client;
            // The data source item is null because listing databases is not tied to one item.
            // Errors go straight to the caller's error block.
            return mySqlClient.runMetadataQueryUsingPreparedStatements(context, requestContext, ds, null, query, new ArrayList(), true, new DataLayerListSuccessBlock() 
            {
                public void invoke(ArrayList objects)
                {
                    state.handler.invoke(MySqlServerMetadataProvider.createDatabases(objects));
                }
            },
                errorHandler);
        }
        else 
        {
            return client.runMetadataQuery(context, requestContext, ds, query, true, new DataLayerListSuccessBlock()
            {
                public void invoke(ArrayList objects)
                {
                    state.handler.invoke(MySqlServerMetadataProvider.createDatabases(objects));
                }
            }, errorHandler);
        }
    }

    /**
     Asynchronous operation to retrieve list of tables, views and stored
     procedures from the metadata of a database.
     */
    protected TaskHandle getTablesAndViews(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, String database, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // The client is bound to the target database before any of the three queries are built or
        // run.
        MySqlClient client = new MySqlClient();
        client.setDatabase(database);
        ArrayList result = new ArrayList();
        ArrayList queries = new ArrayList();

        // Without prepared statements, the database name is written between single quotes directly
        // into each query text.
        if (!(client instanceof ISqlClientPreparedStatements))
        {
            StringBuilder tablesQueryBuilder = new StringBuilder();
            tablesQueryBuilder.append("SELECT TABLE_NAME AS 'TableName', TABLE_TYPE as 'TableType' FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '");
            tablesQueryBuilder.append(database);
            // Each query returns a name column and a type column, which addDbElements reads at
            // index 0 and index 1.
            tablesQueryBuilder.append("' AND TABLE_TYPE = 'BASE TABLE'");
            tablesQueryBuilder.append(" ORDER BY TABLE_NAME ASC");
            String tablesQuery = NativeDataLayerUtility.getStringFromBuilder(tablesQueryBuilder);

            StringBuilder viewsQueryBuilder = new StringBuilder();
            viewsQueryBuilder.append("SELECT TABLE_NAME AS 'ViewName', TABLE_TYPE as 'TableType' FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '");
            viewsQueryBuilder.append(database);
            viewsQueryBuilder.append("' AND TABLE_TYPE = 'VIEW'");
            viewsQueryBuilder.append(" ORDER BY TABLE_NAME ASC");
            String viewsQuery = NativeDataLayerUtility.getStringFromBuilder(viewsQueryBuilder);

            StringBuilder proceduresQueryBuilder = new StringBuilder();
            // routine_type 'PROCEDURE' comes back in column 1 and matches the PROCEDURE branch of
            // addDbElements.
            proceduresQueryBuilder.append("SELECT   routine_name, routine_type FROM information_schema.routines  WHERE routine_schema = '");
            proceduresQueryBuilder.append(database);
            proceduresQueryBuilder.append("' AND routine_type = 'PROCEDURE'");
            proceduresQueryBuilder.append(" ORDER BY routine_name ASC");
            String proceduresQuery = NativeDataLayerUtility.getStringFromBuilder(proceduresQueryBuilder);

            // Queries are queued in the order tables, views, procedures, and each is tagged with
            // its element type.
            queries.add(new QueryInfo(tablesQuery, SqlElementType.TABLE));
            queries.add(new QueryInfo(viewsQuery, SqlElementType.VIEW));
            queries.add(new QueryInfo(proceduresQuery, SqlElementType.PROCEDURE));
        }
        else 
        {
            ISqlClientPreparedStatements mySqlClient = (ISqlClientPreparedStatements)client;

            // The client generates placeholder 1 in its own syntax, and the database name is bound
            // as the only parameter of each of the three statements.
            String tablesQuery = "SELECT TABLE_NAME AS 'TableName', TABLE_TYPE as 'TableType' FROM INFORMATION_SCHEMA.TABLES \n                                   WHERE TABLE_SCHEMA = " + mySqlClient.generatePlatformSpecificPlaceholder(1) + " AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME ASC;";
            ArrayList tablesQueryParameters = new ArrayList();
            tablesQueryParameters.add(database);

            String viewsQuery = "SELECT TABLE_NAME AS 'ViewName', TABLE_TYPE as 'TableType' FROM INFORMATION_SCHEMA.TABLES \n                                  WHERE TABLE_SCHEMA = " + mySqlClient.generatePlatformSpecificPlaceholder(1) + " AND TABLE_TYPE = 'VIEW' ORDER BY TABLE_NAME ASC;";
            ArrayList viewsQueryParameters = new ArrayList();
            viewsQueryParameters.add(database);

            String proceduresQuery = "SELECT   routine_name,\r\n                                                routine_type\r\n                                        FROM information_schema.routines \r\n                                        WHERE routine_schema = " + mySqlClient.generatePlatformSpecificPlaceholder(1) + " and routine_type = 'PROCEDURE' ORDER BY routine_name ASC;";
            ArrayList proceduresQueryParameters = new ArrayList();
            proceduresQueryParameters.add(database);

            queries.add(new PreparedStatementInfo(tablesQuery, tablesQueryParameters, SqlElementType.TABLE));
            queries.add(new PreparedStatementInfo(viewsQuery, viewsQueryParameters, SqlElementType.VIEW));
            queries.add(new PreparedStatementInfo(proceduresQuery, proceduresQueryParameters, SqlElementType.PROCEDURE));
        }
        // Starts at query index 0 with the empty result list, which collects the elements from all
        // three queries.
        return getDbElements(context, requestContext, ds, client, database, queries, 0, result, handler, errorHandler);
    }

    /**
     Creates the databases records.
     */
    private static ArrayList createDatabases(ArrayList dbRecords)
    {
        // Each row's first column is read as the schema name; other columns are ignored.
        ArrayList databases = new ArrayList();

        int recordCount = dbRecords.size();

        for (int i = 0; i < recordCount; i++)
        {
            ArrayList record = (ArrayList)dbRecords.get(i);

            SqlDatabaseInfo dbInfo = new SqlDatabaseInfo();
            // The cast expects column 0 of every row to be a String.
            dbInfo.setName((String)record.get(0));
            databases.add(dbInfo);
        }

        return databases;
    }

    /**
     Asynchronous operation to retrieve list of parameters for
     a stored procedure from the metadata of a database.
     */
    @Override
    public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Unpacks the request and delegates to the overload below with includeOutputParams set to
        // false.
        return getParameters(context, request.getContext(), request.getDataSource(), request.getDataSourceItem(), false, handler, errorHandler);
    }

    /**
     * Shared between the cancel block of the returned TaskHandle and the query's success callback.
     */
    class GetParametersState
    {
        /**
         * Volatile so that a cancel issued on another thread is seen by the row loop in the
         * callback.
         */
        public volatile boolean cancelled;
        public DataLayerPropertyDescriptorListSuccessBlock handler;
    }

    public TaskHandle getParameters(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, BaseDataSourceItem dsItem, boolean includeOutputParams, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        GetParametersState state = new GetParametersState();
        state.handler = handler;
        MySqlClient client = new MySqlClient();

        // The selected columns come back at indexes 0 to 4: orderval, name, type, nullable and
        // is_output. nullable is the literal false, and DATA_TYPE is upper-cased so that
        // getParameterType's exact comparisons match. Placeholder 1 is the procedure name and
        // placeholder 2 is the schema.
        String query = "SELECT\r\n\t                    ORDINAL_POSITION as orderval,\r\n\t                    PARAMETER_NAME as name,\r\n\t                    UPPER(DATA_TYPE) as type,\r\n\t                    false as nullable,\r\n\t                    case WHEN PARAMETER_MODE = 'OUT' or PARAMETER_MODE = 'INOUT' then true\r\n\t                    else false\r\n                    end as is_output\r\n                    from\r\n                    information_schema.parameters\r\n                    WHERE SPECIFIC_NAME = " + ((ISqlClientPreparedStatements)client).generatePlatformSpecificPlaceholder(1) + " AND SPECIFIC_SCHEMA = " + ((ISqlClientPreparedStatements)client).generatePlatformSpecificPlaceholder(2) + " ORDER BY ORDINAL_POSITION ASC;";
        ArrayList queryParameters = new ArrayList();
        // Parameter 1 is the element name from MySqlServerProvider.getElementName, bound to
        // placeholder 1.
        queryParameters.add(MySqlServerProvider.getElementName(dataSource, dsItem, false, true));
        // Parameter 2 is the item's "Database" property, the same value the client is bound to
        // just below.
        queryParameters.add((String)dsItem.getProperties().getObjectValue("Database"));

        client.setDatabase((String)dsItem.getProperties().getObjectValue("Database"));

        // The flag is cleared before the query starts, so only a cancel issued after this point
        // stops the callback.
        state.cancelled = false;

        client.runMetadataQueryUsingPreparedStatements(context, requestContext, dataSource, dsItem, query, queryParameters, false, new DataLayerListSuccessBlock() 
        {
            public void invoke(ArrayList dbResult)
            {
                ArrayList<PropertyDescriptor> parameters = new ArrayList<PropertyDescriptor>();

                int count = dbResult.size();

                for (int i = 0; i < count; i++)
                {
                    // Checked on every row. Once the flag is set, the loop returns and neither the
                    // success block nor the error block is called.
                    if (state.cancelled)
                    {
                        return;
                    }
                    ArrayList record = (ArrayList)dbResult.get(i);

                    // toBoolean converts the is_output value in whatever form the server returns
                    // it.
                    boolean isOutput = NativeDataLayerUtility.toBoolean(record.get(4));
                    String name = (String)record.get(1);
                    String sqlType = (String)record.get(2);
                    boolean isNullable = NativeDataLayerUtility.toBoolean(record.get(3));

                    PropertyDescriptor parameter = new PropertyDescriptor();
                    parameter.setName(name);
                    // Because the query fixes nullable as false, this reduces to not isOutput. An
                    // OUT or INOUT parameter becomes optional, and an IN parameter becomes
                    // required.
                    parameter.setIsRequired(!isOutput && !isNullable);
                    parameter.setMultiValued(false);
                    parameter.setType(getParameterType(sqlType));
                    parameter.setHasDynamicValidValues(false);
                    // The output flag is kept in the descriptor's properties so later code can
                    // tell output parameters apart from inputs.
                    parameter.getProperties().setBoolValue("IsOutputParameter", isOutput);
                    parameters.add(parameter);
                }

                state.handler.invoke(parameters);
            }
        }, errorHandler);

        // Returned at once. The TaskHandle returned by the query call is not kept, so cancelling
        // through this handle only sets the flag that the row loop checks.
        return new TaskHandle(new DataLayerAsyncBlock() 
        {
            public void invoke()
            {
                state.cancelled = true;
            }
        });
    }

    /**
     * Maps an upper-cased MySQL type name to a descriptor type by exact, case-sensitive match. For
     * example, null or VARCHAR gives STRING1, BIGINT gives INT, DECIMAL gives DOUBLE1, TIMESTAMP
     * gives DATE_TIME, and an unlisted type such as BLOB falls through to STRING1.
     */
    private static PropertyDescriptorType getParameterType(String sqlType)
    {
        if (sqlType == null || sqlType.equals("VARCHAR") || sqlType.equals("CHAR"))
        {
            return PropertyDescriptorType.STRING1;
        }
        else if (sqlType.equals("INT") || sqlType.equals("INTEGER") || sqlType.equals("SMALLINT") || sqlType.equals("TINYINT") || sqlType.equals("MEDIUMINT") || sqlType.equals("BIGINT"))
        {
            return PropertyDescriptorType.INT;
        }
        else if (sqlType.equals("FLOAT") || sqlType.equals("DOUBLE") || sqlType.equals("DECIMAL") || sqlType.equals("NUMERIC"))
        {
            return PropertyDescriptorType.DOUBLE1;
        }
        else if (sqlType.equals("DATE"))
        {
            return PropertyDescriptorType.DATE;
        }
        else if (sqlType.equals("DATETIME") || sqlType.equals("TIMESTAMP"))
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
     Adds the database elements from the result to the provided array list 
     creating a new instance of SqlElementInfo for every element in the  result.
     */
    protected void addDbElements(String database, ArrayList result, ArrayList dbRecords, SqlElementType elementType)
    {
        // The element type stored on each record comes from the row's type column. Rows with fewer
        // than two columns are skipped.
        int recordCount = dbRecords.size();

        for (int i = 0; i < recordCount; i++)
        {
            ArrayList record = (ArrayList)dbRecords.get(i);

            if (record.size() >= 2)
            {
                String type = (String)record.get(1);
                SqlElementInfo info = new SqlElementInfo();

                // The type strings match the values selected by the table, view and procedure
                // queries in getTablesAndViews.
                if (type.equals("BASE TABLE"))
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
                    // Rows whose type matches none of the three known values are dropped, for
                    // example a row of type FUNCTION.
                    continue;
                }

                info.setName((String)record.get(0));
                // The schema is set to the database name, so the system-object check below
                // compares the database itself.
                info.setSchema(database);

                // For example, the database INFORMATION_SCHEMA gives that same schema and is
                // excluded, while a database named sales is kept.
                if (excludeSystemObject(database, info.getSchema()))
                {
                    continue;
                }

                result.add(info);
            }
        }
    }

    /**
     Indicates whether the provided database object is system object and
     should be filtered when retrieving the entities list from the metadata.
     */
    private static boolean excludeSystemObject(String database, String schema)
    {
        // A database named exactly "master" is never excluded. Otherwise, the schema must equal
        // "sys" or "INFORMATION_SCHEMA" exactly, so a lowercase "information_schema" is not
        // excluded.
        if (database.equals("master"))
        {
            return false;
        }
        return schema != null && (schema.equals("sys") || schema.equals("INFORMATION_SCHEMA"));
    }

    /**
     For tables and views return true, for others - false.
     */
    protected boolean elementSupportsServerAggregation(SqlElementType elementType)
    {
        // Procedures and any other element type give false.
        return elementType == SqlElementType.TABLE || elementType == SqlElementType.VIEW;
    }

    /**
     By default return use server side aggregation property,
     use server side aggregation for Tables and Views only.
     */
    protected boolean getDefaultServerAggregationMode(SqlElementType elementType)
    {
        // Uses the same rule as elementSupportsServerAggregation, so server-side aggregation is on
        // by default exactly where it is supported.
        return elementType == SqlElementType.TABLE || elementType == SqlElementType.VIEW;
    }
}
