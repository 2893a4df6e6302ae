/*
 * Sybase metadata provider on top of SqlBaseMetadataProvider: it lists databases, tables, views
 * and stored procedures, and describes a procedure's parameters, by sending catalog queries
 * through a new SybaseSqlClient. Each async operation keeps its callbacks and cancellation data in
 * a small state object shared by the result callback and the cancel block of the TaskHandle it
 * returns. getDatabases tries sp_databases and falls back to a sysdatabases query when that
 * returns no rows. getTablesAndViews hands three catalog queries to getDbElements, and
 * addDbElements turns their rows into SqlElementInfo entries. Provider error numbers are
 * translated to ReportPlusErrorCode values.
 */
package com.lorvotor.reportplus.datalayer.providers.sybase;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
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
import com.lorvotor.reportplus.datalayer.providers.sql.QueryInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlDatabaseInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementType;

import java.util.ArrayList;

public class SybaseMetadataProvider extends SqlBaseMetadataProvider
{
    public static final String ProviderId = "SYBASE";
    
    
    /**
     * Built on first use and holds boxed Integer codes; the int passed to contains is boxed as
     * well, so matching is by value.
     */
    private static ArrayList _authenticationErrorCodes;
    private static ArrayList getAuthenticationErrorCodes() {
        if (_authenticationErrorCodes == null) {
            _authenticationErrorCodes = new ArrayList();
            _authenticationErrorCodes.add(4002);
            _authenticationErrorCodes.add(30006);
        }

        return _authenticationErrorCodes;
    }

    /**
     * Codes 4002 and 30006 map to AUTHENTICATION_FAILED and 30012 maps to UNABLE_TO_CONNECT; every
     * other code maps to OTHER.
     */
    public static ReportPlusErrorCode getRPErrorCodeFromProviderErrorCode(IDataLayerContext context, int code)
    {
        if (getAuthenticationErrorCodes().contains(code)) {
            return ReportPlusErrorCode.AUTHENTICATION_FAILED;
        } else if (code == 30012) {
            return ReportPlusErrorCode.UNABLE_TO_CONNECT;
        }

        return ReportPlusErrorCode.OTHER;
    };

    // escapes a value placed inside a single-quoted SQL literal
    private static String escapeSqlLiteral(String value)
    {
        // Doubling each single quote keeps the value inside the quoted literal, so O'Brien becomes
        // O''Brien. A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Gets a fixed list of parameters
     */
    class ParametersState
    {
        /**
         * Set only by the returned handle's cancel block and read by the result callback before
         * each row.
         */
        public boolean cancelled;
        public boolean includeOutputParams;
        public DataLayerPropertyDescriptorListSuccessBlock handler;
    };
    /**
     * Lists the columns that syscolumns records for the object named in the item's "Procedure"
     * property, runs the query in the item's "Database", and turns each row into a
     * PropertyDescriptor in colid order.
     */
    public TaskHandle getParameters (final IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, BaseDataSourceItem dsItem,

            boolean includeOutputParams, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final ParametersState state = new ParametersState();
        state.includeOutputParams = includeOutputParams;
        state.handler = handler;
        StringBuilder queryBuilder = new StringBuilder();

        //------------------
        queryBuilder.append("SELECT col.colid AS colorder, col.name AS colname, ty.name AS coltype, ty.allownulls AS allownulls, col.status2 AS isoutput  ");
        //------------------
        queryBuilder.append("FROM sysobjects t ");
        queryBuilder.append("JOIN syscolumns col ON t.id=col.id ");
        queryBuilder.append("JOIN systypes ty ON ty.usertype=col.usertype ");
        //------------------
        queryBuilder.append("WHERE ");
        // The procedure name is placed inside a quoted literal, so it passes through
        // escapeSqlLiteral first.
        queryBuilder.append("t.name='");
        queryBuilder.append(escapeSqlLiteral((String) dsItem.getProperties().getObjectValue("Procedure")));
        queryBuilder.append("' ");
        //------------------
        queryBuilder.append("ORDER BY col.colid ASC");
        
        String query = NativeDataLayerUtility.getStringFromBuilder(queryBuilder); 
        SybaseSqlClient client = new SybaseSqlClient();
        client.setDatabase((String) dsItem.getProperties().getObjectValue("Database"));
        state.cancelled = false;

        client.runMetadataQuery(context, requestContext, dataSource, query, false, new DataLayerListSuccessBlock() {
            public void invoke(ArrayList dbResult)
            {
                ArrayList<PropertyDescriptor> parameters = new ArrayList<PropertyDescriptor>();

                //build here
                int count = dbResult.size();
                for (int i = 0; i < count; i++) 
                {
                    // Once cancel has run, the callback stops at the next row and handler is never
                    // called with a partial list.
                    if (state.cancelled)
                    {
                        return;
                    }

                    // Columns follow the SELECT order: 0 colorder, 1 colname, 2 coltype, 3
                    // allownulls, 4 isoutput. status2 must arrive as an Integer, and only the
                    // value 2 counts as an output parameter.
                    ArrayList record = (ArrayList) dbResult.get(i);
                    boolean isOutput = ((Integer) record.get(4)).intValue() == 2;
                    // Output parameters are kept only when includeOutputParams is true; the public
                    // override always passes false.
                    if (!isOutput || state.includeOutputParams)
                    {
                        //parameter name
                        String name = (String) record.get(1);
                        String sqlType = (String) record.get(2);
                        
                        boolean isNullable = NativeDataLayerUtility.toBoolean(record.get(3));

                        PropertyDescriptor parameter = new PropertyDescriptor();
                        parameter.setName(name);
                        // A column whose type does not allow nulls is marked required.
                        parameter.setIsRequired(!isNullable);
                        parameter.setMultiValued(false);
                        // The type name is upper-cased because getParameterType matches upper-case
                        // names only, so "varchar" becomes "VARCHAR" and maps to STRING1.
                        parameter.setType(getParameterType(StringHelper.toUpperCaseInvariant(sqlType)));
                        parameter.setHasDynamicValidValues(false);

                        parameter.getProperties().setBoolValue("IsOutputParameter", isOutput);

                        //add to out dynamic collection
                        parameters.add(parameter);
                    }
                }

                state.handler.invoke(parameters);
            }
        }, errorHandler);

        // The returned handle does not wrap the query's own task; cancelling it only sets
        // state.cancelled.
        TaskHandle th = new TaskHandle(new DataLayerAsyncBlock() {
            public void invoke()
            {
                state.cancelled = true;
            }
        });

        return th;
    };

    /**
     * Returns true when an element should be hidden. The schemas sys and INFORMATION_SCHEMA are
     * hidden in every database except master, where nothing is hidden. database must not be null.
     */
    private static boolean excludeSystemObject(String database, String schema)
    {
        if (database.equals("master"))
        {
            return false;
        }

        return (schema != null && (schema.equals("sys") || schema.equals("INFORMATION_SCHEMA")));
    };

    private static PropertyDescriptorType getParameterType(String sqlType)
    {
        // maps a Sybase type name to a parameter type; unknown types are strings
        switch(sqlType == null ? "": sqlType)
        {
            case "VARCHAR":
            case "CHAR":
            case "NCHAR":
            case "NVARCHAR":
                return PropertyDescriptorType.STRING1;          
            case "INT":
            case "INTEGER":
                return PropertyDescriptorType.INT;              
            case "FLOAT":
            case "DOUBLE":
            case "REAL":
            case "NUMERIC":
                return PropertyDescriptorType.DOUBLE1;
            case "DATE":
                return PropertyDescriptorType.DATE;
            case "DATETIME":
            case "DATETIME2":
                return PropertyDescriptorType.DATE_TIME; 
            case "TIME":
                return PropertyDescriptorType.TIME; 
            default:
                return PropertyDescriptorType.STRING1;
        }            
    };

    /**
     * Gets the databases for a server
     */
    class DatabasesState
    {
        /**
         * internalTask is set only when the first query returns no rows and a fallback starts; the
         * cancel block cancels it along with mainTask.
         */
        public TaskHandle internalTask;
        public TaskHandle mainTask;
        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public BaseDataSource ds;
        public SybaseSqlClient client;
        public String alternateQuery;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    };
    /**
     * Runs query; if it returns no rows and alternateQuery is set, it calls itself with
     * alternateQuery and null as the next alternate, so at most one fallback runs. Rows reach
     * handler after createDatabases converts them.
     */
    private TaskHandle getDatabases (final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource ds, final SybaseSqlClient client, String query, 
            final String alternateQuery, final DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final DatabasesState state = new DatabasesState();
        state.context = context;
        state.requestContext = requestContext;
        state.ds = ds;
        state.client = client;
        state.alternateQuery = alternateQuery;
        state.handler = handler;
        state.errorHandler = errorHandler;

        state.internalTask = null;
        state.mainTask = state.client.runMetadataQuery(state.context, state.requestContext, state.ds, query, true, new DataLayerListSuccessBlock() {
            public void invoke(ArrayList databases)
            {
                // An empty result with no alternate left is passed on as an empty database list.
                if (databases.size() == 0 && state.alternateQuery != null)
                {
                    //alternative call
                    state.internalTask = getDatabases(state.context, state.requestContext, state.ds, state.client, state.alternateQuery, null, //alternateQuery
                            state.handler, state.errorHandler);
                }
                else
                {
                    //return found databases
                    state.handler.invoke(SybaseMetadataProvider.createDatabases(databases));
                }
            }
        }, state.errorHandler);

        TaskHandle th = new TaskHandle(new DataLayerAsyncBlock() {
            public void invoke()
            {
                // Both tasks are cancelled so that a fallback query already started is stopped
                // too.
                state.mainTask.cancel();
                if (state.internalTask != null)
                {
                    state.internalTask.cancel();
                }
            }
        });

        return th;
    };

    protected TaskHandle getDatabases (IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, AuthenticationInfo authenticationInfo, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Both queries return the database name in column 0, which createDatabases reads; the
        // fallback's alias names that column DATABASE_NAME.
        String query = "exec sp_databases";
        String alternateQuery = "select name as DATABASE_NAME from sysdatabases";

        SybaseSqlClient client = new SybaseSqlClient();

        return getDatabases(context, requestContext, ds, client, query, alternateQuery, handler, errorHandler);
    };

    protected int getDefaultPort()
    {
        // Port the base class gets for this provider.
        return 5000;
    };
    protected String getMainProviderIcon()
    {
        return null;
    };

    protected String getProviderId()
    {
        return ProviderId;
    };
    
    protected TaskHandle getTablesAndViews (IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, String database, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        StringBuilder tablesQueryBuilder = new StringBuilder();
        // The sp_tables arguments are any table name ('%'), any owner ('%'), the escaped database,
        // and the type list 'TABLE' in double quotes so its single quotes stay intact. For
        // database sales this gives: exec sp_tables '%','%','sales',"'TABLE'".
        tablesQueryBuilder.append("exec sp_tables '%','%','");
        tablesQueryBuilder.append(escapeSqlLiteral(database));
        tablesQueryBuilder.append("',\"'TABLE'\"");
        
        String tablesQuery = NativeDataLayerUtility.getStringFromBuilder(tablesQueryBuilder); 
        
        StringBuilder viewsQueryBuilder = new StringBuilder();
        viewsQueryBuilder.append("exec sp_tables '%','%','");
        viewsQueryBuilder.append(escapeSqlLiteral(database));
        viewsQueryBuilder.append("',\"'VIEW'\"");
        
        String viewsQuery = NativeDataLayerUtility.getStringFromBuilder(viewsQueryBuilder);
        
        StringBuilder procQueryBuilder = new StringBuilder();
        // Same pattern for stored procedures, with the escaped database as the third argument.
        procQueryBuilder.append("exec sp_stored_procedures '%', '%', '");
        procQueryBuilder.append(escapeSqlLiteral(database));
        procQueryBuilder.append("'");
        
        String procQuery = NativeDataLayerUtility.getStringFromBuilder(procQueryBuilder);
        
        SybaseSqlClient client = new SybaseSqlClient();
        // The client is pointed at the database so the catalog procedures run inside it.
        client.setDatabase(database);

        ArrayList result = new ArrayList();

        // Each query is paired with the element type its rows become, in TABLE, VIEW, PROCEDURE
        // order. getDbElements receives them with start index 0 and the empty result list.
        ArrayList queries = new ArrayList();
        queries.add(new QueryInfo(tablesQuery, SqlElementType.TABLE));
        queries.add(new QueryInfo(viewsQuery, SqlElementType.VIEW));
        queries.add(new QueryInfo(procQuery, SqlElementType.PROCEDURE));

        return getDbElements(context, requestContext, ds, client, database, queries, 0, result, handler, errorHandler);
    };

    /**
     * Overrides method of SqlBaseMetadataProvider. Invokes internal method.
     */
    @Override
    public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Delegates with includeOutputParams false, so output parameters are left out of the list.
        return getParameters(context, request.getContext(), request.getDataSource(), request.getDataSourceItem(), false, handler, errorHandler);
    };

    /**
     * Builds a client whose database is set only when one is given; otherwise the client keeps its
     * own default.
     */
    private static SybaseSqlClient createClient(String database)
    {
        SybaseSqlClient client = new SybaseSqlClient();
        if (database != null)
        {
            client.setDatabase(database);
        }

        return client;
    }

    /**
     * Column 0 of each row becomes a SqlDatabaseInfo name; other columns are ignored.
     */
    private static ArrayList createDatabases(ArrayList dbRecords)
    {
        ArrayList databases = new ArrayList();

        //found Databases
        int recordCount = dbRecords.size();
        for (int i = 0; i < recordCount; i++) 
        {
            ArrayList record = (ArrayList)dbRecords.get(i);
            SqlDatabaseInfo dbInfo = new SqlDatabaseInfo();
            dbInfo.setName((String) record.get(0));

            //add found database
            databases.add(dbInfo);
        }

        return databases;
    }

    protected void addDbElements(String database, ArrayList result, ArrayList dbRecords, SqlElementType elementType)
    {
        //found elements
        int recordCount = dbRecords.size();
        for (int i = 0; i < recordCount; i++) 
        {
            ArrayList record = (ArrayList) dbRecords.get(i);
            // Rows with fewer than four columns are skipped; the name comes from column 2 and the
            // schema from column 1.
            if (record.size() >= 4)
            {
                SqlElementInfo info = new SqlElementInfo();
                // Only TABLE, VIEW, PROCEDURE and FUNCTION rows are added; any other element type
                // adds nothing.
                switch (elementType)
                {
                    case TABLE:
                    case VIEW:
                    case PROCEDURE:
                    case FUNCTION:
                    {
                        info.setElementType(elementType);
                        // ";1" is removed from the name, so "GetOrders;1" becomes "GetOrders".
                        info.setName(NativeStringUtility.replace((String) record.get(2), ";1", ""));
                        info.setSchema((String) record.get(1));

                        // In master, rows from sys and INFORMATION_SCHEMA are kept; in other
                        // databases they are dropped.
                        if (!excludeSystemObject(database, info.getSchema()))
                        {
                            //add to our collection
                            result.add(info);
                        }

                        break;
                    }
                }
                
            }
        }
    };

}
