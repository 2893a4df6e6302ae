/*
 * Base for SQL data providers that turns provider requests into SQL text and runs it through an
 * ISqlClient from createClient. loadData sends stored procedure items to runStoredProcedure. For
 * other items it checks the connection values, asks the subclass's query builder for a paged or
 * row-limited query, stops on a builder error, and runs the query with bound parameters when the
 * builder produced any. Table names, custom queries and column references use the identifier
 * delimiter given at construction. Calculated fields are compiled to SQL expressions by the
 * subclass's query generator and kept in DatasetMetadata for server side aggregation and blending.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ITableAggregationDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.ISqlFieldReferenceProducer;
import com.lorvotor.reportplus.datalayer.engine.NativeSqlBaseDateTimeFormatter;
import com.lorvotor.reportplus.datalayer.engine.blending.IProvideServerSideProcessingDelegate;
import com.lorvotor.reportplus.datalayer.engine.blending.IServerSideProcessingDelegate;
import com.lorvotor.reportplus.datalayer.engine.blending.ServerSideProcessingTransformer;
import com.lorvotor.reportplus.datalayer.engine.db.DbDataset;
import com.lorvotor.reportplus.datalayer.engine.transformations.CalculatedFieldsTransformation;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Base of the SQL providers. Subclasses give the client, the query builder and the table name;
 * this class builds the queries from the request, runs them through the client, and does the
 * server side aggregation and the server side joins of blended widgets.
 */
public abstract class SqlBaseProvider extends BaseDataProvider implements ITableAggregationDataProvider, IProvideServerSideProcessingDelegate
{
	/**
	 * Shared by every instance; logQuery writes each query at debug level.
	 */
	protected static ILogger logger = LoggerFactory.getInstance().getLogger("SqlBaseProvider");

	private boolean _supportsEmptyCredentials;
	/**
	 * Used by getSafeIdentifier, through which every database, schema, table and column name built
	 * here is delimited.
	 */
	private SqlIdentifierDelimiterType _identifierDelimiter;

	public SqlBaseProvider(SqlIdentifierDelimiterType identifierDelimiter)
	{
		// Servers set up through this constructor need a user and password.
		this(false, identifierDelimiter);
	}

	/**
	 * supportsEmptyCredentials is true for servers that can be reached without a user and password.
	 */
	public SqlBaseProvider(boolean supportsEmptyCredentials, SqlIdentifierDelimiterType identifierDelimiter)
	{
		_supportsEmptyCredentials = supportsEmptyCredentials;
		_identifierDelimiter = identifierDelimiter;
	}

	/**
	 * Called once for each data load, distinct values load and aggregation dataset;
	 * verifyConnection calls it with a null item.
	 */
	protected abstract ISqlClient createClient(BaseDataSource ds, BaseDataSourceItem dsItem);

	/**
	 * loadDistinctValues passes null selectedFields. The builder's supportsPaging, getLastError
	 * and getParameters decide how loadData runs the query.
	 */
	protected abstract SqlBaseQueryBuilder getQueryBuilder(String tableName, ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext);

	/**
	 * Providers with server side aggregation override this and createAggregationDatasetStorage.
	 */
	protected BaseSqlQueryGenerator createQueryGenerator(String tableName, DatasetMetadata metadata)
	{
		return null;
	}

	/**
	 * getAggregationDataset wraps whatever this returns in a DbDataset; in this class it is null.
	 */
	protected IDbDatasetStorage createAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext, String tableName, ISqlClient client, DatasetMetadata metadata, BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		return null;
	}

	@Override
	protected boolean supportsEmptyCredentials(IDataLayerContext context, BaseDataSource ds)
	{
		return _supportsEmptyCredentials;
	}

	/**
	 * Reports a missing connection value through errorHandler and returns false; callers stop then.
	 */
	protected boolean ensureConnectionParameters(BaseDataSource baseDataSource, DataLayerErrorBlock errorHandler)
	{
		// This class accepts every data source, so loadData, loadDistinctValues, verifyConnection
		// and getAggregationDataset go on past this check.
		return true;
	}

	/**
	 * The item's database, schema and table, each delimited, joined with dots; empty parts are left out.
	 */
	protected String getTableName(BaseDataSource dataSource, BaseDataSourceItem dsItem)
	{
		StringBuilder builder = new StringBuilder();
		// The order is database, schema, table. A database "sales", a blank schema and a table
		// "orders" give the delimited sales and orders joined by one dot.
		String[] parts = new String[] { SqlBaseProviderModel.getDatabaseName(dataSource, dsItem), SqlBasedDataSourceHelper.getSchema(dataSource, dsItem), SqlBasedDataSourceHelper.getTable(dsItem) };
		for (String part : parts)
		{
			if (NativeStringUtility.isNullOrWhiteSpace(part))
				continue;
			// A dot goes only between parts that are written, so a blank leading or middle part
			// leaves no leading or doubled dot.
			if (builder.length() > 0)
				builder.append(".");
			builder.append(getSafeIdentifier(part));
		}
		return builder.toString();
	}

	/**
	 * An item with a custom query is read as a derived table. With aliasAddedByCaller the caller
	 * writes the alias after it; otherwise it is named SUBQUERY here.
	 */
	public String getTableNameOrSubQuery(BaseDataSource dataSource, BaseDataSourceItem dsItem, boolean aliasAddedByCaller)
	{
		String customQuery = SqlBasedDataSourceHelper.getCustomQuery(dsItem);
		if (NativeStringUtility.isNullOrWhiteSpace(customQuery))
			return getTableName(dataSource, dsItem);
		// A custom query wins over the table name. "SELECT 1" gives "(SELECT 1) SUBQUERY", or just
		// "(SELECT 1)" when the caller adds the alias.
		return "(" + customQuery + ")" + (aliasAddedByCaller ? "" : " SUBQUERY");
	}

	public String getSafeIdentifier(String identifier)
	{
		return EngineUtility.delimitSqlIdentifier(identifier, _identifierDelimiter);
	}

	/**
	 * Returns null for a calculated field, which has no column to point at.
	 */
	public String qualifiedFieldReference(Field field, String tableAlias)
	{
		if (field.getIsCalculated())
			return null;
		return qualifiedFieldReference(tableAlias, field.getFieldName());
	}

	public String qualifiedFieldReference(String tableAlias, String attribute)
	{
		// Only the attribute is delimited and the alias is written as given, so alias t with
		// attribute id gives t, a dot, and the delimited id.
		return tableAlias + "." + getSafeIdentifier(attribute);
	}

	public static boolean isStoredProcedure(BaseDataSourceItem dsItem)
	{
		// Either key being present is enough; its value is not read.
		return dsItem.getProperties().containsKey(EngineConstants.procedurePropertyName) || dsItem.getProperties().containsKey(EngineConstants.functionPropertyName);
	}

	public static String getProcedureOrFunctionName(BaseDataSourceItem dsItem)
	{
		String procedure = SqlBasedDataSourceHelper.getProcedure(dsItem);
		// When both are set, the procedure name wins over the function name.
		return procedure != null ? procedure : SqlBasedDataSourceHelper.getFunction(dsItem);
	}

	protected void logQuery(String query)
	{
		logger.debug("Running query: {}", query);
	}

	protected TaskHandle runStoredProcedure(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Stored procedures are not supported by this provider"));
		// In this class every stored procedure item ends in this error, and the handle returned
		// stands for no running work.
		return new TaskHandle();
	}

	/**
	 * Writes a stored procedure argument as a SQL literal of the parameter's type. A value that does
	 * not fit the type is reported through errorHandler and gives null.
	 */
	protected String serializeParameterValue(PropertyDescriptor param, Object value, DataLayerErrorBlock errorHandler)
	{
		if (value == null)
			return "NULL";
		NativeSqlBaseDateTimeFormatter formatter = new NativeSqlBaseDateTimeFormatter();
		switch (param.getType())
		{
		case BOOL:
			if (value instanceof Boolean)
				return ((Boolean)value) ? "1" : "0";
			break;
		case INT:
		case DOUBLE1:
			// A Number keeps its own text, so 42 stays 42. Any other value is trimmed and parsed,
			// so " 3.5 " is written as the text of 3.5, and a failed parse falls through to the
			// error.
			if (value instanceof Number)
				return value.toString();
			try
			{
				return NativeStringUtility.convertNumberToString(Double.parseDouble(value.toString().trim()));
			}
			catch (NumberFormatException e)
			{
				break;
			}
		case DATE:
			// The date and time types accept only a Calendar, formatted by
			// NativeSqlBaseDateTimeFormatter and put in single quotes.
			if (value instanceof Calendar)
				return "'" + formatter.formatDate((Calendar)value) + "'";
			break;
		case DATE_TIME:
			if (value instanceof Calendar)
				return "'" + formatter.formatDateTime((Calendar)value) + "'";
			break;
		case TIME:
			if (value instanceof Calendar)
				return "'" + formatter.formatTime((Calendar)value) + "'";
			break;
		default:
			// Every other type is written as a quoted string with inner quotes doubled, so O'Brien
			// becomes 'O''Brien'.
			return "'" + value.toString().replace("'", "''") + "'";
		}
		// Reached only through a break, when the value did not fit the parameter's type.
		errorHandler.invoke(new ReportPlusError("Invalid value for parameter: " + param.getName()));
		return null;
	}

	@Override
	public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		// Stored procedure results are taken as they come: no selection, filters, sorting or distinct.
		return !isStoredProcedure(dsItem);
	}

	@Override
	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
	{
		return !isStoredProcedure(dsItem);
	}

	@Override
	public boolean isSortingSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		return !isStoredProcedure(dsItem);
	}

	@Override
	public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field)
	{
		return !isStoredProcedure(dsItem);
	}

	@Override
	public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		return !isStoredProcedure(dsItem);
	}

	@Override
	public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization)
	{
		return false;
	}

	@Override
	public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		BaseDataSource ds = request.getDataSource();
		BaseDataSourceItem dsItem = request.getDataSourceItem();
		// Stored procedures check the connection values themselves, where they need them.
		if (isStoredProcedure(dsItem))
			return runStoredProcedure(context, request, loader, handler, errorHandler);
		// Checked only for tables and custom queries, because a stored procedure item has already
		// returned above.
		if (!ensureConnectionParameters(ds, errorHandler))
			return new TaskHandle();

		// With false, getTableNameOrSubQuery gives a custom query its own SUBQUERY alias.
		SqlBaseQueryBuilder builder = getQueryBuilder(getTableNameOrSubQuery(ds, dsItem, false), request.getSelectedFields(), request.getFilters(), context, request.getRequestContext());
		String query;
		// Paging needs both a page size in the request and a builder that supports it. A missing
		// start index means offset 0, so page size 50 with no start gives getPagedQuery(50, 0).
		if (request.getPagingPageSize() != null && builder.supportsPaging())
		{
			int offset = request.getPagingStartIndex() == null ? 0 : request.getPagingStartIndex().intValue();
			query = builder.getPagedQuery(request.getPagingPageSize().intValue(), offset);
		}
		else
		{
			// A null maxRows is passed to the builder as 0.
			query = builder.getQuery(request.getMaxRows() == null ? 0 : request.getMaxRows().intValue());
		}
		// The error is checked after the query is built and before any client is created, so a
		// failed build runs nothing.
		if (builder.getLastError() != null)
		{
			errorHandler.invoke(builder.getLastError());
			return new TaskHandle();
		}
		logQuery(query);
		// A new client is made on each call from the data source and item.
		ISqlClient client = createClient(ds, dsItem);
		// Values the builder takes as parameters are bound to the statement.
		if (builder.getParameters().size() > 0)
			return ((ISqlClientPreparedStatements) client).runDataQueryUsingPreparedStatements(context, request.getRequestContext(), ds, dsItem, query, builder.getParameters(), request.getSelectedFields(), loader, handler, errorHandler);
		// Without parameters, the query text is run as it stands.
		return client.runDataQuery(context, request.getRequestContext(), ds, dsItem, query, request.getSelectedFields(), loader, handler, errorHandler);
	}

	@Override
	public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		BaseDataSource ds = request.getDataSource();
		BaseDataSourceItem dsItem = request.getDataSourceItem();
		if (!ensureConnectionParameters(ds, errorHandler))
			return new TaskHandle();

		// No selected fields are passed. The distinct query comes from the field name, type,
		// search term and additional fields, with a null maxRows taken as 0.
		SqlBaseQueryBuilder builder = getQueryBuilder(getTableNameOrSubQuery(ds, dsItem, false), null, request.getFilters(), context, request.getRequestContext());
		int maxRows = request.getMaxRows() == null ? 0 : request.getMaxRows().intValue();
		String query = builder.getDistinctValuesQuery(request.getFieldName(), request.getFieldType(), request.getSearchTerm(), request.getAdditionalSelectedFields(), maxRows, false, false);
		logQuery(query);
		ISqlClient client = createClient(ds, dsItem);
		// Values the builder takes as parameters are bound to the statement.
		if (builder.getParameters().size() > 0)
			return ((ISqlClientPreparedStatements) client).runDataQueryUsingPreparedStatements(context, request.getRequestContext(), ds, dsItem, query, builder.getParameters(), request.getSelectedFields(), loader, handler, errorHandler);
		return client.runDataQuery(context, request.getRequestContext(), ds, dsItem, query, request.getSelectedFields(), loader, handler, errorHandler);
	}

	@Override
	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		BaseDataSource ds = request.getDataSource();
		if (!ensureConnectionParameters(ds, errorHandler))
			return new TaskHandle();
		// The check here concerns the data source alone, so the client is made with a null item.
		return createClient(ds, null).verifyConnection(context, request.getContext(), ds, request.getAuthenticationInfo(), handler, errorHandler);
	}

	@Override
	public TaskHandle getAggregationDataset(IDataLayerContext context, ProviderDataRequest request, ArrayList<Field> sortedCalculatedFields, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		BaseDataSource ds = request.getDataSource();
		BaseDataSourceItem dsItem = request.getDataSourceItem();
		if (!ensureConnectionParameters(ds, errorHandler))
			return new TaskHandle();

		// A custom query becomes a derived table aliased SUBQUERY, and the same text names the
		// metadata.
		String tableName = getTableNameOrSubQuery(ds, dsItem, false);
		DatasetMetadata metadata = EngineUtility.getMetadataFromFields(tableName, request.getSelectedFields());
		// The sorted list serves as both field lists, with no field reference producer and no
		// variables. If the fields fail to compile, the method stops with an empty handle.
		if (!addCalculatedFields(context, metadata, sortedCalculatedFields, sortedCalculatedFields, null, tableName, null, errorHandler))
			return new TaskHandle();

		ISqlClient client = createClient(ds, dsItem);
		// The handler runs before this method returns, so the returned handle has no pending work.
		handler.invoke(new DbDataset(createAggregationDatasetStorage(context, request.getRequestContext().getUserContext(), tableName, client, metadata, ds, dsItem)));
		return new TaskHandle();
	}

	/**
	 * Metadata holding the calculated fields with their SQL expressions, or null after an error.
	 */
	public DatasetMetadata datasetMetadata(IDataLayerContext context, ArrayList<Field> calculatedFields, ArrayList<Field> sortedCalculatedFields, ISqlFieldReferenceProducer fieldReferenceProducer, DataLayerErrorBlock errorHandler, String tableNameOrSubQuery, HashMap variables)
	{
		// The metadata starts with no fields; only the calculated fields are added to it.
		DatasetMetadata metadata = new DatasetMetadata(tableNameOrSubQuery);
		if (!addCalculatedFields(context, metadata, calculatedFields, sortedCalculatedFields, fieldReferenceProducer, tableNameOrSubQuery, variables, errorHandler))
			return null;
		return metadata;
	}

	private boolean addCalculatedFields(IDataLayerContext context, DatasetMetadata metadata, ArrayList<Field> calculatedFields, ArrayList<Field> sortedCalculatedFields, ISqlFieldReferenceProducer fieldReferenceProducer, String tableName, HashMap variables, DataLayerErrorBlock errorHandler)
	{
		// With no calculated fields, this succeeds without asking for a query generator.
		int calcCount = sortedCalculatedFields == null ? 0 : sortedCalculatedFields.size();
		if (calcCount == 0)
			return true;

		BaseSqlQueryGenerator generator = createQueryGenerator(tableName, metadata);
		// The producer and the variables are set on the generator before the transformation uses
		// it to write each clause.
		generator.setSqlFieldReferenceProducer(fieldReferenceProducer);
		generator.setGlobalVariables(variables);
		// A null list means the transformation failed, and false tells callers to stop.
		ArrayList<String> selectClauses = new CalculatedFieldsTransformation(calculatedFields, sortedCalculatedFields).getSelectClause(context, metadata, generator, variables, errorHandler);
		if (selectClauses == null)
			return false;

		// Clauses come back in the order of the sorted fields, so a later field may use an earlier one.
		for (int i = 0; i < calcCount; i++)
		{
			Field field = sortedCalculatedFields.get(i);
			DatasetField dsField = new DatasetField(field.getFieldName(), field.getFieldType());
			// Each field's SQL expression is the clause at its own index.
			dsField.setExpression(selectClauses.get(i));
			metadata.addField(dsField);
		}
		return true;
	}

	@Override
	public IServerSideProcessingDelegate createServerSideProcessingDelegate(IDataLayerContext context)
	{
		// The delegate is built from the context and this provider.
		return new SqlBaseProviderServerSideProcessingDelegate(context, this);
	}

	/**
	 * Turns the joins of a blended widget into one query run on this server.
	 */
	public boolean transformToServerSideProcessing(IDataLayerContext context, Widget widget, WidgetContext widgetContext, DataLayerErrorBlock errorHandler)
	{
		// A new transformer, bound to this provider, is made on each call.
		return new ServerSideProcessingTransformer(this).transformToServerSideProcessing(context, widget, widgetContext, errorHandler);
	}
}
