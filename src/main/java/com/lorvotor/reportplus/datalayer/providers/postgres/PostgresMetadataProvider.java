/*
 * Supplies PostgreSQL metadata to the reporting data layer: the list of databases, the tables,
 * views and routines in a database, and the parameters of one routine. Each lookup builds a SQL
 * query against the system catalogs or information_schema, runs it asynchronously through a
 * PostgresSqlClient from createClient, and turns the returned rows into model objects for the
 * success callback. Schema filtering has two modes, chosen by whether the client implements
 * ISqlClientPreparedStatements: a bound placeholder, or a comparison against a hex-encoded
 * literal. Parameter lookups share a small state object with the returned TaskHandle so that
 * cancelling stops the result from being delivered.
 */
package com.lorvotor.reportplus.datalayer.providers.postgres;

import com.lorvotor.controls.NativeStringUtility;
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
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClientPreparedStatements;
import com.lorvotor.reportplus.datalayer.providers.sql.PreparedStatementInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.QueryInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBasedDataSourceHelper;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlDatabaseInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementType;

import java.util.ArrayList;

public class PostgresMetadataProvider extends SqlBaseMetadataProvider {

    /**
     * Builds the shared list on first use and reuses it afterwards; the static field below starts
     * out null.
     */
    private static ArrayList getAuthenticationErrorCodes() {
        if (_authenticationErrorCodes == null) {
            _authenticationErrorCodes = new ArrayList<String>();
            _authenticationErrorCodes.add("28P01");//invalid_password
            _authenticationErrorCodes.add("08001");//sqlclient_unable_to_establish_sqlconnection
        }

        return _authenticationErrorCodes;
    }
    private static ArrayList _authenticationErrorCodes;

    /**
     * Maps a SQLSTATE from the driver to the data layer's error category: only the two codes in
     * the authentication list give AUTHENTICATION_FAILED, and anything else, null included, gives
     * OTHER.
     */
    public static ReportPlusErrorCode getRPErrorCodeFromProviderErrorCode(String code) {
        if (getAuthenticationErrorCodes().contains(code)) {
            return ReportPlusErrorCode.AUTHENTICATION_FAILED;
        }

        return ReportPlusErrorCode.OTHER;
    }

    /**
     * The client gets no database, so the pg_database query runs against the client's default
     * connection target; the raw rows are turned into SqlDatabaseInfo objects by createDatabases
     * before reaching the caller's handler.
     */
    protected TaskHandle getDatabases(final IDataLayerContext context, final IDataLayerRequestContext requestContext, BaseDataSource ds, AuthenticationInfo authenticationInfo, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        String queryString = "SELECT datname FROM pg_database";

        PostgresSqlClient client = this.createClient(null);
        return client.runMetadataQuery(context, requestContext, ds, queryString, true, new DataLayerListSuccessBlock() {
            public void invoke(ArrayList databases) {
                handler.invoke(createDatabases(databases));
            }
        }, errorHandler);
    }

    protected int getDefaultPort() {
        return 5432;
    }

    protected String getMainProviderIcon() {
        return "";
    }

    protected String getProviderId() {
        return ProviderKeys.postgresProviderKey;
    }

    protected boolean getIncludeProcedures() {
        return false;
    }

    /**
     * Appends exactly one WHERE condition, so callers can follow it with ORDER BY or AND. With
     * prepared statements, schema already holds the placeholder text and is written as is.
     * Otherwise the caller has hex-encoded schema, and the column is hex-encoded with
     * encode(...::bytea,'hex') so that both sides of the comparison are hex strings. With a blank
     * schema, every schema except the two system ones is listed.
     */
    protected void generateSchemaFilter(String schema, String schemaColumnName, StringBuilder builder, boolean isPreparedStatements) {
        if (!NativeStringUtility.isNullOrWhiteSpace(schema)) {
            if (isPreparedStatements) {
                builder.append(schemaColumnName);
                builder.append(" = ");
                builder.append(schema);
            } else {
                builder.append("encode(");
                builder.append(schemaColumnName);
                builder.append("::bytea,'hex') = '");
                builder.append(schema);
                builder.append("'");
            }
        } else {
            builder.append(schemaColumnName);
            // Do not include "pg_catalog" schema.
            builder.append(" NOT IN ('information_schema', 'pg_catalog')");
        }
    }

    /**
     * For schema "s" in non-prepared mode the caller passes its hex form, giving SELECT
     * schemaname, tablename FROM pg_tables WHERE encode(schemaname::bytea,'hex') = '<hex of s>'
     * ORDER BY LOWER(tablename) ASC. Column order matters because addDbElements reads column 0 as
     * the schema and column 1 as the name.
     */
    protected String buildTablesQuery(String schema, boolean isPreparedStatements){
        StringBuilder tablesQueryBuilder = new StringBuilder();
        tablesQueryBuilder.append("SELECT schemaname, tablename FROM pg_tables WHERE ");
        generateSchemaFilter(schema, "schemaname", tablesQueryBuilder, isPreparedStatements);
        tablesQueryBuilder.append(" ORDER BY LOWER(tablename) ASC");

        return NativeDataLayerUtility.getStringFromBuilder(tablesQueryBuilder);
    }

    /**
     * relkind 'v' and 'm' select ordinary and materialized views from pg_class. Both come back
     * under SqlElementType.VIEW, and the aliases keep the same schema-then-name column order as
     * the tables query.
     */
    protected String buildViewsQuery(String schema, boolean isPreparedStatements){
        StringBuilder viewsQueryBuilder = new StringBuilder();
        viewsQueryBuilder.append("SELECT n.nspname AS schemaname, ");
        viewsQueryBuilder.append("c.relname AS viewname ");
        viewsQueryBuilder.append("FROM pg_class As c ");
        viewsQueryBuilder.append("JOIN pg_namespace n ON n.oid = c.relnamespace ");
        viewsQueryBuilder.append("WHERE c.relkind IN ('v', 'm') AND ");
        generateSchemaFilter(schema, "n.nspname", viewsQueryBuilder, isPreparedStatements);
        viewsQueryBuilder.append(" ORDER BY LOWER(c.relname) ASC;");

        return NativeDataLayerUtility.getStringFromBuilder(viewsQueryBuilder);
    }

    /**
     * routineType is written into the SQL as a quoted literal; the callers here pass only
     * "FUNCTION" or "PROCEDURE". The correlated subquery counts, for each candidate routine, the
     * joined parameter rows with a non-null parameter_mode, and the routine is kept only when that
     * count is above zero.
     */
    protected String buildRoutinesQuery(String schema, boolean isPreparedStatements, String routineType){
        StringBuilder routinesQueryBuilder = new StringBuilder();
        routinesQueryBuilder.append("SELECT routines.specific_schema, routines.routine_name\n");
        routinesQueryBuilder.append("FROM information_schema.routines\n");
        routinesQueryBuilder.append("WHERE ");
        generateSchemaFilter(schema, "specific_schema", routinesQueryBuilder, isPreparedStatements);
        routinesQueryBuilder.append("\nAND routine_type = '");
        routinesQueryBuilder.append(routineType);
        routinesQueryBuilder.append("' AND (\n"); // We need to filter out functions and procedures that do not have parameters at all.
        routinesQueryBuilder.append("SELECT COUNT(*) FROM information_schema.routines r\n");
        routinesQueryBuilder.append("LEFT JOIN information_schema.parameters ON routines.specific_name = parameters.specific_name\n");
        routinesQueryBuilder.append("WHERE r.specific_schema = routines.specific_schema AND r.routine_name = routines.routine_name\n");
        routinesQueryBuilder.append("AND parameters.parameter_mode IS NOT NULL) > 0\n");
        routinesQueryBuilder.append(" ORDER BY LOWER(routines.routine_name) ASC");

        return NativeDataLayerUtility.getStringFromBuilder(routinesQueryBuilder);
    }

    /**
     * Collects every element type of one database in a single pass: the queries go into a list in
     * the order tables, views, functions and then procedures (procedures only when
     * getIncludeProcedures allows it, which this class never does). The list is handed to the
     * inherited getDbElements together with an empty result list.
     */
    protected TaskHandle getTablesAndViews(final IDataLayerContext context, final IDataLayerRequestContext requestContext, BaseDataSource ds, String database, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        PostgresSqlClient client = this.createClient(database);

        final ArrayList result = new ArrayList();
        ArrayList queries = new ArrayList();
            // The client type decides how the schema value reaches the SQL, so the two branches
            // below build the same queries with different schema handling.
            boolean isSqlClientPreparedStatements = client instanceof ISqlClientPreparedStatements;
            String schema = (String) ds.getProperties().getObjectValue(EngineConstants.schemaPropertyName);
        // Non-prepared path: the schema is hex-encoded before it is placed in the SQL, matching
        // the encode() comparison that generateSchemaFilter writes in this mode.
        if (!isSqlClientPreparedStatements) {
            //  For prepared statements we don't hex_encode schema value
            if(!NativeStringUtility.isNullOrWhiteSpace(schema)) {
                schema = EngineUtility.hexEncodeString(schema, false);
            }
            String tablesQuery = buildTablesQuery(schema, isSqlClientPreparedStatements);
            String viewsQuery = buildViewsQuery(schema, isSqlClientPreparedStatements);
            String functionsQuery = buildRoutinesQuery(schema, isSqlClientPreparedStatements, "FUNCTION");

            queries.add(new QueryInfo(tablesQuery, SqlElementType.TABLE));
            queries.add(new QueryInfo(viewsQuery, SqlElementType.VIEW));
            queries.add(new QueryInfo(functionsQuery, SqlElementType.FUNCTION));

            if (this.getIncludeProcedures()) {
                String proceduresQuery = buildRoutinesQuery(schema, isSqlClientPreparedStatements, "PROCEDURE");
                queries.add(new QueryInfo(proceduresQuery, SqlElementType.PROCEDURE));
            }
        }
        else
        {
            // Prepared path: each query carries its own parameter list, because each query is
            // given its own PreparedStatementInfo.
            ISqlClientPreparedStatements postgresClient = (ISqlClientPreparedStatements) client;
            ArrayList tablesQueryParameters = new ArrayList();
            ArrayList viewsQueryParameters = new ArrayList();
            ArrayList functionsQueryParameters = new ArrayList();
            ArrayList proceduresQueryParameters = new ArrayList();

            // When a schema is set, it is added once to every list and schema is then replaced by
            // placeholder 1. This works because each built query contains exactly one schema
            // filter. With a blank schema the lists stay empty and the filter excludes the system
            // schemas instead.
            if(!NativeStringUtility.isNullOrWhiteSpace(schema))
            {
                tablesQueryParameters.add(schema);
                viewsQueryParameters.add(schema);
                functionsQueryParameters.add(schema);
                proceduresQueryParameters.add(schema);
                schema = postgresClient.generatePlatformSpecificPlaceholder(1);
            }

            String tablesQuery = buildTablesQuery(schema, isSqlClientPreparedStatements);
            String viewsQuery = buildViewsQuery(schema, isSqlClientPreparedStatements);
            String functionsQuery = buildRoutinesQuery(schema, isSqlClientPreparedStatements, "FUNCTION");

            queries.add(new PreparedStatementInfo(tablesQuery, tablesQueryParameters, SqlElementType.TABLE));
            queries.add(new PreparedStatementInfo(viewsQuery, viewsQueryParameters, SqlElementType.VIEW));
            queries.add(new PreparedStatementInfo(functionsQuery, functionsQueryParameters, SqlElementType.FUNCTION));

            if (this.getIncludeProcedures()) {
                String proceduresQuery = buildRoutinesQuery(schema, isSqlClientPreparedStatements, "PROCEDURE");
                queries.add(new PreparedStatementInfo(proceduresQuery, proceduresQueryParameters, SqlElementType.PROCEDURE));
            }
        }

        // The element list produced by getDbElements is passed to the caller's handler unchanged.
        return getDbElements(context, requestContext, ds, client, database, queries, 0, result, new DataLayerListSuccessBlock() {
            public void invoke(ArrayList dbElements) {
                handler.invoke(dbElements);
            }
        }, errorHandler);
    }

    /**
     * Unpacks the request and always leaves out output parameters; the flag can only be set
     * through the longer overload.
     */
    @Override
    public TaskHandle getParameters(final IDataLayerContext context, MetadataProviderParametersRequest request, final DataLayerPropertyDescriptorListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        return getParameters(context, request.getContext(), request.getDataSource(), request.getDataSourceItem(), false, handler, errorHandler);
    }

    /**
     * Mutable flag shared by the row-processing callback and the cancellation block of the
     * returned TaskHandle; final locals cannot be reassigned, so the flag lives in this object
     * instead.
     */
    class ParametersState {
        public boolean cancelled;
    }

    /**
     * Looks up the parameters of one stored function or procedure in declaration order
     * (ordinal_position). It returns at once with a TaskHandle whose cancellation sets the shared
     * flag; if the flag is set while rows are being processed, the handler is never called.
     */
    public TaskHandle getParameters(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final BaseDataSourceItem dsItem, final boolean includeOutputParams, final DataLayerPropertyDescriptorListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final ParametersState state = new PostgresMetadataProvider.ParametersState();

        // The database comes from the data source item's "Database" property; if that is null, the
        // client keeps its default database.
        PostgresSqlClient client = createClient((String) dsItem.getProperties().getObjectValue("Database"));

        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("SELECT parameters.parameter_name, parameters.data_type, parameters.parameter_mode \n");
        queryBuilder.append("FROM information_schema.routines \n");
        queryBuilder.append("LEFT JOIN information_schema.parameters ON routines.specific_name = parameters.specific_name \n");
        // Placeholder 1 is bound to the schema and placeholder 2 to the routine name, in the order
        // getQueryParameters adds them. The parameter_mode IS NOT NULL test drops the row that the
        // LEFT JOIN yields for a routine with no parameters.
        queryBuilder.append("WHERE routines.specific_schema = " + ((ISqlClientPreparedStatements)client).generatePlatformSpecificPlaceholder(1) + " AND routines.routine_name = " + ((ISqlClientPreparedStatements)client).generatePlatformSpecificPlaceholder(2) + " AND parameters.parameter_mode IS NOT NULL \n");
        queryBuilder.append("ORDER BY parameters.ordinal_position");
        String query = NativeDataLayerUtility.getStringFromBuilder(queryBuilder);

        ArrayList queryParameters = getQueryParameters(dataSource, dsItem);
        state.cancelled = false;
        client.runMetadataQueryUsingPreparedStatements(context, requestContext, dataSource, dsItem, query, queryParameters, false, new DataLayerListSuccessBlock() {
                    public void invoke(ArrayList dbResult) {
                        ArrayList<PropertyDescriptor> parameters = new ArrayList<PropertyDescriptor>();

                        int count = dbResult.size();
                        for (int i = 0; i < count; i++) {
                            if (state.cancelled) {
                                return;
                            }

                            ArrayList record = (ArrayList) dbResult.get(i);
                            // parameter_mode cannot be null here, because the query filters those
                            // rows out.
                            String parameterMode = (String) record.get(2);

                            // We need to check whether the argument is an OUT parameter or parameter with a cursor type.
                            // If it is, we will add it to our list only if the includeOutputParams is set to true.
                            String sqlType = (String) record.get(1);
                            // && binds tighter than ||, so this reads as OUT, or IN combined with
                            // refcursor. For example, mode "IN" with type "refcursor" counts as
                            // output, while mode "INOUT" with type "integer" does not.
                            boolean isOutput = parameterMode.equals("OUT") || parameterMode.equals("IN") && sqlType.equals("refcursor");

                            if(!isOutput || includeOutputParams) {
                                String name = (String) record.get(0);
                                // This is always false, so every descriptor built below is marked
                                // as required.
                                boolean isNullable = false;

                                PropertyDescriptor parameter = new PropertyDescriptor();
                                parameter.setName(name);
                                parameter.setIsRequired(!isNullable);
                                parameter.setMultiValued(false);
                                parameter.setType(getParameterType(sqlType));
                                parameter.setHasDynamicValidValues(false);
                                // The output flag and the raw SQL type name are stored on the
                                // descriptor, so later steps can tell output parameters apart and
                                // see the original database type.
                                parameter.getProperties().setBoolValue("IsOutputParameter", isOutput);
                                parameter.getProperties().setObjectValue(EngineConstants.dataType, sqlType);

                                parameters.add(parameter);
                            }
                        }

                        handler.invoke(parameters);
                    }
                }, errorHandler
        );

        return new TaskHandle(new DataLayerAsyncBlock() {
            public void invoke() {
                // On cancellation we should know to stop
                state.cancelled = true;
            }
        });
    }

    /**
     * Maps a PostgreSQL type name from information_schema to a descriptor type by exact names and
     * a few prefixes. Examples: "character varying" gives STRING1 through the prefix, "integer"
     * gives INT, "numeric" gives DOUBLE1, "timestamp with time zone" gives DATE_TIME through the
     * prefix, and any name not listed, such as "uuid", falls back to STRING1.
     */
    private static PropertyDescriptorType getParameterType(String sqlType) {
        PropertyDescriptorType type;
        if (sqlType == null || sqlType.startsWith("character")) {
            type = PropertyDescriptorType.STRING1;
        } else if (sqlType.equals("smallint") || sqlType.equals("bigint")
                || sqlType.equals("int") || sqlType.equals("integer")) {
            type = PropertyDescriptorType.INT;
        } else if (sqlType.equals("double") || sqlType.equals("real")
                || sqlType.equals("numeric") || sqlType.equals("double precision")) {
            type = PropertyDescriptorType.DOUBLE1;
        } else if (sqlType.equals("date")) {
            type = PropertyDescriptorType.DATE;
        } else if (sqlType.equals("datetime") || sqlType.startsWith("timestamp")) {
            type = PropertyDescriptorType.DATE_TIME;
        } else if (sqlType.equals("time")) {
            type = PropertyDescriptorType.TIME;
        } else if (sqlType.equals("boolean")) {
            type = PropertyDescriptorType.BOOL;
        } else {
            type = PropertyDescriptorType.STRING1;
        }

        return type;
    }

    /**
     * The database is set only when it is non-null. The construction goes through
     * createPostgresClient, which subclasses can override to supply another client.
     */
    protected PostgresSqlClient createClient(String database) {
        PostgresSqlClient client = createPostgresClient();
        if (database != null) {
            client.setDatabase(database);
        }
        return client;
    }

    protected PostgresSqlClient createPostgresClient() {
        return new PostgresSqlClient();
    }

    /**
     * Reads only the first column of each row, the datname selected by getDatabases, into a
     * SqlDatabaseInfo. Empty input gives an empty list.
     */
    private static ArrayList createDatabases(ArrayList dbRecords) {
        ArrayList databases = new ArrayList();
        int recordCount = dbRecords.size();
        for (int i = 0; i < recordCount; i++) {
            ArrayList record = (ArrayList) dbRecords.get(i);

            SqlDatabaseInfo dbInfo = new SqlDatabaseInfo();
            dbInfo.setName((String) record.get(0));
            databases.add(dbInfo);
        }

        return databases;
    }

    private static boolean excludeSystemObject(String database, String schema) {
        if (database.equals("master")) {
            return false;
        }

        // Exclude system objects
        return schema != null && (schema.equals("sys") || schema.equals("INFORMATION_SCHEMA"));
    }

    /**
     * Rows with fewer than two columns are skipped. Column 0 is taken as the schema and column 1
     * as the element name, which matches the SELECT order of the tables, views and routines
     * queries.
     */
    protected void addDbElements(String database, ArrayList result, ArrayList dbRecords, SqlElementType elementType) {
        int recordCount = dbRecords.size();
        for (int i = 0; i < recordCount; i++) {
            ArrayList record = (ArrayList) dbRecords.get(i);

            if (record.size() < 2) {
                continue;
            }

            SqlElementInfo info = new SqlElementInfo();
            info.setElementType(elementType);
            info.setName((String) record.get(1));
            info.setSchema((String) record.get(0));
            result.add(info);
        }
    }

    @Override
    public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
        // Starts from the base metadata and switches on server-side aggregation as an optional
        // feature, along with composites built within the same data source.
        ProviderMetadata metadata = super.getProviderMetadata(context);
        metadata.setServerSideAggregationSupported(true);
        metadata.setServerSideAggregationOptional(true);
        metadata.setSupportedPreCalculatedFunctions(supportedPreCalculatedFunctions());
        metadata.setSameDatasourceServerSideCompositeSupported(true);

        return metadata;
    }

    /**
     * Builds a new list on each call, grouped by function category; these are the calculated-field
     * function names advertised as supported in the provider metadata.
     */
    private static ArrayList<String> supportedPreCalculatedFunctions(){
        ArrayList<String> list = new ArrayList<String>();
        // Date Functions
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


        // Logical Functions
        list.add("EMPTY");
        list.add("ISEMPTY");
        list.add("FALSE");
        list.add("TRUE");
        list.add("IF");
        list.add("NOT");
        list.add("AND");
        list.add("OR");

        // Numeric functions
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

        // Text functions
        list.add("TRIM");
        list.add("UPPER");
        list.add("LOWER");
        list.add("LEN");
        list.add("FIND");
        list.add("MID");
        list.add("REPLACE");
        list.add("CONCATENATE");

        // Other
        list.add("APPLYTIMEZONE");
        list.add("CURRENTTIMEZONE");
        list.add("ENDOFMONTH");
        list.add("DATEDIFF");

        return list;
    }

    /**
     * Only tables and views, materialized views included, support server aggregation; functions
     * and procedures do not.
     */
    protected boolean elementSupportsServerAggregation(SqlElementType elementType) {
        return elementType == SqlElementType.TABLE || elementType == SqlElementType.VIEW;
    }

    /**
     * Server aggregation is on by default for exactly the same element types that support it.
     */
    protected boolean getDefaultServerAggregationMode(SqlElementType elementType){
        return elementType == SqlElementType.TABLE || elementType == SqlElementType.VIEW;
    }

    /**
     * Returns [schema, routineName], in placeholder order, for the parameters query. The procedure
     * name is preferred and the function name is the fallback. When both are blank, an empty
     * string is bound, so the lookup matches no routine name rather than binding a null.
     */
    private static ArrayList getQueryParameters(BaseDataSource ds, BaseDataSourceItem dsItem) {
        String schema  = PostgresProviderModel.getSchema(ds, dsItem);
        String routineName = SqlBasedDataSourceHelper.getProcedure(dsItem);
        if(NativeStringUtility.isNullOrWhiteSpace(routineName)) {
            routineName = SqlBasedDataSourceHelper.getFunction(dsItem);
        }

        routineName = NativeStringUtility.isNullOrWhiteSpace(routineName) ? "" : routineName;
        ArrayList parameters = new ArrayList();
        parameters.add(schema);
        parameters.add(routineName);

        return parameters;
    }
}
