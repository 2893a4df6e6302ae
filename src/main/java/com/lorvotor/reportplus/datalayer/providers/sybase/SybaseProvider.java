/*
 * Builds the names and statements sent to the database. Table and procedure items become
 * bracket-quoted three-part names, with dbo as the default schema. A procedure item is run in two
 * asynchronous steps: SybaseMetadataProvider fetches its parameter list, then an exec statement is
 * built from the item's parameter values and run by a SybaseSqlClient. Both task handles sit in
 * one shared state object, so the single returned handle can cancel whichever task has started.
 */
package com.lorvotor.reportplus.datalayer.providers.sybase;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProviderModel;

import java.util.ArrayList;

public class SybaseProvider  extends SqlBaseProvider
{
    public SybaseProvider()
    {
        super(true, SqlIdentifierDelimiterType.DOUBLE_QUOTE);
    }
	public String getProviderKey()
    {
        return ProviderKeys.sybaseProviderKey;
    }

    /**
     * Builds [database].[schema].[name] and takes Procedure over Table when the Procedure key
     * exists. A null or empty Schema becomes dbo, so database Sales, no schema and table Orders
     * give [Sales].[dbo].[Orders].
     */
    public static String getElementName(BaseDataSource dataSource, BaseDataSourceItem dsItem)
    {
        String schema = (String) dsItem.getProperties().getObjectValue("Schema");
        String database = SqlBaseProviderModel.getDatabaseName(dataSource, dsItem);

        String table;
        if(dsItem.getProperties().containsKey("Procedure"))
        {
            table = (String) dsItem.getProperties().getObjectValue("Procedure");
        }
        else
        {
            table = (String) dsItem.getProperties().getObjectValue("Table");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(quoteIdentifier(database));
        builder.append(".");

        builder.append(quoteIdentifier(schema != null && schema.length() > 0 ? schema : "dbo"));
        builder.append(".");
        builder.append(quoteIdentifier(table));

        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }

    /**
     * Wraps a name in square brackets and doubles each closing bracket inside it, so a]b becomes
     * [a]]b] and cannot end the quoted name early. A null name becomes [null], because
     * String.valueOf turns null into that text.
     */
    private static String quoteIdentifier(String name)
    {
        return "[" + String.valueOf(name).replace("]", "]]") + "]";
    }

    /**
     * Shared by runStoredProcedure, its parameter callback and its cancel block. dataTask stays
     * null until the parameter list arrives and the exec query starts, so it has to be a mutable
     * field rather than a captured local.
     */
    class RunStoredProcedureState
    {
        public TaskHandle dataTask;
        public TaskHandle paramsTask;

        public IDataLayerContext context;
        public ProviderDataRequest request;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Returns a handle at once while the work runs in callbacks. The parameter fetch finishes
     * first, and only its success block builds and starts the query, so handler and errorHandler
     * are reached through those callbacks.
     */
    protected TaskHandle runStoredProcedure(IDataLayerContext context, final ProviderDataRequest request, final IDataLoader loader, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final RunStoredProcedureState state = new RunStoredProcedureState();
        state.context = context;
        state.request = request;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.dataTask = null;

        SybaseMetadataProvider metadataProvider = new SybaseMetadataProvider();
        state.paramsTask = metadataProvider.getParameters(
                state.context, state.request.getRequestContext(),
                state.request.getDataSource(), state.request.getDataSourceItem(), true, new DataLayerPropertyDescriptorListSuccessBlock()
                {
                    // Builds exec [db].[schema].[proc] followed by name=value pairs in descriptor
                    // order, with a comma before each pair after the first. Output parameter p1
                    // and absent optional p2 give exec [Sales].[dbo].[Proc] p1=NULL, p2=NULL;
                    // names are appended unquoted, as the descriptors give them.
                    public void invoke(final ArrayList<PropertyDescriptor> parameters)
                    {
                        // As in getElementName, a null or empty schema becomes dbo, and the
                        // database is resolved from the data source and the item.
                        String schema = (String)state.request.getDataSourceItem().getProperties().getObjectValue("Schema");
                        String database = SqlBaseProviderModel.getDatabaseName(state.request.getDataSource(), state.request.getDataSourceItem());
                        // Only the Procedure property is read here, not Table as in
                        // getElementName.
                        String table = (String)state.request.getDataSourceItem().getProperties().getObjectValue("Procedure");

                        final SybaseSqlClient client = new SybaseSqlClient();

                        StringBuilder queryBuilder = new StringBuilder();
                        queryBuilder.append("exec ");
                        queryBuilder.append(quoteIdentifier(database) + "." + quoteIdentifier(schema != null && schema.length() > 0 ? schema : "dbo") + "." + quoteIdentifier(table));

                        final NativeTypedDictionary dsParameters = state.request.getDataSourceItem().getParameters();

                        int parameterCount = parameters.size();
                        for (int i = 0; i < parameterCount; i++)
                        {
                            PropertyDescriptor param = parameters.get(i);
                            // Output parameters are always sent as NULL, whatever value the item
                            // holds for them, because this check comes before the lookup in
                            // dsParameters.
                            boolean isOutput = param.getProperties().getBoolValue("IsOutputParameter");
                            param.getIsRequired();
                            if (i > 0)
                            {
                                queryBuilder.append(",");
                            }
                            queryBuilder.append(" ");
                            queryBuilder.append(param.getName());

                            queryBuilder.append("=");

                            if (isOutput) {
                                queryBuilder.append("NULL");
                            } else if (dsParameters.containsKey(param.getName())) {
                                final Object paramValue = dsParameters.getObjectValue(param.getName());
                                String serializedValue = serializeParameterValue(param, paramValue, state.errorHandler);
                                if(serializedValue == null)
                                {
                                    // the error was already reported by serializeParameterValue
                                    return;
                                }
                                queryBuilder.append(serializedValue);
                            }
                            else
                            {
                                if(param.getIsRequired())
                                {
                                    // if no parameter is present in the list but it's required then it's an error.
                                    state.errorHandler.invoke(new ReportPlusError("Parameter required: "+param.getName()));
                                    // Returning here leaves dataTask null, so no query runs and
                                    // cancelling the handle only cancels the parameter task.
                                    return;
                                }
                                // otherwise a missing param is treated as NULL
                                queryBuilder.append("NULL");
                            }
                        }

                        String query = NativeDataLayerUtility.getStringFromBuilder(queryBuilder);
                        // The full statement, serialized parameter values included, is logged
                        // before it runs.
                        logQuery(query);

                        // Storing the handle lets the cancel block below stop the running query.
                        state.dataTask = client.runDataQuery(
                                state.context,
                                state.request.getRequestContext(),
                                state.request.getDataSource(),
                                state.request.getDataSourceItem(),
                                query,
                                state.request.getSelectedFields(),
                                state.loader,
                                state.handler,
                                state.errorHandler);
                    }
                }, state.errorHandler);

        // Cancelling always cancels the parameter task, and the data task only once it exists. If
        // cancellation comes before the parameters arrive, dataTask is still null and is skipped.
        return new TaskHandle(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.paramsTask.cancel();
                if(state.dataTask != null)
                {
                    state.dataTask.cancel();
                }
            }
        });
    }

    @Override
    public String getProviderId()
    {
        return "SYBASE";
    }

    @Override
    public IMetadataProvider getMetadataProvider()
    {
        // A new metadata provider is created on each call.
        return new SybaseMetadataProvider();
    }

    /**
     * setDatabase is called only when the item carries a Database property; its value is converted
     * with toString. A null item or a missing key leaves setDatabase uncalled.
     */
    protected ISqlClient createClient(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        String db = dsItem != null && dsItem.getProperties().containsKey("Database") ?
                dsItem.getProperties().getObjectValue("Database").toString() : null;

        SybaseSqlClient client = new SybaseSqlClient();
        if (db != null)
        {
            client.setDatabase(db);
        }
        return client;
    }

    protected SqlBaseQueryBuilder getQueryBuilder(String tableName, ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        SybaseQueryBuilder builder = new SybaseQueryBuilder(tableName, filters, dataLayerContext, requestContext);
        builder.setSelectedFields(selectedFields);
        return builder;
    }

    protected int getRequiredRowsForSchema()
    {
        return 100;
    }

    /**
     * Table queries reuse getElementName, so they get the same bracket quoting and dbo default as
     * procedure names.
     */
    protected String getTableName(BaseDataSource dataSource, BaseDataSourceItem dsItem)
    {
        return getElementName(dataSource, dsItem);
    }
	
	/**
	 * Number filters with rule TOP_ITEMS or BOTTOM_ITEMS are reported unsupported. Every other
	 * filter, including other number rules, returns true.
	 */
	@Override
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
    {
		if( filter instanceof NumberFilter && (((NumberFilter)filter).getRuleType() == DashboardNumberRuleType.TOP_ITEMS
        		|| ((NumberFilter)filter).getRuleType() == DashboardNumberRuleType.BOTTOM_ITEMS) )
        {
			return false;
		}
		
		return true;
	}
}
