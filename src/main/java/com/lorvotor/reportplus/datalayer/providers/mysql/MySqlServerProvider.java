/*
 * MySQL data provider built on the generic SQL provider: it supplies MySQL-specific clients,
 * metadata provider, query builder, query generator and aggregation storage, and builds
 * back-tick-quoted, database-qualified element names. Running a stored procedure is a two-step
 * asynchronous chain: the procedure's parameter descriptors are fetched first, and their callback
 * then either binds values through prepared statements or composes a "call" statement with session
 * variables. A RunStoredProcedureState instance is shared by the method, the parameter callback
 * and the returned cancel handle, which cancels the parameter task and any data task the callback
 * has already started.
 */
package com.lorvotor.reportplus.datalayer.providers.mysql;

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

/**
 * Provider class for MySQL. This provider treats the loaded tables as SQL tables in it's queries generation.
 */
public class MySqlServerProvider extends SqlBaseProvider implements IServerSideProcessingTransformer
{

	public MySqlServerProvider()
	{
		// Back-tick delimiters match the quoting that getElementName applies to database and table
		// names.
		super(true, SqlIdentifierDelimiterType.BACK_TICK);
	}

	public String getProviderKey()
	{
		return ProviderKeys.mySQLProviderKey;
	}

	public String getProviderId() {
		return "MYSQL";
	}

	public IMetadataProvider getMetadataProvider()
	{
		return new MySqlServerMetadataProvider();
	}

	protected ISqlClient createClient(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		return new MySqlClient();
	}

	@Override
	protected SqlBaseQueryBuilder getQueryBuilder(String tableName, ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
	{
		// Selected fields are set after construction, so the builder is fully configured only once
		// this call returns.
		MySqlQueryBuilder builder = new MySqlQueryBuilder(tableName, filters, dataLayerContext, requestContext);
		builder.setSelectedFields(selectedFields);
		return builder;
	}

	@Override
	protected String getTableName(BaseDataSource dataSource, BaseDataSourceItem dsItem)
	{
		// Queries always use the escaped, database-qualified form; for example, database "sales"
		// and table "orders" give `sales`.`orders`.
		return getElementName(dataSource, dsItem, true, false);
	}

	/**
	 * Builds "database.table" from the item's properties, optionally quoting each part and
	 * optionally dropping the database part. For example, database "db" and table "a`b" give
	 * `db`.`a``b` when escaping and db.a`b when not.
	 */
	public static String getElementName(BaseDataSource dataSource, BaseDataSourceItem dsItem, boolean shouldEscapeTableName, boolean shouldOmitDatabaseName)
	{
		String database = SqlBaseProviderModel.getDatabaseName(dataSource, dsItem);

		String table;
		// A "Procedure" property takes precedence over "Table", so stored procedure items resolve
		// to the procedure name.
		if (dsItem.getProperties().containsKey("Procedure"))
		{
			table = (String)dsItem.getProperties().getObjectValue("Procedure");
		}
		else
		{
			table = (String)dsItem.getProperties().getObjectValue("Table");
		}

		StringBuilder builder = new StringBuilder();
		// When the database is omitted, no dot is written and the result is only the table part.
		if (!shouldOmitDatabaseName)
		{
			if (shouldEscapeTableName)
			{
				builder.append("`");
				builder.append(escapeIdentifier(database));
				builder.append("`");
			}
			else
			{
				builder.append(database);
			}
			builder.append(".");
		}
		if (shouldEscapeTableName)
		{
			builder.append("`");
			builder.append(escapeIdentifier(table));
			builder.append("`");
		}
		else
		{
			builder.append(table);
		}
		
		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	private static String escapeIdentifier(String identifier)
	{
		// Doubling each back-tick keeps an embedded back-tick from ending the quoted identifier; a
		// null identifier stays null.
		return identifier == null ? null : identifier.replace("`", "``");
	}
	
	/**
	 * Mutable holder for values that the anonymous callbacks must read or assign after
	 * runStoredProcedure returns. In particular, dataTask is set only inside the parameter
	 * callback, and the cancel block reads it later.
	 */
	class RunStoredProcedureState
	{
	
		public ISqlClientPreparedStatements mySqlClient;
		public MySqlClient client;
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TaskHandle dataTask;
		public TaskHandle paramsTask;
	}

	@Override
	protected TaskHandle runStoredProcedure(final IDataLayerContext context, final ProviderDataRequest request, final IDataLoader loader, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final RunStoredProcedureState state = new RunStoredProcedureState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;

		state.client = new MySqlClient();

		MySqlServerMetadataProvider metadataProvider = new MySqlServerMetadataProvider();

		state.dataTask = null;
		state.paramsTask = null;

		// The parameter lookup reuses the data request's context and cache settings, so parameters
		// are resolved under the same conditions as the data.
		MetadataProviderParametersRequest paramsRequest = new MetadataProviderParametersRequest(state.request.getDataSource(), state.request.getDataSourceItem());
		paramsRequest.getContext().copyFromContext(state.request.getRequestContext());
		paramsRequest.setCacheSettings(state.request.getCacheSettings());
		// The prepared-statement path is taken when the client supports it; otherwise the
		// procedure is invoked through a text "call" statement.
		if (state.client instanceof ISqlClientPreparedStatements)
		{
			state.mySqlClient = (ISqlClientPreparedStatements)state.client;
			state.paramsTask = metadataProvider.getParameters(context, paramsRequest, new DataLayerPropertyDescriptorListSuccessBlock()
			{
				public void invoke(ArrayList<PropertyDescriptor> parameters)
				{

					// Walks the descriptors in order and keeps names and values aligned by index.
					// An input with a supplied value uses that value, and a missing optional input
					// gets null. A missing required input reports an error and returns before any
					// data query runs. Output parameters get a null placeholder.
					final NativeTypedDictionary dsParameters = state.request.getDataSourceItem().getParameters();

					int parameterCount = parameters.size();
					ArrayList<String> parameterNames = new ArrayList<String>();
					ArrayList parameterValues = new ArrayList();

					for (int i = 0; i < parameterCount; i++)
					{
						PropertyDescriptor param = parameters.get(i);
						boolean isOutput = param.getProperties().getBoolValue("IsOutputParameter");
						boolean isRequired = param.getIsRequired();
						if (!isOutput)
						{
							if (dsParameters.containsKey(param.getName()))
							{
								Object paramValue = dsParameters.getObjectValue(param.getName());
								parameterNames.add(param.getName());
								parameterValues.add(paramValue);
							}
							else
							{
								if (param.getIsRequired())
								{
									state.errorHandler.invoke(new ReportPlusError("Parameter required: " + param.getName()));
									return;
								}
								parameterNames.add(param.getName());
								parameterValues.add(null);
							}
						}
						else
						{
							parameterNames.add(param.getName());
							parameterValues.add(null);
						}

					}

					// Storing the data task lets the cancel handle stop the query once it has
					// started.
					state.dataTask = state.mySqlClient.runStoredProcedureUsingPreparedStatements(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.request.getDataSourceItem(), getTableName(state.request.getDataSource(), state.request.getDataSourceItem()), parameterNames, parameterValues, null, state.request.getSelectedFields(), state.loader, state.handler, state.errorHandler);
				}
			}, state.errorHandler);
		}
		else
		{
			state.paramsTask = metadataProvider.getParameters(context, paramsRequest, new DataLayerPropertyDescriptorListSuccessBlock()
			{
				public void invoke(ArrayList<PropertyDescriptor> parameters)
				{
					// Builds a statement such as "call `db`.`proc` (@p1:=<serialized
					// value>,@p2);", where p1 is an input and p2 is an output parameter. Each
					// parameter becomes a session variable, and inputs are assigned inline.
					StringBuilder queryBuilder = new StringBuilder();

					queryBuilder.append("call ");

					queryBuilder.append(getTableName(state.request.getDataSource(), state.request.getDataSourceItem()));
					queryBuilder.append(" (");

					final NativeTypedDictionary dsParameters = state.request.getDataSourceItem().getParameters();

					int parameterCount = parameters.size();

					for (int i = 0; i < parameterCount; i++)
					{
						PropertyDescriptor param = parameters.get(i);
						boolean isOutput = param.getProperties().getBoolValue("IsOutputParameter");
						boolean isRequired = param.getIsRequired();

						// A comma goes before every parameter except the first.
						if (i > 0)
						{
							queryBuilder.append(",");
						}

						queryBuilder.append("@");
						queryBuilder.append(param.getName());

						if (!isOutput)
						{
							queryBuilder.append(":=");

							if (dsParameters.containsKey(param.getName()))
							{
								Object paramValue = dsParameters.getObjectValue(param.getName());
								// A null serialization result ends the callback without running
								// any query.
								String serializedValue = serializeParameterValue(param, paramValue, state.errorHandler);
								if (serializedValue == null)
								{
									return;
								}
								queryBuilder.append(serializedValue);
							}
							else
							{
								// A required input with no supplied value stops here, so a partly
								// built statement is never executed.
								if (param.getIsRequired())
								{
									state.errorHandler.invoke(new ReportPlusError("Parameter required: " + param.getName()));
									return;
								}
								// An optional input with no supplied value is passed as SQL NULL.
								queryBuilder.append("NULL");
							}
						}
					}

					queryBuilder.append(");");

					String query = NativeDataLayerUtility.getStringFromBuilder(queryBuilder);

					logQuery(query);
					// As on the prepared-statement path, the data task is recorded so that
					// cancellation can reach it.
					state.dataTask = state.client.runDataQuery(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.request.getDataSourceItem(), query, state.request.getSelectedFields(), state.loader, state.handler, state.errorHandler);
				}
			}, state.errorHandler);
		}

		// The cancel handle always cancels the parameter lookup. The data task is cancelled only
		// if the callback has already created it, which is why it is checked for null.
		return new TaskHandle(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				state.paramsTask.cancel();

				if (state.dataTask != null)
				{
					state.dataTask.cancel();
				}
			}
		});
	}

	@Override
	public boolean isAggregationSupported(final BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization)
	{
		// Stored procedures are never aggregated on the server. Other items are aggregated only
		// when the serverAggregationMode property exists and is true, so an absent property means
		// false.
		if (isStoredProcedure(dsItem))
		{
			return false;
		}
		else
		{
			return dsItem.getProperties().containsKey(ProviderKeys.serverAggregationMode) ? dsItem.getProperties().getBoolValue(ProviderKeys.serverAggregationMode) : false;
		}
	}

	protected BaseSqlQueryGenerator createQueryGenerator(String tableName, DatasetMetadata metadata)
	{
		return new MySqlQueryGenerator(tableName, metadata);
	}

	protected IDbDatasetStorage createAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext, String tableName, ISqlClient client, DatasetMetadata metadata, BaseDataSource dataSource, BaseDataSourceItem dsItem)
	{
		// The cast requires the client to be a MySqlClient, which matches what createClient
		// returns.
		return new MySqlAggregationDatasetStorage(context, userContext, tableName, (MySqlClient)client, metadata, dataSource, dsItem);
	}

	@Override
	protected boolean ensureConnectionParameters(final BaseDataSource baseDataSource, final DataLayerErrorBlock errorHandler)
	{
		// make sure the added metadata has connection parameters valid, fill error otherwise and exit
		String host = (String)baseDataSource.getProperties().getObjectValue(EngineConstants.hostPropertyName);
		// Only the host is validated. A null or empty host reports an error and returns false, so
		// the caller can stop before connecting.
		if (StringHelper.isNullOrEmpty(host))
		{
			errorHandler.invoke(new ReportPlusError("Invalid 'Host'. A value is required."));
			return false;
		}

		return true;

	}
}
