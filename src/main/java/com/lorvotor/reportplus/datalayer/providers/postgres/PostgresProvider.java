/*
 * Connects the report data layer to PostgreSQL. It builds clients that may carry a per-item
 * database, names tables and routines as fully quoted database.schema.name paths, and hands
 * filtering, paging and date grouping to PostgresQueryBuilder or PostgresQueryGenerator. Stored
 * procedures and functions run in two steps: the parameter list is fetched from
 * PostgresMetadataProvider first, and only in its success callback is the data query started. That
 * query goes either through the client's prepared-statement interface or as an inline SELECT over
 * the function call. A shared state object carries the request, callbacks and both task handles,
 * so the returned handle can cancel the lookup and any started query.
 */
package com.lorvotor.reportplus.datalayer.providers.postgres;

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
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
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
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClientPreparedStatements;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProviderModel;

import java.util.ArrayList;

public class PostgresProvider extends SqlBaseProvider implements IServerSideProcessingTransformer {

	public PostgresProvider() {
		// Identifiers are delimited with double quotes, the same form that quoteIdentifier and
		// PostgresQueryBuilder produce by hand.
		super(true, SqlIdentifierDelimiterType.DOUBLE_QUOTE);
	}
	
	public String getProviderKey() {
		return ProviderKeys.postgresProviderKey;
	}
	
	@Override
	public String getProviderId() {
		return this.getProviderKey();
	}
		
	@Override
	public IMetadataProvider getMetadataProvider() {
		return new PostgresMetadataProvider();
	}

	@Override
	protected ISqlClient createClient(BaseDataSource ds, BaseDataSourceItem dsItem) {
		// The item's Database property, when present, overrides the connection's database, and any
		// value is turned into text with toString. With no item or no such key, setDatabase is not
		// called and the client keeps whatever database it starts with.
		String db = (dsItem != null && dsItem.getProperties().containsKey("Database")) ? dsItem.getProperties().getObjectValue("Database").toString() : null;
		
		PostgresSqlClient client = createPostgresClient();
		if (db  != null) {
			client.setDatabase(db);
		}
		return client;
	}

	/**
	 * Kept as a separate factory so a subclass can supply its own client. The result must stay a
	 * PostgresSqlClient because createClient calls setDatabase on it and
	 * createAggregationDatasetStorage casts the client back to that type.
	 */
	protected PostgresSqlClient createPostgresClient() {
		return new PostgresSqlClient();
	}

	@Override
	protected SqlBaseQueryBuilder getQueryBuilder(String tableName, ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
		PostgresQueryBuilder builder = new PostgresQueryBuilder(tableName, filters, dataLayerContext, requestContext);
		builder.setSelectedFields(selectedFields);
		return builder;
	}
	
	@Override
	protected String getTableName(BaseDataSource dataSource, BaseDataSourceItem dsItem) {
		return getElementName(dataSource, dsItem);
	}

	/**
	 * Builds a three-part name such as "sales"."public"."orders" from the database name, the
	 * schema chosen by PostgresProviderModel.getSchema, and the element name. The Table, Procedure
	 * and Function properties are cast to String.
	 */
	private String getElementName(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem) {
		String database = SqlBaseProviderModel.getDatabaseName(dataSource, dataSourceItem);
		String table = (String) dataSourceItem.getProperties().getObjectValue("Table");
		String proc = (String) dataSourceItem.getProperties().getObjectValue("Procedure");
		String functionName = (String)dataSourceItem.getProperties().getObjectValue("Function");

		String schema = PostgresProviderModel.getSchema(dataSource, dataSourceItem);
		
		StringBuilder builder  = new StringBuilder();
		builder.append(quoteIdentifier(database));
		builder.append(".");
		builder.append(quoteIdentifier(schema));
		builder.append(".");

		// Table takes priority, then Procedure, then Function, so an item that has only Function
		// set resolves to the function that runStoredProcedure calls.
		String elementName = table == null ? (proc == null ? functionName : proc) : table;
		
		builder.append(quoteIdentifier(elementName));
			
		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any embedded quote, so my"tab becomes
		// "my""tab" and cannot end the identifier early.
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Mutable holder shared by the anonymous callbacks below. The local reference never changes,
	 * but its fields can be filled in later, such as dataTask once the parameter lookup finishes.
	 */
	class RunStoredProcedureState {
		public ISqlClient client;
		public TaskHandle dataTask;
		public TaskHandle paramsTask;
		public ISqlClientPreparedStatements iSqlClientPS;
		
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	};
	
	@Override
	protected TaskHandle runStoredProcedure(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		
		RunStoredProcedureState state = new RunStoredProcedureState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.client = createClient(state.request.getDataSource(), state.request.getDataSourceItem());
		
		PostgresMetadataProvider metadataProvider = (PostgresMetadataProvider)getMetadataProvider();
		state.dataTask = null;
		state.paramsTask = null;
		
		// The parameter lookup copies the data request's context and cache settings, so it runs
		// under the same request settings as the data query that follows.
		MetadataProviderParametersRequest paramsRequest = new MetadataProviderParametersRequest(state.request.getDataSource(), state.request.getDataSourceItem());
		paramsRequest.getContext().copyFromContext(state.request.getRequestContext());
		paramsRequest.setCacheSettings(state.request.getCacheSettings());
		
		// Clients that support prepared statements get the values bound separately; all other
		// clients get the values written into the SQL text.
		if (state.client instanceof ISqlClientPreparedStatements) {
			state.iSqlClientPS = (ISqlClientPreparedStatements)state.client;
			
			state.paramsTask = metadataProvider.getParameters(state.context, paramsRequest, new DataLayerPropertyDescriptorListSuccessBlock() {
				@Override
				public void invoke(ArrayList<PropertyDescriptor> parameters) {
					NativeTypedDictionary dsParameters  = state.request.getDataSourceItem().getParameters();
					int parameterCount = parameters.size();
					ArrayList<String> parameterNames = new ArrayList<String>();
					ArrayList parameterTypes  = new ArrayList();
		    		ArrayList parameterValues  = new ArrayList();

		    		// Builds three parallel lists with one entry per parameter, in metadata order.
		    		// Output parameters are included with a null value, and the prepared-statement
		    		// call depends on these indexes lining up.
		    		for(int i = 0; i < parameterCount; i++) {
					 PropertyDescriptor param = parameters.get(i);
					 boolean isOutput = param.getProperties().getBoolValue("IsOutputParameter");
					 boolean isRequired = param.getIsRequired();
					 
					 if (!isOutput) {
					 if (dsParameters.containsKey(param.getName())) {
						 Object paramValue = dsParameters.getObjectValue(param.getName());
						 Object paramType = param.getProperties().getObjectValue(EngineConstants.dataType);
						 
						 parameterNames.add(param.getName());
						 parameterValues.add(paramValue);
						 parameterTypes.add(paramType);
					 }
					 else {
						 // A missing required input stops the whole run: the error handler is
						 // called, no data task is created and dataTask stays null. A missing
						 // optional input is passed as null.
						 if (param.getIsRequired()) {
							 state.errorHandler.invoke(new ReportPlusError("Parameter required: " + param.getName()));
							 return;
						 }
						 parameterTypes.add(param.getProperties().getObjectValue(EngineConstants.dataType));
						 
						 parameterNames.add(param.getName());
						 parameterValues.add(null);		
					 }
					 }
					 else {
						 parameterTypes.add(param.getProperties().getObjectValue(EngineConstants.dataType));
						 parameterNames.add(param.getName());
						 parameterValues.add(null);		
					 }
					}
		    		
		    		state.dataTask = state.iSqlClientPS.runStoredProcedureUsingPreparedStatements(
		    				state.context, 
		    				state.request.getRequestContext(), 
		    				state.request.getDataSource(), 
		    				state.request.getDataSourceItem(), 
		    				getTableName(state.request.getDataSource(), state.request.getDataSourceItem()),
		    				parameterNames, 
		    				parameterValues, 
		    				parameterTypes,
		    				state.request.getSelectedFields(),
		    				state.loader,
		    				state.handler,
		    				state.errorHandler);
				}
			},  state.errorHandler);
		}
		else {
		
		state.paramsTask = metadataProvider.getParameters(state.context, paramsRequest, new DataLayerPropertyDescriptorListSuccessBlock() {
			
			@Override
			public void invoke(ArrayList<PropertyDescriptor> parameters) {
				
				// The host check runs here, after the metadata call has returned, so a missing
				// host is reported through errorHandler before any SQL is built.
				if (!ensureConnectionParameters(state.request.getDataSource(), state.errorHandler)) {
					return;
				}
								
				StringBuilder queryBuilder = new StringBuilder();
				// without prepared statements the parameter values are inlined into the query
				queryBuilder.append("SELECT * FROM ");
				queryBuilder.append(getTableName(state.request.getDataSource(), state.request.getDataSourceItem()));
				queryBuilder.append("(");
				
				NativeTypedDictionary dsParameters  = state.request.getDataSourceItem().getParameters();
				
				int parameterCount = parameters.size();
				int argumentCount = 0;
				// Only input parameters become arguments, and output parameters are left out.
				// Example: input a (set), input b (optional, unset) and output c give SELECT *
				// FROM "db"."public"."fn"(<a serialized>, NULL).
				for(int i = 0; i < parameterCount; i++) {
					PropertyDescriptor param = parameters.get(i);
					
					boolean isOutput = param.getProperties().getBoolValue("IsOutputParameter");
					if (!isOutput) {
						// argumentCount, not i, decides the separator, so a skipped output
						// parameter does not leave a stray comma.
						if (argumentCount > 0) {
							queryBuilder.append(", ");
						}
						argumentCount++;
						
						if (dsParameters.containsKey(param.getName())) {
							Object paramValue = dsParameters.getObjectValue(param.getName());
						
							String serializedValue = serializeParameterValue(param, paramValue, state.errorHandler);
							if (serializedValue == null) {
								// there was an error - handler already called
								return;
							}
							
							queryBuilder.append(serializedValue);
						}
						else {
							if (param.getIsRequired()) {
								state.errorHandler.invoke(new ReportPlusError("Parameter required: " + param.getName()));
								return;
							}
							
							queryBuilder.append("NULL");
						}
					} 
				}
				
				queryBuilder.append(")");
				
				String query = NativeDataLayerUtility.getStringFromBuilder(queryBuilder);
				
				logQuery(query);
				
				state.dataTask = state.client.runDataQuery(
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
		}
		
		// Cancelling the returned handle always cancels the parameter lookup. It also cancels the
		// data query once that has been started; before that, dataTask is still null and is
		// skipped.
		return new TaskHandle(
			new DataLayerAsyncBlock() {
				@Override
				public void invoke() {
					
					state.paramsTask.cancel();
					if (state.dataTask != null) {
						state.dataTask.cancel();
					}
				}
		});
	}
	
	@Override
	public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization) {
		// Stored procedures never aggregate on the server. Other items do so only when
		// serverAggregationMode is present and true, and an absent key means false.
		if (isStoredProcedure(dsItem)) {
			return false;
		}
		return dsItem.getProperties().containsKey(ProviderKeys.serverAggregationMode) ?
				dsItem.getProperties().getBoolValue(ProviderKeys.serverAggregationMode) : false;
	}
	
	@Override
	protected BaseSqlQueryGenerator createQueryGenerator(String tableName, DatasetMetadata metadata) {
		return new PostgresQueryGenerator(tableName, metadata);
	}

	@Override
	protected IDbDatasetStorage createAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext, String tableName, ISqlClient client, DatasetMetadata metadata, BaseDataSource ds, BaseDataSourceItem dsItem) {
		return new PostgresAggregationDatasetStorage(context, userContext, tableName, (PostgresSqlClient)client, metadata, ds, dsItem);
	}

	protected boolean ensureConnectionParameters(BaseDataSource baseDataSource, DataLayerErrorBlock errorHandler) {
		String host = (String)baseDataSource.getProperties().getObjectValue(EngineConstants.hostPropertyName);
		// Both a null and an empty host fail. The error goes to the handler, and false tells the
		// caller to stop.
		if (StringHelper.isNullOrEmpty(host)) {
			errorHandler.invoke(new ReportPlusError("Invalid 'Host'. A value is required."));
			return false;
		}
		
		return true;
	}
}
