/*
 * Lists the schemas, tables, views, synonyms and routine parameters of an Oracle database. It
 * builds catalog queries over ALL_TABLES, ALL_VIEWS, ALL_SYNONYMS and ALL_ARGUMENTS and runs them
 * through an OracleSqlClient obtained from OracleProvider. Results arrive through callbacks:
 * getDatabases turns rows into SqlDatabaseInfo; getTablesAndViews hands its query to the base
 * class's getDbElements, which calls back into addDbElements; getParameters maps argument rows to
 * PropertyDescriptors. Names containing quotes or dots are quoted with escapeIdentifier, so
 * decodeProcName can later split a package-qualified name at the right dot.
 */
package com.lorvotor.reportplus.datalayer.providers.oracle;

import com.lorvotor.controls.CPStringUtility;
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
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.sql.QueryInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlDatabaseInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementType;

import java.util.ArrayList;

public class OracleMetadataProvider extends SqlBaseMetadataProvider {

    public static final String ProviderId = "ORACLE";

    /**
     * Property key under which getParameters stores each parameter's raw catalog data type.
     */
    public static String PROPERTY_DB_TYPE = "dbType";

    private static ArrayList authenticationErrorCodes = null;

    /**
     * Builds the list on the first call and reuses it afterwards; it holds a single code.
     */
    private static ArrayList getAuthenticationErrorCodes() {
        if (authenticationErrorCodes == null) {
            authenticationErrorCodes = new ArrayList();
            authenticationErrorCodes.add(1017);
        }
        return authenticationErrorCodes;
    }

    public static ReportPlusErrorCode getRPErrorCodeFromProviderErrorCode(int code) {
        // The int is boxed to Integer for contains, which matches the Integer boxed when the list
        // was filled. Any code not in the list maps to OTHER.
        if (getAuthenticationErrorCodes().contains(code)) {
            return ReportPlusErrorCode.AUTHENTICATION_FAILED;
        } else {
            return ReportPlusErrorCode.OTHER;
        }
    }

    /**
     * Holds the caller's handler so the anonymous success block below can reach it.
     */
    class GetDatabasesState {
        public DataLayerListSuccessBlock handler;
    }

    protected int getDefaultPort() {
        return 1521;
    }

    protected String getMainProviderIcon() {
        return null;
    }

    protected String getProviderId() {
        return ProviderId;
    }

    protected TaskHandle getDatabases(IDataLayerContext context,
            IDataLayerRequestContext requestContext, BaseDataSource ds,
            AuthenticationInfo authenticationInfo, DataLayerListSuccessBlock handler,
            DataLayerErrorBlock errorHandler) {
        final GetDatabasesState state = new GetDatabasesState();
        state.handler = handler;
        // Owners come from both tables and views. UNION and DISTINCT give each owner once, sorted
        // by name.
        String query = "SELECT DISTINCT OWNER FROM (SELECT DISTINCT OWNER FROM ALL_TABLES UNION SELECT DISTINCT OWNER FROM ALL_VIEWS) ORDER BY OWNER";
        OracleSqlClient client = OracleProvider.oracleClient(ds, null);
        return client.runMetadataQuery(context, requestContext, ds, query, true,
                new DataLayerListSuccessBlock() {
                    public void invoke(ArrayList databases) {
                        // Rows are converted before the caller's handler sees them, so the handler
                        // receives SqlDatabaseInfo objects, not raw records.
                        state.handler.invoke(OracleMetadataProvider.createDatabases(databases));
                    }
                }, errorHandler);
    }

    protected TaskHandle getTablesAndViews(IDataLayerContext context,
            IDataLayerRequestContext requestContext, BaseDataSource ds, String database,
            DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        StringBuilder objectsQueryBuilder = new StringBuilder();

        // The owner is inserted as a literal three times with single quotes doubled, so O'NEIL
        // becomes 'O''NEIL'. Each row carries the type label in column 0 and the name in column 1,
        // which is what addDbElements reads. POS is selected, but the final ordering is by NAME
        // only.
        objectsQueryBuilder
                .append("SELECT TYPE, NAME FROM (SELECT 0 AS POS, 'TABLE' AS TYPE, TABLE_NAME AS NAME FROM ALL_TABLES WHERE OWNER='"
                        + escapeSqlLiteral(database)
                        + "' UNION SELECT 1 AS POS, 'VIEW' AS TYPE,VIEW_NAME AS NAME FROM ALL_VIEWS WHERE OWNER='"
                        + escapeSqlLiteral(database)
                        + "' UNION SELECT 2 AS POS, 'SYNONYM' AS TYPE, SYNONYM_NAME AS NAME FROM ALL_SYNONYMS WHERE OWNER='"
                        + escapeSqlLiteral(database) + "')");

        objectsQueryBuilder.append(" ORDER BY NAME");

        String objectsQuery = NativeDataLayerUtility.getStringFromBuilder(objectsQueryBuilder);

        OracleSqlClient client = OracleProvider.oracleClient(database);
        ArrayList result = new ArrayList();
        ArrayList queries = new ArrayList();
        // getDbElements starts at index 0 of this one-element query list and accumulates the rows
        // into result.
        queries.add(new QueryInfo(objectsQuery, SqlElementType.TABLE));

        return getDbElements(context, requestContext, ds, client, database, queries, 0, result,
                handler, errorHandler);
    }

    /**
     * Takes the first column of each row as the schema name; an empty result gives an empty list.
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

    protected void addDbElements(String database, ArrayList result, ArrayList dbRecords,
            SqlElementType unusedElementType) {

        // The element type passed in is ignored; each row's own type label decides the kind.
        int recordCount = dbRecords.size();
        for (int i = 0; i < recordCount; i++) {
            ArrayList record = (ArrayList) dbRecords.get(i);
            // Rows with fewer than two columns are skipped.
            if (record.size() >= 2) {
                String objectName = OracleMetadataProvider.escapeIfNeeded((String) record.get(1));
                String objectType = (String) record.get(0);
                // A PACKAGE row is read as a package member. Its name becomes PACKAGE.MEMBER from
                // columns 1 and 2. A null column 3 marks a procedure, and anything else marks a
                // function: PKG and CALC with a non-null column 3 give PKG.CALC as a FUNCTION.
                // Both kinds end up as SqlElementType.PROCEDURE below.
                if (objectType.equals("PACKAGE")) {
                    objectName = objectName + "."
                            + OracleMetadataProvider.escapeIfNeeded((String) record.get(2));
                    objectType = (record.get(3)) == null ? "PROCEDURE" : "FUNCTION";
                }

                // Every branch below reassigns this, with TABLE as the fallback for any label not
                // matched, TABLE itself included.
                SqlElementType elementType = SqlElementType.__DEFAULT;
                if (objectType.equals("VIEW")) {
                    elementType = SqlElementType.VIEW;
                } else if (objectType.equals("PROCEDURE") || objectType.equals("FUNCTION")) {
                    elementType = SqlElementType.PROCEDURE;
                } else if (objectType.equals("SYNONYM")) {
                    elementType = SqlElementType.SYNONYM;
                } else {
                    elementType = SqlElementType.TABLE;
                }

                result.add(new SqlElementInfo(objectName, null, elementType));
            }
        }
    }

    /**
     * Quotes a name only when it contains a double quote or a dot: my.tab becomes "my.tab", while
     * EMP stays EMP. This keeps the dot joining package and member the only unquoted one.
     */
    private static String escapeIfNeeded(String s) {
        return NativeStringUtility.contains(s, "\"") || NativeStringUtility.contains(s, ".") ?
                OracleMetadataProvider.escapeIdentifier(s)
                : s;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public TaskHandle getParameters(IDataLayerContext context,
            MetadataProviderParametersRequest request,
            DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // Only stored-procedure items are looked up in the argument catalog, with OUT parameters
        // left out; every other item uses the base class.
        if (SqlBaseProvider.isStoredProcedure(request.getDataSourceItem())) {
            return getParameters(context, request.getContext(), request.getDataSource(),
                    request.getDataSourceItem(), false, handler, errorHandler);
        } else {
            return super.getParameters(context, request, handler, errorHandler);
        }
    }

    /**
     * Shared between the query callback and the returned TaskHandle: cancelling through the handle
     * sets cancelled, and the callback checks it.
     */
    static class GetParametersState {
        public boolean cancelled;
        public boolean includeOutParameters;
        public DataLayerPropertyDescriptorListSuccessBlock handler;
    }

    public static TaskHandle getParameters(IDataLayerContext context,
            IDataLayerRequestContext requestContext, BaseDataSource dataSource,
            BaseDataSourceItem dataSourceItem, boolean includeOutParameters,
            DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final GetParametersState state = new GetParametersState();
        state.includeOutParameters = includeOutParameters;
        state.handler = handler;
        String functionOrProcedure = SqlBaseProvider.getProcedureOrFunctionName(dataSourceItem);
        // A one-part name is a standalone routine, matched with package_name is null; two parts
        // are package and member.
        String[] nameComps = OracleMetadataProvider.decodeProcName(functionOrProcedure);
        String packageName;
        String objectName;
        if (nameComps.length == 1) {
            packageName = null;
            objectName = nameComps[0];
        } else {
            packageName = nameComps[0];
            objectName = nameComps[1];
        }
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder
                .append("SELECT object_id, argument_name, data_type, defaulted, in_out FROM all_arguments WHERE object_name = '");
        queryBuilder.append(escapeSqlLiteral(objectName));
        queryBuilder.append("' AND package_name ");
        // Example: PKG.CALC produces object_name = 'CALC' AND package_name = 'PKG' ORDER BY
        // position, so parameters come back in argument position order.
        queryBuilder.append(packageName == null ? "is null" : "= '" + escapeSqlLiteral(packageName) + "'");
        queryBuilder.append(" ORDER BY position");
        String query = NativeDataLayerUtility.getStringFromBuilder(queryBuilder);

        OracleSqlClient client = OracleProvider.oracleClient(dataSource, dataSourceItem);
        state.cancelled = false;
        client.runMetadataQuery(context, requestContext, dataSource, query, false,
                new DataLayerListSuccessBlock() {
                    public void invoke(ArrayList dbResult) {

                        ArrayList<PropertyDescriptor> parameters = new ArrayList<PropertyDescriptor>();
                        int count = dbResult.size();
                        for (int i = 0; i < count; i++) {
                            // The flag is checked before each row. Once it is set, the loop
                            // returns and the handler is not invoked.
                            if (state.cancelled) {
                                return;
                            }

                            ArrayList record = (ArrayList) dbResult.get(i);
                            String inOut = (String) record.get(4);
                            // Only the exact value OUT counts as output, so IN/OUT arguments are
                            // treated as inputs and always kept.
                            boolean isOutParam = "OUT".equals(inOut);

                            if (!isOutParam || state.includeOutParameters) {
                                String name = (String) record.get(1);
                                String sqlType = (String) record.get(2);
                                // A parameter flagged Y as defaulted is optional; any other value
                                // makes it required.
                                boolean defaulted = "Y".equals((String) record.get(3));

                                PropertyDescriptor parameter = new PropertyDescriptor();
                                parameter.setName(name);
                                parameter.setIsRequired(!defaulted);
                                parameter.setType(getPropertyDescriptorType(sqlType));
                                parameter.getProperties()
                                        .setObjectValue(PROPERTY_DB_TYPE, sqlType);
                                parameter.getProperties().setBoolValue(
                                        EngineConstants.isOutputParameterPropertyName, isOutParam);
                                parameters.add(parameter);
                            }
                        }

                        state.handler.invoke(parameters);
                    }
                }, errorHandler);

        // Cancelling through this handle only sets the flag read by the callback above.
        return new TaskHandle(new DataLayerAsyncBlock() {
            public void invoke() {
                state.cancelled = true;
            }
        });
    }

    /**
     * Matches catalog type names exactly and case-sensitively. NUMBER and FLOAT map to double,
     * INTEGER and LONG to int, DATE and the TIMESTAMP forms to date-time, and anything else, such
     * as VARCHAR2, to string.
     */
    private static PropertyDescriptorType getPropertyDescriptorType(String sqlType) {
        if (sqlType.equals("NUMBER") || sqlType.equals("FLOAT")) {
            return PropertyDescriptorType.DOUBLE1;
        } else if (sqlType.equals("INTEGER") || sqlType.equals("LONG")) {
            return PropertyDescriptorType.INT;
        } else if (sqlType.equals("DATE") || sqlType.equals("TIMESTAMP")
                || sqlType.equals("TIMESTAMP WITH LOCAL TIME ZONE")
                || sqlType.equals("TIMESTAMP WITH TIME ZONE")) {
            return PropertyDescriptorType.DATE_TIME;
        } else {
            return PropertyDescriptorType.STRING1;
        }
    }

    public static String[] decodeProcName(String encoded) {
        // Find the first dot.
        // Skip quoted names since they may contain dots as part of their name.
        int dotIndex;
        // Inside a quoted first part, doubled quotes are replaced by two underscores, which keeps
        // every index the same, so the next quote found from index 1 is the closing one. The dot
        // is then searched for after it. Example: "A.B".C finds the closing quote at 4 and the dot
        // at 5.
        if (encoded.startsWith("\"")) {
            int nextDoubleQuoteIndex = NativeStringUtility.indexOf(NativeStringUtility
                    .replace(encoded, "\"\"", "__"), "\"", 1);
            dotIndex = nextDoubleQuoteIndex < 0 ? -1
                    : NativeStringUtility.indexOf(encoded, ".", nextDoubleQuoteIndex + 1);
        } else {
            dotIndex = NativeStringUtility.indexOf(encoded, ".");
        }

        // No dot, or a dot as the last character, leaves the whole name as one component: PKG.
        // gives a single element.
        if (dotIndex < 0 || dotIndex == encoded.length() - 1) {
            return new String[] { unescapeIdentifier(encoded) };
        }
        else {
            return new String[] {
                    unescapeIdentifier(NativeStringUtility.substring(encoded, 0, dotIndex)),
                    unescapeIdentifier(CPStringUtility.substring(encoded, dotIndex + 1)) };
        }
    }

    /**
     * Wraps the name in double quotes and doubles any inner quotes, so a"b becomes "a""b".
     */
    public static String escapeIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    public static String unescapeIdentifier(String escaped) {
        // Strings that don't start with a quote, or are shorter than two characters, are returned
        // unchanged.
        if (!NativeStringUtility.startsWith(escaped, "\"") || escaped.length() < 2) {
            return escaped;
        }
        return NativeStringUtility.replace(NativeStringUtility.substring(escaped, 1,
                escaped.length() - 2), "\"\"", "\"");
    }
}
