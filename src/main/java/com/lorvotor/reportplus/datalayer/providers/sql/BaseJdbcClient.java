/*
 * Runs SQL against a JDBC data source on the context's task executor and reports results through
 * callbacks. Metadata queries return lists of rows, data queries and stored procedures stream rows
 * into an IDataLoader, and column queries build one value list per field. Each public entry point
 * resolves a database name and gets authentication, either from the caller or from the security
 * layer. It then opens a connection through the subclass's createConnection and passes it to an
 * internal runner, which releases the connection, statement and result set in a finally block.
 * Statements are built lazily by StatementGenerator objects that get the connection only once it
 * exists, and cancellation is a one-element boolean array that the returned TaskHandle sets and
 * the runners poll between rows.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticationInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.RawDataAnalyzer;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.QueryResult;
import com.lorvotor.reportplus.datalayer.engine.RPDataRow;
import com.lorvotor.reportplus.datalayer.engine.RawData;
import com.lorvotor.reportplus.datalayer.engine.db.JdbcUtils;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public abstract class BaseJdbcClient implements ISqlClient, ISqlClientPreparedStatements
{
	/**
	 * Zero-offset zone shared by every calendar and date formatter built here, so date values are
	 * held as UTC fields unless a local-timezone hook says otherwise.
	 */
	private static final TimeZone utcTimeZone = NativeDateUtility.getZeroOffsetTimeZone();
	/**
	 * Fallback database name set through setDatabase. The metadata, verification and
	 * runWithConnection paths use it only when the data source yields no name, and
	 * runDataQueryInternal passes it to getResultSet for plain statements.
	 */
	private String database;
	
	/**
	 * Subclass hook that opens the JDBC connection on the credentials path;
	 * createDataSourceConnectionInternal routes whatever it throws to HandleException and then
	 * returns null.
	 */
	protected abstract Connection createConnection(BaseDataSource ds, String host, int port, String database, boolean isDatabaseQuery, HashMap<String, String> properties, AuthenticationCredentials authenticationInfo) throws SQLException;
	/**
	 * Subclass hook that turns an exception into an error callback; the metadata and data runners
	 * and connection creation report failures through it.
	 */
	protected abstract void HandleException(IDataLayerContext context, Exception exc, String dataSourceId, DataLayerErrorBlock errorHandler);
	
	public void setDatabase(String db)
	{
		this.database = db;
	}
	
	public TaskHandle runMetadataQuery(final IDataLayerContext context, final IDataLayerRequestContext requestContext, 
			final BaseDataSource ds,  final String query,  final boolean isDatabasesQuery, 
			final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		// Passing null authentication makes createDataSourceConnection ask the security layer for
		// it.
		return runMetadataQuery(context, requestContext, ds, null, query, isDatabasesQuery, handler, errorHandler);
	}
	
	public TaskHandle runMetadataQuery(final IDataLayerContext context, final IDataLayerRequestContext requestContext, 
			final BaseDataSource ds, final AuthenticationInfo authenticationInfo, final String query,  final boolean isDatabasesQuery, 
			final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		// The name comes from the data source alone, with no item; a null result falls back to the
		// name set through setDatabase.
		final String db = SqlBaseProviderModel.getDatabaseName(ds, null);
		final String dbName = db != null ? db : this.database;
		// A one-element array lets the anonymous blocks and the returned TaskHandle share one
		// mutable flag; the runner checks it on each row and skips the success callback once it is
		// set.
		final boolean[] cancelled = new boolean[1];
		
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {

			@Override
			public void invoke()
			{
				
				createDataSourceConnection(context, requestContext, ds, null, dbName, isDatabasesQuery, authenticationInfo, new DataLayerObjectSuccessBlock() {					
					@Override
					public void invoke(Object conn)
					{					
						// A new plain-statement generator is made for each call, and
						// runMetadataQueryInternal takes ownership of the connection and releases
						// it.
						runMetadataQueryInternal(context, (Connection)conn, dbName, query, generateStatement(), cancelled, ds.getId(), handler, errorHandler);
					}} , errorHandler);
				
				
			}
		}, errorHandler);
		
		// Cancelling only sets the flag. A query already running in the driver is not interrupted;
		// reading stops at the next row.
		return new TaskHandle(new DataLayerAsyncBlock() {

			@Override
			public void invoke() {
				cancelled[0] = true;
			}
		});
	}

	
	/**
	 * Defers statement creation until a connection exists. Callers must call setConnection before
	 * generateStatement, since until then the connection field is null and the generated code
	 * would throw NullPointerException.
	 */
	private abstract class StatementGenerator {
		public abstract Statement generateStatement() throws SQLException;
		protected Connection connection;
		
		public void setConnection(Connection connection)
		{
			this.connection = connection;
		}
	}
		
	/**
	 * Overridable method which allows subclasses to perform operations on parameter values,
	 * ie convert String values to Date, etc.
	 */
	protected Object transformParameter(Object parameter, String type)
	{
		// Called for each bound value before it is set on the statement; the base returns the
		// value unchanged, so any conversion is up to subclasses.
		return parameter;
	}
	
	/**
	 * Generates the placeholder for a parameter in the query string.
	 */
	@Override
	public String generatePlatformSpecificPlaceholder(int index) {
		// The index is ignored, so every placeholder is the JDBC positional "?", and the binders
		// below set values strictly by 1-based position.
		return "?";
	}
	
	private StatementGenerator generateCallableStatement(String procedureName, final ArrayList<String> parameterNames, final ArrayList parameterValues, final ArrayList parameterTypes)
	{
		// Builds the JDBC call escape with one "?" per parameter. For three parameters the loop
		// yields "{ call name(?,?,?,", the trailing comma is deleted and ")}" closes it, giving "{
		// call name(?,?,?)}"; zero parameters give "{ call name()}".
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append ("{ call ");
		queryBuilder.append (procedureName);
		queryBuilder.append ("(");

		for (int i = 0; i < parameterNames.size(); i++) {
			queryBuilder.append ("?,");
		}

		// This guard keeps the "(" from being deleted when there are no parameters.
		if (parameterNames.size() > 0) {
			queryBuilder.deleteCharAt (queryBuilder.length() - 1);
		}

		queryBuilder.append (")}");		
		final String query = queryBuilder.toString();
		
		return new BaseJdbcClient.StatementGenerator() {
			public Statement generateStatement() throws SQLException
			{
				CallableStatement stmt = connection.prepareCall (query);
				// One UTC calendar is passed to setDate and setTimestamp so the driver converts
				// date values at zero offset rather than in the JVM default zone.
				Calendar calendar = prepareCalendar();

				// The names list only supplies the count. Values and types are read at the same
				// index, so both lists must be at least as long as parameterNames, and a null
				// types list binds every value with setObject.
				for (int i=0; i<parameterNames.size(); i++)
				{
					Object parameterValue = parameterValues.get (i);
					String parameterType = parameterTypes != null ? parameterTypes.get (i).toString() : "";
					
					Object transformedParameter = transformParameter(parameterValue, parameterType);
					
					// Only the exact type "date" is bound as a Date, and any type containing
					// "timestamp" as a Timestamp. In these branches the transformed value must
					// already be a java.sql.Date or Timestamp, or the cast throws
					// ClassCastException.
					if (parameterType.equals ("date"))
					{
						stmt.setDate (i + 1, (Date) transformedParameter, calendar);
					}
					else if (parameterType.contains ("timestamp"))
					{
						stmt.setTimestamp (i + 1, (Timestamp)transformedParameter, calendar);
					}
					else
					{
						stmt.setObject (i + 1, transformParameter(parameterValue, parameterType));
					}
				}
				return stmt;
			}
		};
	}

	/**
	 * Binds parameters in list order to positions 1..n through setObject, after transformParameter
	 * with an empty type. The list size has to match the number of "?" placeholders in the query.
	 */
	protected StatementGenerator generatePreparedStatement(final String query, final ArrayList parameters)
	{
		return new StatementGenerator () {
			
			@Override
			public Statement generateStatement() throws SQLException {
				PreparedStatement stmt = connection.prepareStatement(query);
				
				for (int i = 0; i < parameters.size(); i++)
				{
					stmt.setObject(i + 1, transformParameter(parameters.get(i), ""));
				}
				return stmt;
			}
		};
	}
	
	/**
	 * Plain Statement generator: the runners see that it is not a PreparedStatement and run the
	 * query text through getResultSet.
	 */
	private StatementGenerator generateStatement()
	{
		return new StatementGenerator () {
			
			@Override
			public Statement generateStatement() throws SQLException {
				return connection.createStatement();
			}
		};
	}
	
	@Override
	public TaskHandle runStoredProcedureUsingPreparedStatements(final IDataLayerContext context, final IDataLayerRequestContext requestContext,
			final BaseDataSource ds, final BaseDataSourceItem dsItem, final String procedureName, final ArrayList<String> parameterNames, 
			final ArrayList parameterValues, final ArrayList parameterTypes, final ArrayList<Field> fieldList, 
			final IDataLoader loader, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		// The database name comes from the data source and item together and is passed on as
		// returned.
		final String database = SqlBaseProviderModel.getDatabaseName(ds, dsItem);
		final boolean[] cancelled = new boolean[1];
		
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke()
			{
				createDataSourceConnection(context, requestContext, ds, dsItem, database, false, null, new DataLayerObjectSuccessBlock() {

					@Override
					public void invoke(Object conn)
					{
						// The query text is empty because the callable statement already holds the
						// call string and is executed as a PreparedStatement.
						runDataQueryInternal(context, (Connection)conn, "", generateCallableStatement(procedureName, parameterNames, parameterValues, parameterTypes), 
								loader, cancelled, ds.getId(), handler, errorHandler);
					}
						
				}, errorHandler);
			}
		}, errorHandler);
		return new TaskHandle(new DataLayerAsyncBlock() {

			@Override
			public void invoke() {
				cancelled[0] = true;
			}
		});
	}
	
	@Override
	public TaskHandle runMetadataQueryUsingPreparedStatements(final IDataLayerContext context, final IDataLayerRequestContext requestContext, 
			final BaseDataSource ds, final BaseDataSourceItem dsItem, final String query, final ArrayList parameters,
			final boolean isDatabasesQuery, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		// The item takes part in resolving the name, and a null result falls back to the
		// setDatabase value.
		final String db = SqlBaseProviderModel.getDatabaseName(ds, dsItem);
		final String dbName = db != null ? db : this.database;
		final boolean[] cancelled = new boolean[1];
		
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {

			@Override
			public void invoke()
			{
				
				createDataSourceConnection(context, requestContext, ds, dsItem, dbName, isDatabasesQuery, null, new DataLayerObjectSuccessBlock() {					
					@Override
					public void invoke(Object conn)
					{			
						runMetadataQueryInternal(context, (Connection)conn, dbName, "", generatePreparedStatement(query, parameters), 
								cancelled, ds.getId(), handler, errorHandler);
					}} , errorHandler);	
			}
		}, errorHandler);
		
		return new TaskHandle(new DataLayerAsyncBlock() {

			@Override
			public void invoke() {
				cancelled[0] = true;
			}
		});
	}
	
	/**
	 * Shared reader for metadata queries. Each row becomes a list of column values, with SQL NULL
	 * replaced by an empty string, and the whole list goes to the handler only after the last row.
	 * A cancelled read fires neither callback.
	 */
	private void runMetadataQueryInternal(IDataLayerContext context, Connection connection, String dbName, 
			String query, StatementGenerator instanceStatement, boolean[] cancelled, String dsId, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			instanceStatement.setConnection(connection);
			stmt = instanceStatement.generateStatement();		
			
			// PreparedStatement and CallableStatement already hold their SQL, so only plain
			// statements go through the overridable getResultSet with the query text.
			if (stmt instanceof PreparedStatement)
			{
				rs = ((PreparedStatement)stmt).executeQuery();
			}
			else
			{
				rs = getResultSet(dbName, query, stmt);
			}
			
			ResultSetMetaData dbMetadata = rs.getMetaData();
			int columnCount = dbMetadata.getColumnCount();
			
			ArrayList<List<Object>> result = new ArrayList<List<Object>>();
			
			// The flag is checked after each advance; once it is set the loop ends, the success
			// handler is skipped and the rows gathered so far are dropped.
			while (rs.next() && !cancelled[0])
			{
				ArrayList<Object> record = new ArrayList<Object>();
				
				for (int c = 0; c < columnCount; c++) {
					
					Object value = rs.getObject(c+1);
					record.add(value != null ? value : "");
				}
				
				result.add(record);
			}
			
			if (!cancelled[0])
			{
				handler.invoke(result);
			}
		}
		catch (Exception exc)
		{
			HandleException(context, exc, dsId, errorHandler);
		}
		finally
		{
			// Runs on success, failure and cancellation, so this runner passes the connection to
			// releaseResources on every exit.
			JdbcUtils.releaseResources(connection, stmt, rs);
		}
	}
	
	public TaskHandle verifyConnection(final IDataLayerContext context, final IDataLayerRequestContext requestContext, 
			final BaseDataSource ds, final AuthenticationInfo authenticationInfo, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final String db = SqlBaseProviderModel.getDatabaseName(ds, null);
		final String dbName = db != null ? db : this.database;		
		// A plain TaskHandle whose cancelled state is read directly, instead of the shared-array
		// flag used by the other entry points.
		final TaskHandle taskHandle = new TaskHandle();
		
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {

			@Override
			public void invoke()
			{
				
				createDataSourceConnection(context, requestContext, ds, null, dbName, false, authenticationInfo, new DataLayerObjectSuccessBlock() {					
					@Override
					public void invoke(Object result)
					{			
						// The connection is opened only to prove that the settings and credentials
						// work, so it is released before the success callback.
						JdbcUtils.releaseResources((Connection)result, (Statement)null, (ResultSet)null);
						if (!taskHandle.getIsCancelled())
						{
							handler.invoke();
						}
					}} , errorHandler);	
			}
		}, errorHandler);
		
		return taskHandle;
	}
		
	/**
	 * Override this to return true if inference of column types is required.
	 */
	protected boolean isTypeInferenceNeeded()
	{
		return false;
	}
	
	/**
	 * Override this to determine if the inferred type is used for the column
	 * instead of the type reported by the driver.
	 */
	protected boolean isTypeInferenceNeededForColumn(TableSchemaColumn column)
	{
		return false;
	}
	
	public TaskHandle runWithConnection(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource ds, 
			final BaseDataSourceItem dsItem, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final String db = SqlBaseProviderModel.getDatabaseName(ds, dsItem);
		final String database = db != null ? db : this.database;
		final boolean[] cancelled = new boolean[1];

		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{

			public void invoke()
			{
				// Checked before connecting, so a request cancelled while queued never opens a
				// connection.
				if (cancelled[0])
				{
					return;
				}
				createDataSourceConnection(context, requestContext, ds, dsItem, database, false, null, new DataLayerObjectSuccessBlock()
				{

					@Override
					public void invoke(Object conn)
					{
						// Checked again after connecting; a cancelled request's connection is
						// released here because no handler will take ownership of it.
						if (cancelled[0])
						{
							JdbcUtils.releaseResources((Connection)conn, (Statement)null, (ResultSet)null);
							return;
						}
						// From here the handler owns the connection and must release it, as
						// runColumnsQueryInternal and runLoaderQueryInternal do in their finally
						// blocks and early returns.
						handler.invoke(conn);
					}
				}, errorHandler);
			}

		}, errorHandler);
		
		return new TaskHandle(new DataLayerAsyncBlock() {

			@Override
			public void invoke() {
				cancelled[0] = true;
			}
		});
	}
	
	/**
	 * Runs a data query with the specified sql and assigns the newly created data to the provided data loader instance.
	 */
	@Override
	public TaskHandle runDataQuery(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource ds, 
			final BaseDataSourceItem dsItem, final String query, final ArrayList<Field> fieldList, final IDataLoader loader,  
			final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final String database = SqlBaseProviderModel.getDatabaseName(ds, dsItem);
		final boolean[] cancelled = new boolean[1];
		
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {

			@Override
			public void invoke()
			{
				
				createDataSourceConnection(context, requestContext, ds, dsItem, database, false, null, new DataLayerObjectSuccessBlock() {

					@Override
					public void invoke(Object conn)
					{		
						runDataQueryInternal(context, (Connection)conn, query, generateStatement(), loader, cancelled, ds.getId(), handler, errorHandler);
					}
						
				}, errorHandler);
			}
		}, errorHandler);
		
		return new TaskHandle(new DataLayerAsyncBlock() {

			@Override
			public void invoke() {
				cancelled[0] = true;
			}
		});
	}	
	
	/**
	 * Override this to determine if local or utc timezone are used for the data values
	 */
	protected boolean isLocalTimezoneUsedForColumn(DashboardDataType type, String nativeType)
	{
		// The base defers to the provider-wide hook, so a subclass can override this one to decide
		// per dashboard type or per native type name.
		return isLocalTimezoneUsedForDates();
	}
	
	/**
	 * Used by the columns and loader runners. The data and metadata runners create their plain
	 * statements through StatementGenerator instead, so overriding this does not affect them.
	 */
	protected Statement createStatement(Connection connection) throws SQLException
	{
		return connection.createStatement();
	}
		
	/**
	 * Streams a query into the loader. Without type inference, the loader is prepared from the
	 * driver schema and each row is appended as it is read. With inference, the first
	 * inferRowCount rows are buffered from an RPDataRow and types are inferred from them and
	 * merged into the schema. The loader is then prepared from the merged schema, the buffer is
	 * replayed, and later rows stream in directly with the merged types.
	 */
	protected void runDataQueryInternal(IDataLayerContext context, Connection connection, String query, StatementGenerator instanceStatement,
			IDataLoader loader, boolean[] cancelled, String dsId, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		Statement stmt = null;
		ResultSet rs = null;
		boolean inferMode = isTypeInferenceNeeded();
		int loadedRows = 0;
		// Size of the inference sample. With 250 rows, rows 1 to 100 are buffered and replayed
		// when row 100 is read, and rows 101 to 250 stream in directly. With 40 rows the loop ends
		// still in infer mode, and inference runs after it on all 40.
		int inferRowCount = 100;
		ArrayList<List> inferData = new ArrayList<List>();
		// Stays null until inference runs, so on the non-inferring path every date column is read
		// through getCalendar rather than parsed from text.
		SimpleDateFormat dateFormatters[] = null;
		
		try {			
			instanceStatement.setConnection(connection);
			stmt = instanceStatement.generateStatement();
			
			if (stmt instanceof PreparedStatement)
			{
				rs = ((PreparedStatement)stmt).executeQuery();
			}
			else
			{
				rs = getResultSet(this.database, query, stmt);
			}
			
			ResultSetMetaData dbMetadata = rs.getMetaData();
			ArrayList<TableSchemaColumn> schema = getSchema(dbMetadata);			
			int columnCount = schema.size();		
			DashboardDataType[] columnTypes = getColumnTypes(schema);		
			
			IDataRow dataRow;			
			if (inferMode)
			{			
				dataRow = new RPDataRow();
			}
			else
			{
				// A null row means the loader declined to start. Returning still releases
				// resources in finally but calls neither callback.
				dataRow = loader.prepare(schema, context, errorHandler);
				if (dataRow == null)
				{
					return;
				}
			}
			
			// Computed once from the driver metadata. An entry is null when
			// isSupportedNativeColumnType rejects the type, and that column then loads as null
			// values.
			String nativeColumnTypes[] = getNativeColumnTypes(dbMetadata, columnCount);
			
			while (rs.next() && !cancelled[0])
			{
				// The same row object is reused for every record, so it is cleared before it is
				// filled.
				dataRow.clear();
				
				loadDataRow(dataRow, rs, columnTypes, nativeColumnTypes, columnCount, dateFormatters, dbMetadata);

				loadedRows++;
				
				if (inferMode)
				{
					// A copy of the row's buffered values is kept because the same RPDataRow is
					// cleared and refilled on the next pass.
					inferData.add(new ArrayList(((RPDataRow)dataRow).getInferData()));										
					
					if (loadedRows == inferRowCount)
					{
						//infer columns and rebuild data
						ArrayList inferedSchema = new RawDataAnalyzer().inferTypes(new RawData(inferData, getColumnNames(schema), false), inferRowCount, null);		
						schema = mergeSchemas(schema, inferedSchema);
						columnTypes = getColumnTypes(schema);
						dateFormatters = createDateFormatters(schema);
						
						inferMode = false;
						// Infer mode is switched off before preparing, so rows after the sample
						// take the streaming branch with the new column types and formatters.
						dataRow = loader.prepare(schema, context, errorHandler);
						if (dataRow == null)
						{
							return;
						}
						
						//now load rows
						for (List row : inferData)
						{
							loadDataRow(dataRow, row, columnTypes, columnCount, dateFormatters);
							
							// A false return from appendRow stops loading without calling finished
							// or the success handler.
							if (!loader.appendRow(errorHandler)) {
								return;
							}
						}						
					}
				}
				else
				{
					if (!loader.appendRow(errorHandler)) {
						return;
					}
				}
			}
			
			// Reached when the result had fewer rows than the sample, or when cancellation ended
			// the loop during sampling. Inference then runs on everything buffered, and the buffer
			// is replayed into a newly prepared loader.
			if (inferMode)
			{
				//infer columns and rebuild data
				ArrayList inferedSchema = new RawDataAnalyzer().inferTypes(new RawData(inferData, getColumnNames(schema), false), inferRowCount, null);		
				schema = mergeSchemas(schema, inferedSchema);
				columnTypes = getColumnTypes(schema);
				dateFormatters = createDateFormatters(schema);

				dataRow = loader.prepare(schema, context, errorHandler);
				if (dataRow == null)
				{
					return;
				}
				
				//now load rows
				for (List row : inferData)
				{
					loadDataRow(dataRow, row, columnTypes, columnCount, dateFormatters);
					
					if (!loader.appendRow(errorHandler)) {
						return;
					}
				}
			}
			
			//no more data
			loader.finished(false, errorHandler);
			if (!cancelled[0])
			{
				handler.invoke();
			}
		}
		catch (Exception exc)
		{
			HandleException(context, exc, dsId, errorHandler);
		}
		finally
		{
			JdbcUtils.releaseResources(connection, stmt, rs);
		}	
	}

	/**
	 * Runs a data query whose values are bound, in order, to the "?" placeholders of the query.
	 */
	public TaskHandle runDataQueryUsingPreparedStatements(final IDataLayerContext context, final IDataLayerRequestContext requestContext,
			final BaseDataSource ds, final BaseDataSourceItem dsItem, final String query, final ArrayList parameters,
			final ArrayList<Field> fieldList, final IDataLoader loader,
			final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {

		final String database = SqlBaseProviderModel.getDatabaseName(ds, dsItem);

		final boolean cancelled[] = new boolean[1];
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			@Override
			public void invoke() {
				createDataSourceConnection(context, requestContext, ds, dsItem, database,false,null,new DataLayerObjectSuccessBlock() {
					@Override
					public void invoke(Object value) {
						// The prepared statement carries the SQL, so the query text passed to the
						// runner is empty.
						runDataQueryInternal(context, (Connection)value, "", generatePreparedStatement(query,parameters), loader, cancelled, ds.getId(), handler,errorHandler);
					}
				}, errorHandler);
			}
		}, errorHandler);

		return new TaskHandle(new DataLayerAsyncBlock() {
			public void invoke() {
				cancelled[0] = true;
			}
		});
	}

	public TaskHandle runColumnsQuery(final IDataLayerContext context, final IDataLayerRequestContext requestContext, 
			final BaseDataSource ds, final BaseDataSourceItem dsItem, final ArrayList<DatasetField> fields, final String sql,
			final int maxRowsToRead, final Long rowsLimit, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{	
		// This overload passes null parameters, so the sql runs as a plain statement.
		return runColumnsQuery(context, requestContext, ds, dsItem, fields, sql, null, maxRowsToRead, rowsLimit, handler, errorHandler);
	}

	/**
	 * parameters, when not empty, are bound in order to the "?" placeholders of sql.
	 */
	public TaskHandle runColumnsQuery(final IDataLayerContext context, final IDataLayerRequestContext requestContext, 
			final BaseDataSource ds, final BaseDataSourceItem dsItem, final ArrayList<DatasetField> fields, final String sql, final ArrayList parameters,
			final int maxRowsToRead, final Long rowsLimit, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{	
		// The connection that runWithConnection hands over is released by runColumnsQueryInternal.
		return runWithConnection(context, requestContext, ds, dsItem, new DataLayerObjectSuccessBlock() {

			@Override
			public void invoke(Object connection)
			{
				runColumnsQueryInternal((Connection)connection, fields, sql, parameters, maxRowsToRead, rowsLimit, handler, errorHandler);
			}
			
		}, errorHandler);
	}
	
	/**
	 * Entry c holds the lowercased driver type name of result column c+1, or null when the
	 * subclass hook rejects it; callers treat null as "load as null".
	 */
	private String [] getNativeColumnTypes(ResultSetMetaData dbMetadata, int fieldCount) throws SQLException {
		String[] nativeColumnTypes = new String[fieldCount];
		for (int c = 0; c < fieldCount; c++)
		{
			String nativeType = getProviderNativeColumnType(c+1, dbMetadata);						
			if (!isSupportedNativeColumnType(nativeType))
			{
				nativeType = null;
			}	
			
			nativeColumnTypes[c] = nativeType;
		}
		return nativeColumnTypes;
	}	

	/**
	 * Reads a query into one list per field, in field order: a DoubleArrayBackedList for NUMBER
	 * fields and an ObjectArrayBackedList otherwise. The lists go to the handler in a QueryResult
	 * with a truncation flag. Field f is read from result column f+1, so the query must return its
	 * columns in the order of fields. Errors are reported directly with code OTHER, not through
	 * HandleException.
	 */
	public void runColumnsQueryInternal(Connection connection, ArrayList<DatasetField> fields, String sql, ArrayList parameters,
			int maxRowsToRead, Long rowsLimit, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			
			int fieldCount = fields.size();
			DashboardDataType[] fieldTypes = new DashboardDataType[fieldCount];
			ArrayList columns = new ArrayList();
						
			for (int f = 0; f < fieldCount; f++)
			{
				DatasetField field = fields.get(f);							
				DashboardDataType fieldType = field.getType(); 
				fieldTypes[f] = fieldType;
				
				if (fieldType == DashboardDataType.NUMBER)
				{
					columns.add(new DoubleArrayBackedList());
				}
				else
				{
					columns.add(new ObjectArrayBackedList());
				}
			}
			
			int rowsCount = 0;
			// Non-empty parameters select a prepared statement; otherwise the sql runs through the
			// overridable createStatement.
			if (parameters != null && parameters.size() > 0)
			{
				StatementGenerator preparedStatement = generatePreparedStatement(sql, parameters);
				preparedStatement.setConnection(connection);
				stmt = preparedStatement.generateStatement();
				rs = ((PreparedStatement)stmt).executeQuery();
			}
			else
			{
				stmt = createStatement(connection);
				rs = stmt.executeQuery(sql);
			}
			
			String nativeColumnTypes[] = getNativeColumnTypes(rs.getMetaData(), fieldCount);
			
			while(rs.next())
			{
				rowsCount++;
				// The row-limit check comes first and ends with an error instead of a result. With
				// rowsLimit 40 and maxRowsToRead 50, row 41 raises the error even though reading
				// would have stopped at 50.
				if (rowsLimit != null && rowsCount > rowsLimit)
				{
					errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.DATA_SIZE_LIMIT_REACHED_PIVOT_CELL_COUNT, "Exceeded limit of rows/cols for a pivot table.", null));
					return;
				}
				// Reading stops once one row past the maximum has been fetched. With maxRowsToRead
				// 50, the 51st row breaks the loop unread and leaves rowsCount at 51, which makes
				// the truncated flag true; exactly 50 rows leave it at 50 and the flag false. Zero
				// or less means no maximum.
				if (maxRowsToRead > 0 && rowsCount > maxRowsToRead)
				{
					break;
				}
				for (int col = 0; col < fieldCount; col++)
				{				
					DashboardDataType fieldType = fieldTypes[col];
					String nativeColumnType = nativeColumnTypes[col];
					boolean unsupportedType = nativeColumnType == null;
					
					switch (fieldType)
					{
						case NUMBER:
							DoubleArrayBackedList list = (DoubleArrayBackedList)columns.get(col);
							// Min and max of a date come back as dates; they are kept as Unix seconds, the form the
							// local storage aggregates dates in, and turned back into dates for the widget.
							DashboardDataType dateType = unsupportedType ? null : getProviderColumnType(rs.getMetaData().getColumnType(col+1), nativeColumnType);
							if (dateType == DashboardDataType.DATE || dateType == DashboardDataType.DATE_TIME || dateType == DashboardDataType.TIME)
							{
								Calendar date = getCalendar(rs, col, dateType, nativeColumnType);
								// Long division truncates toward zero, so 1500 ms gives 1 second
								// and -1500 ms gives -1; a null date is stored as NaN, like a null
								// number.
								list.add(date == null ? Double.NaN : date.getTimeInMillis() / 1000);
								break;
							}
							// getDouble gives 0 for SQL NULL, so wasNull is what separates a real
							// zero from a missing value; unsupported native types are stored as
							// NaN without checking.
							double value = getDouble(rs, col+1, nativeColumnType);
							if (unsupportedType || rs.wasNull())
							{
								list.add(Double.NaN);
							}
							else
							{
								list.add(value);
							}
							break;
						case DATE:
						case DATE_TIME:
						case TIME:
							ObjectArrayBackedList listt = (ObjectArrayBackedList)columns.get(col);
							if (unsupportedType) {
								listt.add(null);
								break;
							}
							// getCalendar returns null for SQL NULL, and that is stored as a null
							// entry.
							Calendar calendar = getCalendar(rs, col, fieldType, nativeColumnType);
							listt.add(calendar);
							break;
						default:
							ObjectArrayBackedList list2 = (ObjectArrayBackedList)columns.get(col);
							if (unsupportedType) {
								list2.add(null);
								break;
							}
							// All other field types are stored as the driver's string value.
							list2.add(rs.getString(col+1));
							break;
					}					
				}
			}
			
			// The flag is true only when the loop broke on the max-rows check.
			handler.invoke(new QueryResult(columns, (maxRowsToRead > 0 && rowsCount > maxRowsToRead)));
		}
		catch (Exception exc)
		{
			// Any failure while reading, including building the statement, is reported as OTHER
			// with the exception's localized message.
			errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, exc.getLocalizedMessage(), exc));
		}
		finally
		{
			// Releases the connection passed in by runWithConnection, also after the row-limit
			// early return.
			JdbcUtils.releaseResources(connection, stmt, rs);
		}	
	}
	
	/**
	 * col is 0-based and is shifted to the 1-based JDBC index. DATE columns go through getDate,
	 * while DATE_TIME and TIME go through getTimestamp. SQL NULL yields null. Otherwise the
	 * instant goes into a UTC calendar, or, when the local-timezone hook is true, the value's
	 * local fields are copied into it.
	 */
	private Calendar getCalendar(ResultSet rs, int col, DashboardDataType fieldType, String nativeColumnType) throws SQLException
	{
		Calendar calendar = prepareCalendar();
		
		java.util.Date dateValue;
		if (fieldType == DashboardDataType.DATE)
		{
			dateValue = getDate(rs, col+1, calendar, nativeColumnType);
		}
		else
		{
			dateValue = getTimestamp(rs, col+1, calendar, nativeColumnType);
		}
		
		if (dateValue == null)
		{
			calendar = null;
		}
		else
		{
			boolean localDates = isLocalTimezoneUsedForColumn(fieldType, nativeColumnType);
			if (localDates)
			{
				setLocalDateValue(calendar, dateValue);
			}
			else
			{
				calendar.setTime(dateValue);
			}
		}
		return calendar;
	}
	
	/**
	 * Each call returns a new non-lenient Gregorian calendar in the zero-offset zone, so callers
	 * never share mutable calendar state.
	 */
	private Calendar prepareCalendar()
	{
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeZone(utcTimeZone);
		calendar.setLenient(false);
		return calendar;
	}
	

	public void runLoaderQuery(final IDataLayerContext context, final IDataLayerRequestContext requestContext,
			final BaseDataSource ds, final BaseDataSourceItem dsItem,
			final String sql, final ArrayList<DatasetField> fields,
			final IDataLoader loader, final IDataRow row,
			final DataLayerSuccessBlock handler,
			final DataLayerErrorBlock errorHandler) {
		
		// Returns nothing, so the TaskHandle from runWithConnection is dropped and this path
		// cannot be cancelled from outside.
		runWithConnection(context, requestContext, ds, dsItem, new DataLayerObjectSuccessBlock() {

			@Override
			public void invoke(Object connection)
			{
				runLoaderQueryInternal(context, (Connection)connection, sql, fields, loader, row, handler, errorHandler);
			}
			
		},errorHandler);
	}


	/**
	 * Loads a plain-statement query into the loader, with column types taken from the dataset
	 * fields rather than from driver metadata. A row supplied by the caller is used as is;
	 * otherwise the loader is prepared from a schema derived from the fields. finished and the
	 * success handler run only when the read completes with no error and appendRow never returns
	 * false.
	 */
	private void runLoaderQueryInternal(IDataLayerContext context, Connection connection, String query, ArrayList<DatasetField> fields, 
			IDataLoader loader, IDataRow dataRow, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{	
		int fieldCount = fields.size();		
		if (dataRow == null)
		{
			ArrayList<TableSchemaColumn> schema = DatasetMetadata.getSchemaFromDatasetFields(fields);			
			dataRow = loader.prepare(schema, context, errorHandler);
			if (dataRow == null)
			{
				// This early return happens before the try block, so the connection is released
				// here explicitly.
				JdbcUtils.releaseResources(connection, (Statement)null, (ResultSet)null);
				return;
			}
		}
		
		DashboardDataType[] fieldTypes = new DashboardDataType[fieldCount];
		for (int col = 0; col < fieldCount; col++)
		{
			DatasetField field = fields.get(col);	
			fieldTypes[col] = field.getType();						
		}			

		Statement statement = null;
		ResultSet rs = null;
		
		try {
			statement = createStatement(connection);			
			rs = statement.executeQuery(query);
		
			ResultSetMetaData dbMetadata = rs.getMetaData();
			String nativeColumnTypes[] = getNativeColumnTypes(dbMetadata, fieldCount);
			
			// The formatters come from the fields' date formats, so a date column with a format is
			// parsed from the driver's string value rather than read as a date.
			SimpleDateFormat dateFormatters[] = createDateFormatters(DatasetMetadata.getSchemaFromDatasetFields(fields));
			
			while (rs.next())
			{
				loadDataRow(dataRow, rs, fieldTypes, nativeColumnTypes, fieldCount, dateFormatters, dbMetadata);
								
				if (!loader.appendRow(errorHandler))
				{
					return;
				}
				
				// The row is cleared after each append rather than before, so the first record is
				// written into the row as it was received.
				dataRow.clear();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			// Errors are reported without HandleException, and the return skips finished and the
			// success handler.
			errorHandler.invoke(ReportPlusError.createError(exc));			
			return;
		}
		finally
		{
			JdbcUtils.releaseResources(connection, statement, rs);
		}
		
		// Runs after the finally block has already released the connection.
		loader.finished(false, errorHandler);
		handler.invoke();		
	}
	
	/**
	 * Builds a schema as long as mainSchema. Column c takes the inferred column when
	 * isTypeInferenceNeededForColumn accepts it and otherwise keeps the driver column, and columns
	 * past the end of the inferred list keep the driver columns. With 5 driver columns and 3
	 * inferred ones, columns 3 and 4 come from the driver schema; under the default hook the
	 * result matches the driver schema.
	 */
	private ArrayList mergeSchemas(ArrayList mainSchema, ArrayList inferedSchema) {
		
		int columnCount = mainSchema.size();
		ArrayList schema = new ArrayList<TableSchemaColumn>();
		
		for (int c = 0; c < columnCount; c++) {
			if (c >= inferedSchema.size()) {
				break;
			}
			
			TableSchemaColumn inferedColumn = (TableSchemaColumn)inferedSchema.get(c);
			
			if (isTypeInferenceNeededForColumn(inferedColumn))
			{
				schema.add(inferedColumn);
			}
			else
			{
				//Use main schema column as is				
				schema.add(mainSchema.get(c));
			}			
		}
		
		if (schema.size() < columnCount)
		{
			for (int c=schema.size(); c<columnCount; c++)
			{
				schema.add(mainSchema.get(c));
			}			
		}
		
		return schema;
	}
	
	/**
	 * Returns one entry per column: a UTC SimpleDateFormat for date, date-time and time columns
	 * that declare a format, and null for all others. A null entry makes loadDataRow fall back to
	 * reading the value as a date.
	 */
	private SimpleDateFormat[] createDateFormatters(List<TableSchemaColumn> schema) {
		int columnCount = schema.size();
		SimpleDateFormat[] formatters = new SimpleDateFormat[columnCount];
		for (int c = 0; c < columnCount; c++)
		{
			TableSchemaColumn column = schema.get(c);
			DashboardDataType colType = column.getType();
			String dateFormat = column.getDateFormat();
			if (dateFormat != null && 
					(colType == DashboardDataType.DATE || colType == DashboardDataType.DATE_TIME || colType == DashboardDataType.TIME))
			{
				SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
				formatter.setTimeZone(utcTimeZone);
				
				formatters[c] = formatter;
			}
		}
		return formatters;
	}
	
	private DashboardDataType[] getColumnTypes(List<TableSchemaColumn> schema) {
		int columnCount = schema.size();		
		DashboardDataType[] columnTypes = new DashboardDataType[columnCount];
		for (int c = 0; c < columnCount; c++)
		{
			columnTypes[c] = schema.get(c).getType();
		}
		return columnTypes;
	}	
	
	/**
	 * The names label the buffered raw data handed to RawDataAnalyzer, in schema order.
	 */
	private ArrayList<String> getColumnNames(List<TableSchemaColumn> schema) {
		ArrayList<String> columnNames = new ArrayList<String>();
		for (TableSchemaColumn column : schema)
		{
			columnNames.add(column.getName());
		}
		return columnNames;
	}		
	
	/**
	 * Override this to return true if some date/time/datetime column types retrieve date values in local timezone
	 * instead of utc.
	 */
	protected boolean isLocalTimezoneUsedForDates()
	{
		return false;
	}
		
	/**
	 * Override this to return false for native column types whose values are loaded as null.
	 */
	protected boolean isSupportedNativeColumnType(String nativeType)
	{
		return true;
	}
	
	/**
	 * Fills dataRow from the current result-set row. Columns with a null native type are set null
	 * without being read, and numbers that are SQL NULL or NaN become null. Date columns use
	 * getCalendar when no formatter exists and are otherwise parsed from their string value. Every
	 * other type is read as a string.
	 */
	private void loadDataRow(IDataRow dataRow, ResultSet rs, DashboardDataType[] columnTypes, String[] nativeColumnTypes, int columnCount, 
			SimpleDateFormat[] dateFormatters, ResultSetMetaData dbMetadata) throws SQLException {
		
		for (int c = 0; c < columnCount; c++)
		{
			String nativeColumnType = nativeColumnTypes[c];
			
			if (nativeColumnType == null)
			{
				dataRow.setNullValue(c);
				continue;
			}
			
			
			DashboardDataType columnType = columnTypes[c];
			
			switch (columnType)
			{
				case NUMBER:					
					double d = getDouble(rs, c+1, nativeColumnTypes[c]);
					if (rs.wasNull() || Double.isNaN(d))
					{
						dataRow.setNullValue(c);
					}
					else
					{
						dataRow.setNumericValue(c, d);
					}						
					break;
				case DATE:
				case DATE_TIME:
				case TIME:
					Calendar calendar = null;
					if (dateFormatters == null || dateFormatters[c] == null)
					{
						calendar = getCalendar(rs, c, columnType, nativeColumnType);
					}
					else
					{
						String strValue = rs.getString(c+1);
						if (strValue != null)
						{
							java.util.Date dateValue = null;
							
							// Any parse exception leaves dateValue null, so an unparseable string
							// loads as a null value instead of failing the query.
							try {
								dateValue = dateFormatters[c].parse(strValue);
								
							} catch (Exception exc1) {
							}
							if (dateValue != null)
							{
								calendar = Calendar.getInstance(utcTimeZone);
								calendar.setTime(dateValue);
							}
						}
					}
					
					if (calendar == null)
					{
						dataRow.setNullValue(c);
					}
					else
					{
						dataRow.setDateValue(c, calendar);
					}
					break;
				default:
					String s = rs.getString(c+1);
					if (s == null) {
						dataRow.setNullValue(c);
					}
					else {
						dataRow.setStringValue(c, s);
					}						
					break;
			}
		}	
	}
	
	/**
	 * Reading hooks that subclasses can override by native type name; the base versions ignore
	 * nativeType and call the JDBC getters directly.
	 */
	protected java.util.Date getTimestamp(ResultSet rs, int columnIndex, Calendar calendar, String nativeType) throws SQLException
	{
		return rs.getTimestamp(columnIndex, calendar);
	}
	
	protected java.util.Date getDate(ResultSet rs, int columnIndex, Calendar calendar, String nativeType) throws SQLException
	{
		return rs.getDate(columnIndex, calendar);
	}
	
	/**
	 * JDBC getDouble returns 0 for SQL NULL, which is why every caller checks wasNull afterwards.
	 */
	protected double getDouble (ResultSet rs, int columnIndex, String nativeType) throws SQLException
	{
		return rs.getDouble(columnIndex);
	}
	
	/**
	 * Copies year through millisecond, as seen in the JVM default zone, into the given calendar
	 * and keeps that calendar's zone. A value that reads 10:30 locally becomes 10:30 in the UTC
	 * calendar, so the wall-clock time is kept rather than the instant.
	 */
	protected static void setLocalDateValue(Calendar calendar, java.util.Date localDateValue)
	{
		Calendar localCalendar = Calendar.getInstance();
		localCalendar.setTime(localDateValue);
		
		calendar.set(Calendar.YEAR, localCalendar.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, localCalendar.get(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, localCalendar.get(Calendar.DAY_OF_MONTH));

		calendar.set(Calendar.HOUR_OF_DAY, localCalendar.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, localCalendar.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, localCalendar.get(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, localCalendar.get(Calendar.MILLISECOND));		
	}	
	
	/**
	 * Replays one buffered inference row. NUMBER columns take only Number values, and anything
	 * else loads as null. Date columns parse strings with the column's formatter, giving null when
	 * there is none or parsing fails, and any other non-null value must be a Calendar. All other
	 * columns store the value's toString.
	 */
	private void loadDataRow(IDataRow dataRow, List row, DashboardDataType[] columnTypes, int columnCount, 
			SimpleDateFormat[] dateFormatters) throws SQLException {
		
		for (int c = 0; c < columnCount; c++)
		{					
			Object value = row.get(c);
			
			if (value == null)
			{
				dataRow.setNullValue(c);
				continue;
			}
			
			switch (columnTypes[c])
			{
			case NUMBER:
					if (value instanceof Number)
					{
						dataRow.setNumericValue(c, ((Number)value).doubleValue());
					}
					else
					{
						dataRow.setNullValue(c);
					}
					break;
			case DATE:
			case DATE_TIME:
			case TIME:
					Calendar calendar = null;
					if (value instanceof String) {
						
						if (dateFormatters[c] != null)
						{
							try {
								java.util.Date dateValue = dateFormatters[c].parse((String)value);
								calendar = Calendar.getInstance();
								calendar.setTimeZone(utcTimeZone);
								calendar.setTime(dateValue);
							} catch (Exception e) {
							}							
						}
					}
					else {
						calendar = (Calendar)value;
					}
					if (calendar == null)
					{
						dataRow.setNullValue(c);
					}
					else
					{
						dataRow.setDateValue(c, calendar);
					}
					break;
			default:	
				//always use string
				dataRow.setStringValue(c, value.toString());	
				break;
			}
		}	
	}
	
	
    /**
     * Resolves authentication, then opens the connection and calls the handler only with a
     * non-null connection; a null connection means createDataSourceConnectionInternal has already
     * reported the error. With no authentication passed in, the security layer is asked, and a
     * null answer is reported as AUTHENTICATION_NOT_CONFIGURED.
     */
    protected void createDataSourceConnection(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource ds, 
    		final BaseDataSourceItem dsItem, final String database, final boolean isDatabasesQuery, 
    		final AuthenticationInfo authenticationInfo, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
    	
    	if (authenticationInfo == null)
    	{
			context.getSecurityLayer().getAuthenticationInfo(context, requestContext, ds, new DataLayerAuthenticationInfoSuccessBlock() {
				
				@Override
				public void invoke(AuthenticationInfo authInfo) {
					
					if (authInfo == null)
					{
						errorHandler.invoke(new ReportPlusError (ReportPlusErrorCode.AUTHENTICATION_NOT_CONFIGURED, "Authentication not configured", null));
					}
					else
					{
					
						Connection connection = createDataSourceConnectionInternal(context, ds, dsItem, database, isDatabasesQuery, authInfo, errorHandler);
						if (connection != null)
						{
							handler.invoke(connection);
						}
					}
				}
			}, errorHandler);
    	}
    	else
    	{
			Connection connection = createDataSourceConnectionInternal(context, ds, dsItem, database, isDatabasesQuery, authenticationInfo, errorHandler);
			if (connection != null)
			{
				handler.invoke(connection);
			}
    	}
	}
    
    /**
     * Returns true if connection requires username / password. False if connection is managed at platform level.
     */
    protected boolean requiresAuthenticationCredentials()
    {
    	return true;
    }
    
    /**
     * Reads "Host" and an optional "Port" from the data source properties, with -1 standing for no
     * port. The credentials path requires AuthenticationCredentials, builds extra connection
     * parameters and calls the abstract createConnection, reporting exceptions through
     * HandleException and returning null. Otherwise it calls the platform overload.
     */
    private Connection createDataSourceConnectionInternal(final IDataLayerContext context, final BaseDataSource ds, 
    		final BaseDataSourceItem dsItem, final String database, final boolean isDatabasesQuery, final AuthenticationInfo authenticationInfo, 
    		final DataLayerErrorBlock errorHandler) {
    	    	
       	final NativeTypedDictionary dsProperties = ds.getProperties();		
		final String host = (String) dsProperties.getObjectValue("Host");
		int port = dsProperties.containsKey("Port") ? dsProperties.getIntValue("Port") : -1;
		
		if (requiresAuthenticationCredentials())
		{		
			if (!(authenticationInfo instanceof AuthenticationCredentials))
			{		    	
				errorHandler.invoke(new ReportPlusError("Invalid credentials type"));
				return null;
			}
			
	    	AuthenticationCredentials credentials = (AuthenticationCredentials)authenticationInfo;
	    	
	    	try {    		
	    		
	    		HashMap<String, String> connectionParams = new HashMap<String, String>();
	    		
	    		// For this one provider id, SID and SERVICE_NAME are forwarded when present and a
	    		// missing port becomes a fixed default; other providers get an empty parameter map
	    		// and keep -1 when no port is set.
	    		if (ds.getProvider().equals("ORACLE"))
	    		{
	    			String sidName = null;
	    			String serviceName = null;
	    			
                   	if (dsProperties.containsKey("SID"))
                   	{
                   		sidName = (String)dsProperties.getObjectValue("SID");
                   		connectionParams.put("SID", sidName);
                   	}
                   	
                   	if (dsProperties.containsKey("SERVICE_NAME"))
                   	{
                   		serviceName = (String)dsProperties.getObjectValue("SERVICE_NAME");
                   		connectionParams.put("SERVICE_NAME", serviceName);
                   	}
                   	
	 				if (port == -1)
	    			{
	    				port = 1521;
	    			}
	    		}
	
				return createConnection (ds, host, port, database, isDatabasesQuery, connectionParams, credentials);
	    	}
	    	catch (Exception exc)
	    	{
	    		HandleException(context, exc, ds.getId(), errorHandler);
	    		return null;
	    	}
		}
		else
		{
			// Not wrapped in try, so an exception from the platform overload reaches the caller of
			// this method.
			return createConnection(context, ds, dsItem, host, port, database, isDatabasesQuery, authenticationInfo, errorHandler);
		}
    }
    
    /**
     * Creates connection in case platform does not require authentication credentials.
     */
	protected Connection createConnection(IDataLayerContext context, BaseDataSource ds, BaseDataSourceItem dsItem,
			String host, int port, String database, boolean isDatabasesQuery, AuthenticationInfo authenticationInfo, DataLayerErrorBlock errorHandler) {
		// Subclasses that return false from requiresAuthenticationCredentials must override this,
		// because the base always throws.
		throw new RuntimeException("createConnection not implemented");
	}
	
	/**
	 * Hook for plain statements; the database name is passed so a subclass can use it, and the
	 * base ignores it.
	 */
	protected ResultSet getResultSet(String database, String query, Statement stmt) throws SQLException
	{		
		return stmt.executeQuery(query);		
	}
    
    /**
     * Builds one column per result column. Its type comes from getProviderColumnType, and its name
     * and label are both the driver column name. Its properties hold the driver type name under
     * "DataType", plus a normalized type when NormalizeDataType recognises the name.
     */
    protected ArrayList<TableSchemaColumn> getSchema(ResultSetMetaData dbMetadata) throws SQLException {
		
		int columnCount = dbMetadata.getColumnCount();		
		ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();
		for (int c = 0; c < columnCount; c++) {
			
			int jdbcColumn = c + 1;
			TableSchemaColumn schemaColumn = new TableSchemaColumn();
			schemaColumn.setType(getProviderColumnType(dbMetadata.getColumnType(jdbcColumn), getProviderNativeColumnType(jdbcColumn, dbMetadata)));
			
			String columnName = dbMetadata.getColumnName(jdbcColumn);
			schemaColumn.setName(columnName);
			schemaColumn.setLabel(schemaColumn.getName());

			String dataTypeName = dbMetadata.getColumnTypeName(jdbcColumn);
			NativeTypedDictionary properties = new NativeTypedDictionary();
			if (dataTypeName != null)
			{
				properties.setObjectValue("DataType", dataTypeName);
				
				String normalizedDataType = NormalizeDataType(dataTypeName);
				if (normalizedDataType != null)
				{
					properties.setObjectValue(EngineConstants.normalizedDataTypePropertyName, normalizedDataType);
				}
			}
			schemaColumn.setProperties(properties);
			
			schema.add(schemaColumn);
		}
		return schema;
    }
    
    /**
     * Maps JDBC type codes to dashboard types. BIT, BOOLEAN and ROWID count as numbers, DATE, TIME
     * and TIMESTAMP map to the matching date types, and every other code, binary and large-object
     * types included, falls to STRING1; the base ignores nativeType.
     */
    protected DashboardDataType getProviderColumnType(int type, String nativeType)
    {
    	switch (type)
    	{
	        
	    	case Types.BIT:
	    	case Types.DECIMAL:
	        case Types.DOUBLE:
	        case Types.FLOAT:
	        case Types.INTEGER:	
	        case Types.REAL:
	        case Types.NUMERIC:
	        case Types.BIGINT:
	        case Types.TINYINT:
	        case Types.SMALLINT:
	        case Types.BOOLEAN:	        
	        case Types.ROWID:
	        	return DashboardDataType.NUMBER;
	        	
	    	case Types.DATE://91
	    		return DashboardDataType.DATE;
	        	
	    	case Types.TIME:
	    		return DashboardDataType.TIME;
	    	case Types.TIMESTAMP://93
	    		return DashboardDataType.DATE_TIME;
        	
	    	case Types.CHAR:
	        case Types.CLOB:
	        case Types.VARCHAR:
	        case Types.NCHAR:
	        case Types.NCLOB:
	        case Types.NVARCHAR:
	        case Types.VARBINARY:
	        case Types.BINARY:
	        case Types.BLOB:
	        case Types.LONGVARBINARY:
	        default:
	        	 return DashboardDataType.STRING1;
    	}
    }    
    
    protected String getProviderNativeColumnType(int columnIndex, ResultSetMetaData dbMetadata) throws SQLException
    {
    	// some drivers report a null column type name
    	int jdbcColumn = columnIndex;
    	// A null type name becomes the enum name of STRING1, which is not lowercased, and any
    	// other name is lowercased. Overrides of isSupportedNativeColumnType and the reading hooks
    	// therefore see lowercase names.
    	if(dbMetadata.getColumnTypeName(jdbcColumn) == null) {
    		return DashboardDataType.STRING1.name();
    	}
    	else {
    		return dbMetadata.getColumnTypeName(jdbcColumn).toLowerCase();
    	}
    }
    
    /**
     * The comparison is exact and case-sensitive on the raw driver type name, so only "bool"
     * itself maps. Every other name returns null, and getSchema then stores no normalized
     * property.
     */
    private String NormalizeDataType(String dataTypeName) {
		// maps the "bool" type name to the normalized boolean data type
		if ("bool".equals(dataTypeName)) {
			return EngineConstants.booleanDataTypeField;
		}
		else {
			return null;
		}
	}

}
