/*
 * Describes a Snowflake data source to the report data layer: the connection properties it needs,
 * the functions it accepts, and how to list databases, tables, views and stored procedures.
 * getDatabases runs SHOW DATABASES and turns each row into a SqlDatabaseInfo. getTablesAndViews
 * builds three INFORMATION_SCHEMA queries and hands them to the base class, which passes the
 * returned rows back through addDbElements. getParameters looks up a procedure's argument
 * signature, picks the matching overload and parses it into PropertyDescriptor entries. Every
 * lookup creates its own SnowflakeSqlClient, and results arrive only through the success or error
 * callbacks.
 */
package com.lorvotor.reportplus.datalayer.providers.snowflake;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.sql.QueryInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBasedDataSourceHelper;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlDatabaseInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementType;

import java.util.ArrayList;

public class SnowflakeMetadataProvider extends SqlBaseMetadataProvider
{	
	/**
	 * Provider key returned by getProviderId and so placed in the metadata Id.
	 */
	public static final String ProviderId = "SNOWFLAKE";
	
	/**
	 * Builds a new metadata object on each call: a container provider in the datastores group,
	 * with aggregation always done on the server, and two connection properties, where Account is
	 * required (third argument true) and Host is optional.
	 */
	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) 
	{
		ProviderMetadata metadata = new ProviderMetadata();
		
		metadata.setDisplayName(getProviderLocalizedName());
		metadata.setGroupId("GROUP-DATASTORES");
		metadata.setId(getProviderId());
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(false);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		
		metadata.setIsBlendingSupported(SnowflakeProviderModel.getBlendingSupported());
		metadata.setServerSideAggregationSupported(true);
		metadata.setServerSideAggregationOptional(false);
		metadata.setSameDatasourceServerSideCompositeSupported(true);
		metadata.setSupportedPreCalculatedFunctions(supportedPreCalculatedFunctions());
		
		ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		properties.add(ProvidersHelper.createPropertyDescriptor("Account", PropertyDescriptorType.STRING1, true));
		properties.add(ProvidersHelper.createPropertyDescriptor("Host", PropertyDescriptorType.STRING1, false));
		metadata.setDataSourceProperties(properties);
		
		return metadata;
	}


	/**
	 * Turns result rows into SqlElementInfo entries by column position, matching the column order
	 * of the three queries built below: 0 is the name, 1 the schema and, for procedures only, 2
	 * the argument signature. Rows of any other element type are skipped.
	 */
	@Override
	protected void addDbElements(String database, ArrayList result, ArrayList dbRecords, final SqlElementType elementType) 
	{
		int recordCount = dbRecords.size();
		for (int i = 0; i < recordCount; i++)
		{
			ArrayList record = (ArrayList)dbRecords.get(i);
			
			SqlElementInfo info = new SqlElementInfo();
			info.setElementType(elementType);
			
			if (elementType == SqlElementType.TABLE)
			{
				info.setName((String)record.get(0));			// Name
				info.setSchema((String)record.get(1));			// Schema
			}
			else if (elementType == SqlElementType.VIEW)
			{
				info.setName((String)record.get(0));			// Name
				info.setSchema((String)record.get(1));			// Schema
			}
			else if (elementType == SqlElementType.PROCEDURE)
			{
				// The argument signature is appended so each overload gets its own name, e.g. "P"
				// and "(X VARCHAR)" give "P(X VARCHAR)".
				info.setName((String)record.get(0) + (String)record.get(2));			// Name + Arguments signature
				info.setSchema((String)record.get(1));			// Schema
			}
			else
			{
				continue;
			}
			
			result.add(info);
		}
	}

	/**
	 * Final holder that lets the anonymous callback reach the handler, which is not a final
	 * parameter.
	 */
	private static class GetDatabasesCapture {
		public DataLayerListSuccessBlock handler;
	}
	
	@Override
	protected TaskHandle getDatabases(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, AuthenticationInfo authenticationInfo, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		// TODO: Maybe create the client with authentication here and set it to the closure, so it doesn't need to be recreated for getting tables and views

		final GetDatabasesCapture databasesCapture = new GetDatabasesCapture();
		databasesCapture.handler = handler;

		String query = "SHOW DATABASES";
		
		SnowflakeSqlClient client = new SnowflakeSqlClient();
		// The raw rows are converted by createDatabases before the caller's handler sees them, and
		// errors go straight to errorHandler.
		return client.runMetadataQuery(context, requestContext, ds, query, true, 
										new DataLayerListSuccessBlock() {
												public void invoke(ArrayList databases)
												{
													databasesCapture.handler.invoke(createDatabases(databases));
												}
											}, errorHandler);
	}

	/**
	 * Reads column index 1 of each SHOW DATABASES row as the database name, giving one
	 * SqlDatabaseInfo per row in the order returned; an empty result gives an empty list.
	 */
	private static ArrayList createDatabases(ArrayList dbRecords) 
	{
		ArrayList databases = new ArrayList();

		int recordCount = dbRecords.size();
		for (int i = 0; i < recordCount; i++)
		{
			ArrayList record = (ArrayList)dbRecords.get(i);
			
			SqlDatabaseInfo dbInfo = new SqlDatabaseInfo();
			dbInfo.setName((String)record.get(1));
			databases.add(dbInfo);
		}

		return databases;
	}

	/**
	 * This provider supplies no default port, so any call throws.
	 */
	protected int getDefaultPort() {
		throw new UnsupportedOperationException();
	}
	
	protected String getMainProviderIcon() {
		return "";
	}
	
	protected String getProviderId() {
		return ProviderId;
	}


	/**
	 * Builds the TABLE, VIEW and PROCEDURE queries in that order, each paired with the element
	 * type that addDbElements uses to read its rows. The base getDbElements starts at index 0 and
	 * adds to one shared result list. The schema comes from the data source, and an empty one
	 * means all non-system schemas.
	 */
	@Override
	protected TaskHandle getTablesAndViews(final IDataLayerContext context, final IDataLayerRequestContext requestContext, BaseDataSource ds, String database, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler) 
	{
		String schema = SnowflakeProviderModel.schema(ds, null);
		ArrayList queries = new ArrayList();
		queries.add(new QueryInfo(getTablesQuery(database, schema), SqlElementType.TABLE));
		queries.add(new QueryInfo(getViewsQuery(database, schema), SqlElementType.VIEW));
		queries.add(new QueryInfo(getStoredProceduresQuery(database, schema), SqlElementType.PROCEDURE));
		
		SnowflakeSqlClient client = new SnowflakeSqlClient();
		client.setDatabase(database);
		
		ArrayList result = new ArrayList();
		return getDbElements(context, requestContext, ds, client, database, queries, 0, result, handler, errorHandler);
	}
	
	/**
	 * Lists base tables of the given database, by name and schema, sorted by name. The TABLE_TYPE
	 * filter keeps views out, so they appear only once through the views query.
	 */
	private String getTablesQuery(String database, String schema)
	{
		StringBuilder tablesQueryBuilder = new StringBuilder();
		tablesQueryBuilder.append("SELECT TABLE_NAME AS \"name\", TABLE_SCHEMA AS \"schema_name\" FROM ");
		tablesQueryBuilder.append(databaseIdentifier(database) + ".INFORMATION_SCHEMA.TABLES");
		
		if (NativeStringUtility.isNullOrWhiteSpace(schema)) {
			// If there is no specified schema in the datasource, query all schemas except the system's INFORMATION_SCHEMA, ACCOUNT_USAGE and READER_ACCOUNT_USAGE
			tablesQueryBuilder.append(" WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'ACCOUNT_USAGE', 'READER_ACCOUNT_USAGE')");
		} else {
			// Escape the schema so it stays inside the string literal
			tablesQueryBuilder.append(" WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = '" + schema.replace("\\", "\\\\").replace("'", "''") + "'");
		}
		
		tablesQueryBuilder.append(" ORDER BY TABLE_NAME ASC");
		
		return NativeDataLayerUtility.getStringFromBuilder(tablesQueryBuilder);
	}

	/**
	 * Same shape as the tables query but reads INFORMATION_SCHEMA.VIEWS, which needs no type
	 * filter.
	 */
	private String getViewsQuery(String database, String schema)
	{
		StringBuilder viewsQueryBuilder = new StringBuilder();
		viewsQueryBuilder.append("SELECT TABLE_NAME AS \"name\", TABLE_SCHEMA AS \"schema_name\" FROM ");
		viewsQueryBuilder.append(databaseIdentifier(database) + ".INFORMATION_SCHEMA.VIEWS");
		
		if (NativeStringUtility.isNullOrWhiteSpace(schema)) {
			// If there is no specified schema in the datasource, query all schemas except the system's INFORMATION_SCHEMA, ACCOUNT_USAGE and READER_ACCOUNT_USAGE
			viewsQueryBuilder.append(" WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'ACCOUNT_USAGE', 'READER_ACCOUNT_USAGE')");
		} else {
			// Escape the schema so it stays inside the string literal
			viewsQueryBuilder.append(" WHERE TABLE_SCHEMA = '" + schema.replace("\\", "\\\\").replace("'", "''") + "'");
		}
		
		viewsQueryBuilder.append(" ORDER BY TABLE_NAME ASC");

		return NativeDataLayerUtility.getStringFromBuilder(viewsQueryBuilder);
	}

	/**
	 * Also returns the argument signature as a third column, which addDbElements appends to the
	 * name. Sorting by name and then signature keeps the overloads of one procedure next to each
	 * other.
	 */
	private String getStoredProceduresQuery(String database, String schema)
	{
		StringBuilder storedProceduresQueryBuilder = new StringBuilder();
		storedProceduresQueryBuilder.append("SELECT PROCEDURE_NAME AS \"name\", PROCEDURE_SCHEMA AS \"schema_name\", ARGUMENT_SIGNATURE AS \"arguments\" FROM ");
		storedProceduresQueryBuilder.append(databaseIdentifier(database) + ".INFORMATION_SCHEMA.PROCEDURES");
		
		if (NativeStringUtility.isNullOrWhiteSpace(schema)) {
			// If there is no specified schema in the datasource, query all schemas except the system's INFORMATION_SCHEMA, ACCOUNT_USAGE and READER_ACCOUNT_USAGE
			storedProceduresQueryBuilder.append(" WHERE PROCEDURE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'ACCOUNT_USAGE', 'READER_ACCOUNT_USAGE')");
		} else {
			// Escape the schema so it stays inside the string literal
			storedProceduresQueryBuilder.append(" WHERE PROCEDURE_SCHEMA = '" + schema.replace("\\", "\\\\").replace("'", "''") + "'");
		}

		storedProceduresQueryBuilder.append(" ORDER BY PROCEDURE_NAME ASC, ARGUMENT_SIGNATURE ASC");

		return NativeDataLayerUtility.getStringFromBuilder(storedProceduresQueryBuilder);
	}
	
	/**
	 * Puts the database name into the three-part INFORMATION_SCHEMA reference. SALES is used as
	 * is, "Sales DB" with its quotes is used as is, my db becomes "my db" in quotes, and a"b
	 * becomes "a""b" in quotes. Null is returned unchanged.
	 */
	private static String databaseIdentifier(String database)
	{
		// Plain or already quoted identifiers are used as they are, anything else is quoted
		if (database == null || database.matches("[A-Za-z_][A-Za-z0-9_$]*") || database.matches("\"([^\"]|\"\")*\"")) {
			return database;
		}
		return "\"" + database.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Names of the calculated-field functions this provider reports as supported; a new list is
	 * built on each call and stored in the provider metadata.
	 */
	private static ArrayList<String> supportedPreCalculatedFunctions()
	{
		ArrayList<String> list = new ArrayList<>();
		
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
		
		return list;
	}
	
	/**
	 * Request-based entry point: unpacks the request and delegates with includeOutputParams set to
	 * false.
	 */
	@Override
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
        return getParameters(context, request.getContext(), request.getDataSource(), request.getDataSourceItem(), false, handler, errorHandler);
	}

	/**
	 * Final holder so the anonymous result callback can read these values after the method has
	 * returned.
	 */
	private static class GetParametersCapture {
		public String procedure;
		public BaseDataSourceItem dsItem;
		public DataLayerPropertyDescriptorListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Finds the stored procedure named by the data source item and reports its parameters through
	 * handler. mainTask is returned at once, and the query runs as its internal task.
	 */
	public TaskHandle getParameters(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, BaseDataSourceItem dsItem, boolean includeOutputParams, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		final GetParametersCapture parametersCapture = new GetParametersCapture();
       
		parametersCapture.dsItem = dsItem;
		parametersCapture.handler = handler;
		parametersCapture.errorHandler = errorHandler;

		TaskHandle mainTask = new TaskHandle();

		String database = SqlBasedDataSourceHelper.getDatabase(dataSource, parametersCapture.dsItem);
		String schema = SqlBasedDataSourceHelper.getSchema(dataSource, parametersCapture.dsItem);
		// An empty schema falls back to the model's default schema, because the query below needs
		// an exact schema match.
		if (NativeStringUtility.isNullOrWhiteSpace(schema)) {
			schema = SnowflakeProviderModel.DEFAULT_SCHEMA;
		}
		String procedureSignature = SqlBasedDataSourceHelper.getProcedure(parametersCapture.dsItem);
		// A data source item with no procedure has no parameters, so the handler gets an empty
		// list at once and no query runs.
		if (procedureSignature == null) {
			parametersCapture.handler.invoke(new ArrayList<PropertyDescriptor>());
			return mainTask;
		}

		parametersCapture.procedure = SqlBasedDataSourceHelper.getProcedureName(procedureSignature);
		String procedureArgumentSignature = SqlBasedDataSourceHelper.getProcedureArgumentSignature(procedureSignature);
		
		SnowflakeSqlClient client = new SnowflakeSqlClient();
		// The query names INFORMATION_SCHEMA without a database, so it reads from the database set
		// on this client; PROCEDURE_CATALOG also pins it to the same name.
		client.setDatabase(database);
		
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT ARGUMENT_SIGNATURE ");
		queryBuilder.append("FROM INFORMATION_SCHEMA.PROCEDURES ");
		queryBuilder.append("WHERE PROCEDURE_CATALOG = " + client.generatePlatformSpecificPlaceholder(1) + " "); 
		queryBuilder.append("AND PROCEDURE_SCHEMA = " + client.generatePlatformSpecificPlaceholder(2) + " "); 
		queryBuilder.append("AND PROCEDURE_NAME = " + client.generatePlatformSpecificPlaceholder(3) + " ");
		// With a known argument signature only that overload is fetched. Without one, every
		// overload comes back and the callback must choose.
		if (!NativeStringUtility.isNullOrWhiteSpace(procedureArgumentSignature)) {
			queryBuilder.append("AND ARGUMENT_SIGNATURE = " + client.generatePlatformSpecificPlaceholder(4) + " ");
		}
		queryBuilder.append("ORDER BY ARGUMENT_SIGNATURE ASC");
		
		String query = NativeDataLayerUtility.getStringFromBuilder(queryBuilder);
		
		// Values bind to placeholders 1 to 4 in order, so this list must follow the same order and
		// condition as the WHERE clauses above.
		ArrayList queryParameters = new ArrayList<>();
		queryParameters.add(database);
		queryParameters.add(schema);
		queryParameters.add(parametersCapture.procedure);
		if (!NativeStringUtility.isNullOrWhiteSpace(procedureArgumentSignature)) {
			queryParameters.add(procedureArgumentSignature);
		}

		mainTask.addInternalTask(client.runMetadataQueryUsingPreparedStatements(context, requestContext, dataSource, parametersCapture.dsItem, query, queryParameters, false, 
			new DataLayerListSuccessBlock() {
					public void invoke(ArrayList dbResult)
					{
						// Each row holds one signature. An unparsable signature has already been
						// reported, so the callback just stops. With exactly one row, that
						// overload wins. Otherwise the first overload whose parameter names match
						// the item's stored parameter values wins.
						for (int i = 0; i < dbResult.size();i++) {
							ArrayList resultRow = (ArrayList)dbResult.get(i);							
							String signature = (String)resultRow.get(0);

							ArrayList<PropertyDescriptor> parameters = parseProcedureParametersFromSignature(signature, parametersCapture.errorHandler);
							if (parameters == null) {
								return;
							} else if (dbResult.size() == 1)
							{
								// If there is only one overload, return its parameters
								parametersCapture.handler.invoke(parameters);
								return;
							} else 
							{
								// In case there are more than one procedure overloads, match them by parameter names
								NativeTypedDictionary parametersValues = parametersCapture.dsItem.getParameters();
								if (checkIfProcedureParametersMatch(parameters, parametersValues)) 
								{
									parametersCapture.handler.invoke(parameters);
									return;
								} else {
									continue;
								}
							}
						}
						
						// Reached when no rows came back or no overload matched the item's
						// parameters.
						parametersCapture.errorHandler.invoke(new ReportPlusError("Could not find a definition for the procedure: " + parametersCapture.procedure));
					}}, 
					parametersCapture.errorHandler));
		
		return mainTask;
	}

	/**
	 * Matches only when both sides hold the same number of parameters and every name from the
	 * signature is a key of the item's values. Signature (A, B) matches values {A, B} but not {A},
	 * which fails on the count, and not {A, C}, which fails on B.
	 */
	private static boolean checkIfProcedureParametersMatch(ArrayList<PropertyDescriptor> parametersFromMetadata, NativeTypedDictionary parametersFromDataSourceItem) {
		if (parametersFromMetadata.size() != parametersFromDataSourceItem.getCount()) {
			return false;
		}
		
		for (int i = 0; i < parametersFromMetadata.size(); i++) {
			PropertyDescriptor param = parametersFromMetadata.get(i);
			
			if (!parametersFromDataSourceItem.containsKey(param.getName())) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns an empty list for a null, blank or "()" signature, and null after reporting an error
	 * when the text still has parentheses once the outer pair is removed. Each comma-separated
	 * part is trimmed and split on spaces into a name and a type: " Y NUMBER" gives a required
	 * DOUBLE1 parameter named Y.
	 */
	private static ArrayList<PropertyDescriptor> parseProcedureParametersFromSignature(String signature, DataLayerErrorBlock errorHandler) {
		ArrayList<PropertyDescriptor> parameters = new ArrayList<PropertyDescriptor>();
		
		String trimmed = signature != null ? NativeStringUtility.trim(signature) : signature;
		if (NativeStringUtility.isNullOrWhiteSpace(trimmed) || trimmed.equals("()")) {
			// if the signature does not contain parameters
			return parameters;
		}
		
		if (trimmed.startsWith("(") && trimmed.endsWith(")")) {
			trimmed = NativeStringUtility.substring(trimmed, 1, trimmed.length() - 2);
		}
		
		// A parenthesis left inside means a nested form, such as a type with a length, that this
		// split cannot read, so the caller is told to stop by the null return.
		if (trimmed.contains("(") || trimmed.contains(")")) {
			errorHandler.invoke(new ReportPlusError("Could not parse the procedure parameters signature: " + signature));
			return null;
		}

		String[] paramDefinitions = NativeStringUtility.split(trimmed, ",");
		for(int i = 0; i < paramDefinitions.length; i++) {
			String paramDefinition = NativeStringUtility.trim(paramDefinitions[i]);
			String[] paramDefinitionParts = NativeStringUtility.split(paramDefinition, " ");
			
			String paramName = paramDefinitionParts[0];
			String paramType = paramDefinitionParts[1];
			
			boolean required = true; // every procedure parameter is marked as required
			
			parameters.add(ProvidersHelper.createPropertyDescriptor(paramName, getParameterTypeFromTypeName(paramType), required));
		}
		
		return parameters;
	}
	
	/**
	 * Exact, case-sensitive match on the Snowflake type name. For example, TIMESTAMP_NTZ gives
	 * DATE_TIME, NUMBER gives DOUBLE1, and an unlisted type such as ARRAY falls back to STRING1.
	 */
	private static PropertyDescriptorType getParameterTypeFromTypeName(String typeName) {
		switch (typeName) {
		    case "VARCHAR":
				return PropertyDescriptorType.STRING1;
		    case "NUMBER":
		    case "FLOAT":
				return PropertyDescriptorType.DOUBLE1;
		    case "BOOLEAN":
				return PropertyDescriptorType.BOOL;
		    case "DATE":
				return PropertyDescriptorType.DATE;
		    case "TIME":
				return PropertyDescriptorType.TIME;
		    case "TIMESTAMP_NTZ":
		    case "TIMESTAMP_LTZ":
		    case "TIMESTAMP_TZ":
		    case "TIMESTAMP":
		    case "DATETIME":
				return PropertyDescriptorType.DATE_TIME;
			default:
				// Any other type is treated as a string
				return PropertyDescriptorType.STRING1;
		}
	}
}
