/*
 * Talks to the Amazon Athena JSON API through signed HTTP POSTs to list workgroups, data catalogs,
 * databases and tables, and to run a SQL query whose result rows are streamed into an IDataLoader.
 * Every call goes through performRequest, which builds the request from the stored credentials and
 * region and returns a TaskHandle whose block cancels that HTTP request. executeQuery chains
 * startQueryExecution, polling through waitForQueryToComplete every 500 ms, a first
 * getQueryResults page whose column metadata prepares the loader's row, and getNextQueryResults,
 * which follows NextToken pages until none remain and then finishes the loader. Each asynchronous
 * step keeps its captured values in a small state object, and the handles of later steps are added
 * to one main TaskHandle that the caller receives.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

import com.lorvotor.controls.AmazonClient;
import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.ISO8601DateParser;
import com.lorvotor.controls.ISO8601ParseReturnType;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.AuthenticationAws;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlDatabaseInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class AthenaClientAdapter
{
	/**
	 * Supplies the task executor used for the 500 ms polling delay and is passed to the loader
	 * when its row is prepared.
	 */
	private IDataLayerContext context;
	/**
	 * Sent as ResultConfiguration.OutputLocation in StartQueryExecution only when non-empty.
	 */
	private String outputLocation;
	/**
	 * Checked in performRequest: a null or empty region fails every request before any network
	 * call.
	 */
	private String region;
	private AuthenticationAws authenticationAws;
	
	/**
	 * Reads the region and output location from the data source's provider settings and combines
	 * them with the given credentials and context.
	 */
	public static AthenaClientAdapter create(BaseDataSource ds, AuthenticationAws authenticationAws, IDataLayerContext context)
	{
		String regionCfg = AthenaProviderModel.region(ds);
		AthenaClientAdapter client = new AthenaClientAdapter(AthenaProviderModel.outputLocation(ds), regionCfg, authenticationAws, context);
		return client;
	}
	
	public AthenaClientAdapter(String outputLocation, String region, AuthenticationAws authenticationAws, IDataLayerContext context)
	{
		this.outputLocation = outputLocation;
		this.region = region;
		this.authenticationAws = authenticationAws;
		this.context = context;
	}
	
	/**
	 * Lets the anonymous error and cancel blocks reach values that are set after the blocks are
	 * created.
	 */
	class PerformRequestState
	{
    	public Request request;
    	public DataLayerErrorBlock errorHandler;
	}
	
    /**
     * amzTarget picks the Athena operation and body is its JSON input. With no region,
     * errorHandler is called synchronously and an empty TaskHandle is returned, so successHandler
     * never runs on that path.
     */
    private TaskHandle performRequest(String amzTarget, CPJSONObject body, ObjectBlock successHandler, final DataLayerErrorBlock errorHandler)
    {
    	final PerformRequestState state = new PerformRequestState();
    	
    	state.errorHandler = errorHandler;
    	
    	String bodyStr = body.convertToString();
    	
	    if (StringHelper.isNullOrEmpty(region)) {
		    state.errorHandler.invoke(new ReportPlusError("Region is missing. Please provide a valid Region."));
		    return new TaskHandle();
	    }
    	
    	// A new AmazonClient is built for each request from the key, secret, session token and
    	// region held in this adapter.
    	AmazonClient amazonClient = new AmazonClient(authenticationAws.getKey(), authenticationAws.getSecret(), authenticationAws.getSessionToken(), region);
    	// All operations POST to the endpoint root; the operation is chosen only by the
    	// X-Amz-Target header, with the body sent as JSON 1.1.
    	HttpRequestBuilder b = amazonClient.createRequestBuilder("athena")
    			.setURL(amazonClient.getEndpointUrl("athena") + "/")
    	    	.setHttpMethod(SessionHTTPMethod.POST)
    	    	.addHeader("X-Amz-Target", amzTarget)
    	    	.addHeader("x-amz-api-version", "2017-05-18")
    	    	.setContentType("application/x-amz-json-1.1; charset=utf-8")
    	    	.setBody(bodyStr)
    			;
        b.setSuccessHandler(successHandler);
        // Messages containing UnrecognizedClientException or InvalidSignatureException are
        // replaced by one generic credentials message; any other message, including a null or
        // empty one, is passed on unchanged.
        b.setErrorHandler(new CloudErrorBlock() {
			
			@Override
			public void invoke(CloudError cloudError) {
				String userMessage = cloudError.getErrorMessage();
				if (!StringHelper.isNullOrEmpty(cloudError.getErrorMessage()) && 
						(NativeStringUtility.contains(cloudError.getErrorMessage(), "UnrecognizedClientException")||
								NativeStringUtility.contains(cloudError.getErrorMessage(), "InvalidSignatureException"))) {
					  userMessage = "Request or authentication failed. Please verify AWS credentials, region and permissions for Athena.";
				}
				state.errorHandler.invoke(new ReportPlusError(userMessage));
			}
		});
        // The request is stored before the TaskHandle is built, so the cancel block always has a
        // request to cancel.
        state.request = b.buildAndExecute();
        
    	return new TaskHandle(new DataLayerAsyncBlock() {
			
			@Override
			public void invoke() {
		    	state.request.cancel();
			}
		});
    }
    
	class ListWorkGroupsState
	{
    	public DataLayerListSuccessBlock handler;
	}
    /**
     * Requests at most 50 workgroups and hands the caller their Name strings in response order;
     * only this first page is read, a NextToken in the response is not followed.
     */
    public TaskHandle listWorkGroups(DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
    	final ListWorkGroupsState state = new ListWorkGroupsState();
    	state.handler = handler;

        CPJSONObject body = new CPJSONObject();
        body.setValueForKey("MaxResults", 50);

        return performRequest("AmazonAthena.ListWorkGroups", body, new ObjectBlock() {
			
			@Override
			public void invoke(Object responseObject) {
                ArrayList listOfNames = new ArrayList<String>();

                CPJSONObject response = (CPJSONObject) responseObject;
		        ArrayList entries = response.resolveListForKey("WorkGroups");
                for (int i = 0; i < entries.size(); i++) {
                    CPJSONObject entry = CPJSONObject.createFromJSONObject(entries.get(i));
                    listOfNames.add(entry.resolveStringForKey("Name"));
                }
		        state.handler.invoke(listOfNames);
			}
		}, errorHandler);
    	
    }

	class ListDataCatalogsState
	{
    	public DataLayerListSuccessBlock handler;
	}
    /**
     * Same pattern as listWorkGroups: up to 50 entries from DataCatalogsSummary, reduced to their
     * CatalogName strings.
     */
    public TaskHandle listDataCatalogs(DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
    	final ListDataCatalogsState state = new ListDataCatalogsState();
    	state.handler = handler;
        CPJSONObject body = new CPJSONObject();
        body.setValueForKey("MaxResults", 50);
        return performRequest("AmazonAthena.ListDataCatalogs", body, new ObjectBlock() {
			
			@Override
			public void invoke(Object dataObj) {
		        CPJSONObject parsed = (CPJSONObject) dataObj;
		        ArrayList parsedEntries = parsed.resolveListForKey("DataCatalogsSummary");
		        ArrayList result = new ArrayList<String>();

		        for (int i = 0; i < parsedEntries.size(); i++) {
		        	CPJSONObject parsedEntry = CPJSONObject.createFromJSONObject(parsedEntries.get(i));
		        	result.add(parsedEntry.resolveStringForKey("CatalogName"));
		        };

		        state.handler.invoke(result);
			}
		}, errorHandler);
    }

	class ListDatabasesState
	{
    	public DataLayerListSuccessBlock handler;
	}
    /**
     * Lists up to 50 databases of the given catalog and wraps each Name in a SqlDatabaseInfo.
     */
    public TaskHandle listDatabases(String dataCatalog, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
    	final ListDatabasesState state = new ListDatabasesState();
    	state.handler = handler;
        CPJSONObject body = new CPJSONObject();
        body.setValueForKey("CatalogName", dataCatalog);
        body.setValueForKey("MaxResults", 50);
        return performRequest("AmazonAthena.ListDatabases", body, new ObjectBlock() {
			
			@Override
			public void invoke(Object dataObj) {
		        CPJSONObject parsed = (CPJSONObject) dataObj;
		        ArrayList parsedEntries = parsed.resolveListForKey("DatabaseList");
		        ArrayList result = new ArrayList<String>();

		        for (int i = 0; i < parsedEntries.size(); i++) {
		        	CPJSONObject parsedEntry = CPJSONObject.createFromJSONObject(parsedEntries.get(i));
		        	result.add(new SqlDatabaseInfo(parsedEntry.resolveStringForKey("Name")));
		        };

		        state.handler.invoke(result);		
			}
		}, errorHandler);
    }

	class ListTablesState
	{
    	public DataLayerListSuccessBlock handler;
    	public String database;
	}
    /**
     * The database name is kept in state so every SqlElementInfo built in the callback carries it.
     * A TableType of VIRTUAL_VIEW maps to VIEW; any other value, for example EXTERNAL_TABLE, maps
     * to TABLE.
     */
    public TaskHandle listTables(String dataCatalog, String database, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
    	final ListTablesState state = new ListTablesState();
    	state.database = database;
    	state.handler = handler;
        CPJSONObject body = new CPJSONObject();
        body.setValueForKey("CatalogName", dataCatalog);
        body.setValueForKey("DatabaseName", state.database);
        body.setValueForKey("MaxResults", 50);
        
        return performRequest("AmazonAthena.ListTableMetadata", body, new ObjectBlock() {
			
			@Override
			public void invoke(Object dataObj) {
		        CPJSONObject parsed = (CPJSONObject) dataObj;
		        ArrayList parsedEntries = parsed.resolveListForKey("TableMetadataList");
		        ArrayList result = new ArrayList<SqlElementInfo>();

		        for (int i = 0; i < parsedEntries.size(); i++) {
		        	CPJSONObject parsedEntry = CPJSONObject.createFromJSONObject(parsedEntries.get(i));
		        	result.add(new SqlElementInfo(parsedEntry.resolveStringForKey("Name"), state.database, 
		        			"VIRTUAL_VIEW".equals(parsedEntry.resolveStringForKey("TableType")) ? SqlElementType.VIEW : SqlElementType.TABLE));
		        };

		        state.handler.invoke(result);		
			}
		}, errorHandler);
    }

	/**
	 * strongMe holds this adapter so the nested callbacks can call its private paging and polling
	 * methods.
	 */
	class ExecuteQueryState
	{
    	public DataLayerSuccessBlock handler;
    	public DataLayerErrorBlock errorHandler;
    	public String queryExecutionId;
    	public IDataLoader loader;
    	public TaskHandle mainTaskHandle;
    	public AthenaClientAdapter strongMe;
	}

    /// <summary>
    /// Start the query execution and wait until it succeeds.
    /// Then get the result and call appendRow on the loader.
    /// </summary>
    public TaskHandle executeQuery(String dataCatalog, String database, String query, String workgroup, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
    	// The caller's handler runs only after every page is appended and the loader reports a
    	// successful finish; each failure goes to errorHandler and stops the chain.
    	final ExecuteQueryState state = new ExecuteQueryState();
    	state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// Used only for the StartQueryExecution call. If the error message parses as JSON with
		// AthenaErrorCode INVALID_INPUT, a localized Athena_InvalidLocation message replaces it;
		// otherwise the error is passed on as is. Later steps report to the caller's errorHandler
		// directly.
		DataLayerErrorBlock internalErrorHandler = new DataLayerErrorBlock() {
			
			@Override
			public void invoke(ReportPlusError error) {
                if (error != null && !CPStringUtility.isNullOrEmpty(error.getErrorMessage())) {
                    HashMap errorDic = NativeJSONUtility.deserialize(error.getErrorMessage());
                    if (errorDic != null && errorDic.containsKey("AthenaErrorCode") && ((String)errorDic.get("AthenaErrorCode")).equals("INVALID_INPUT")) {
    					state.errorHandler.invoke(new ReportPlusError(NativeDataLayerLocalizeUtil.localize("Athena_InvalidLocation")));
    					return;
                    }
                }
    			state.errorHandler.invoke(error);
			}
		};
		
		// Created empty so it can be handed to the polling and paging steps, which add their own
		// handles to it as they start.
		state.mainTaskHandle = new TaskHandle();
		
    	state.strongMe = this;
		// Success yields the QueryExecutionId, which is stored in state and reused by every later
		// poll and page request.
		TaskHandle th = this.startQueryExecution(dataCatalog, database, query, workgroup, new ObjectBlock() {
			
			@Override
			public void invoke(Object queryExecutionIdObj) {
				state.queryExecutionId = (String)queryExecutionIdObj;
				
                // wait for the result
				state.strongMe.waitForQueryToComplete(state.queryExecutionId, new ObjectBlock() {

					@Override
					public void invoke(Object queryStateObj) {
						// Runs only once the query state is SUCCEEDED; the first page is fetched
						// with a null NextToken.
						TaskHandle qrTh = state.strongMe.getQueryResults(state.queryExecutionId, new ObjectBlock() {
							
							@Override
							public void invoke(Object dataO) {
								CPJSONObject data = (CPJSONObject) dataO;
								// A row already prepared by the loader is reused; otherwise the
								// row is prepared from this page's column metadata. A null from
								// prepare stops the chain without calling the success handler.
								IDataRow dataRow = state.loader.getPreparedRow();
								
								if (dataRow == null) {
									ArrayList<TableSchemaColumn> loaderCols = loaderCols(data);
									dataRow = state.loader.prepare(loaderCols, context, state.errorHandler);
									if (dataRow == null) {
										return;
									}
								}
									
								// firstPage is true here so appendRows skips row 0 of the first
								// page, which in Athena results holds the column labels rather
								// than data.
								state.strongMe.getNextQueryResults(state.queryExecutionId, data, true, dataRow, state.loader, new DataLayerSuccessBlock() {
									
									@Override
									public void invoke() {
										// finish loading
										boolean finishedOK = state.loader.finished(false, state.errorHandler);
										// finished is called with false; if it reports failure the
										// caller's handler is not invoked.
										if (!finishedOK) {
											return;
										}
										state.handler.invoke();
									}
								}, state.errorHandler, state.mainTaskHandle);
							}
						}, state.errorHandler, null);
						// The first page's handle is added after getQueryResults returns,
						// alongside the handles of the poll requests.
						state.mainTaskHandle.addInternalTask(qrTh);
					}}, state.errorHandler, state.mainTaskHandle);
			}}, internalErrorHandler);
		// The start request's handle is added only after the call returns, since the main handle
		// had to exist before the callbacks were built.
		state.mainTaskHandle.addInternalTask(th);
		
		return state.mainTaskHandle;
    }

    class GetNextQueryResultsState
    {
    	public DataLayerSuccessBlock handler;
    	public DataLayerErrorBlock errorHandler;
    	public String queryExecutionId;
    	public TaskHandle mainTaskHandle;    	
    	public AthenaClientAdapter strongMe;
    	public IDataLoader loader;
    	public IDataRow dataRow;
    }
    /**
     * Appends one page, then recurses once per NextToken: each following page is fetched and
     * passed back here with firstPage false. Trace for three pages: page one appends rows 1
     * onward, page two appends all of its rows, page three has no NextToken and calls handler.
     * Each page request's handle joins mainTaskHandle.
     */
    private void getNextQueryResults(String queryExecutionId, final CPJSONObject data, boolean firstPage, IDataRow dataRow, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler, TaskHandle mainTaskHandle) {
    	final GetNextQueryResultsState state = new GetNextQueryResultsState();
    	state.queryExecutionId = queryExecutionId;
    	state.dataRow = dataRow;
    	state.loader = loader;
    	state.handler = handler;
    	state.errorHandler = errorHandler;
    	state.mainTaskHandle = mainTaskHandle;
    	
    	// process the data and call appendRow on the loader
		boolean appendedOk = appendRows(state.loader, data, state.dataRow, firstPage, state.errorHandler);
		if (!appendedOk) {
			return;
		}
	
		// An absent NextToken ends paging; this is the only path that reports success.
		String nextToken = data.resolveStringForKey("NextToken");
		if (nextToken == null) {
	        state.handler.invoke();				// finished
	        return;
	    }
	    	
		// Set only on the path that fetches another page, where the callback needs it.
		state.strongMe = this;
		TaskHandle qrTh = this.getQueryResults(state.queryExecutionId, new ObjectBlock() {
			
			@Override
			public void invoke(Object nextDataO) {
				CPJSONObject nextData = (CPJSONObject)nextDataO;
				state.strongMe.getNextQueryResults(state.queryExecutionId, nextData, false, state.dataRow, state.loader, state.handler, state.errorHandler, state.mainTaskHandle);
			}}, state.errorHandler, nextToken);
		state.mainTaskHandle.addInternalTask(qrTh);
    }

    /// <summary>
    /// Call appendRow on the loader for all rows in the data
    /// </summary>
    private static boolean appendRows(IDataLoader loader, CPJSONObject data, IDataRow dataRow, boolean skipFirstRow, DataLayerErrorBlock errorHandler) {
        // get result set
        CPJSONObject resultSet = data.resolveJSONForKey("ResultSet");
        // Column types come from ResultSetMetadata.ColumnInfo and are matched to cells by index,
        // so cell n of every row is converted using the type of column n.
        CPJSONObject resultSetMetadata = resultSet.resolveJSONForKey("ResultSetMetadata");
        ArrayList columnInfos = resultSetMetadata.resolveListForKey("ColumnInfo");

        ArrayList rows = resultSet.resolveListForKey("Rows");

        // With skipFirstRow true a page holding one row appends nothing; with false every row is
        // appended.
        int initialRow = skipFirstRow ? 1 : 0;
        for (int rowN = initialRow; rowN < rows.size(); rowN++) {
            CPJSONObject row = CPJSONObject.createFromJSONObject(rows.get(rowN));
            int col = 0;
            ArrayList rowData = row.resolveListForKey("Data");

            // The row was prepared from loaderCols, one field per ColumnInfo entry, so the cell
            // count read per row follows that field count.
            int fieldCount = dataRow.getFieldCount();
            for (int n = 0; n < fieldCount; n++) {
                CPJSONObject d = CPJSONObject.createFromJSONObject(rowData.get(n));
                CPJSONObject columnInfo = CPJSONObject.createFromJSONObject(columnInfos.get(n));

                // col advances in step with n, so each value lands in the field of the same index
                // as its column info.
                setValue(dataRow, col, columnInfo.resolveStringForKey("Type"), d.resolveStringForKey("VarCharValue"));
                col++;
            }

            // add the row
            if (!loader.appendRow(errorHandler)) {
            	// The loader's failure stops the page at once; rows already appended stay in the
            	// loader.
            	return false;
            }
            // Clearing is needed because setValue leaves a field untouched when VarCharValue is
            // null; without it a missing cell would keep the previous row's value.
            dataRow.clear();
        }
        
        return true;
    }

    /**
     * Builds one TableSchemaColumn per ColumnInfo entry from its Name, Label and mapped Type, in
     * metadata order.
     */
    private static ArrayList<TableSchemaColumn> loaderCols(CPJSONObject data) {
        ArrayList<TableSchemaColumn> loaderCols = new ArrayList<TableSchemaColumn>();
        
        // get columns
	    CPJSONObject resultSet = data.resolveJSONForKey("ResultSet");
        ArrayList columnInfos = resultSet.resolveJSONForKey("ResultSetMetadata").resolveListForKey("ColumnInfo");
        
        for (int i = 0; i < columnInfos.size(); i++) {
	        CPJSONObject azCol = CPJSONObject.createFromJSONObject(columnInfos.get(i));
	        TableSchemaColumn col = new TableSchemaColumn(azCol.resolveStringForKey("Name"), azCol.resolveStringForKey("Label"), mapType(azCol.resolveStringForKey("Type")));
	        loaderCols.add(col);
        }

        return loaderCols;
    }

    /**
     * A null VarCharValue, which Athena sends for SQL NULL cells, leaves the field unset.
     * Examples: decimal "12.50" becomes 12.5; a numeric text that does not parse becomes NaN;
     * boolean "true" becomes 1 and any other text, including "TRUE", becomes 0; a date that fails
     * to parse becomes a null value; any other type, such as array, is stored as its text.
     */
    private static void setValue(IDataRow dataRow, int i,
			String type, String varCharValue) {
		if (varCharValue == null) {
			// leave the field unset
			return;
		}
		
        if (type.equals("varchar")) {
            dataRow.setStringValue(i, varCharValue);
        }
        else if (type.equals("timestamp") || type.equals("date") || type.equals("time")) {
        	// Date, time and timestamp text all go through the ISO 8601 parser; anything other
        	// than a Calendar result is treated as unparsable.
        	Object dtObj = ISO8601DateParser.tryParse(varCharValue, ISO8601ParseReturnType.DATE);
        	if (dtObj instanceof Calendar) {
        		dataRow.setDateValue(i, (Calendar)dtObj);
        	}
        	else {
        		dataRow.setNullValue(i);
        	}
        }
        else if (isNumericType(type)) {
        	// NaN is the fallback passed to convertToDouble, so unparsable numeric text is stored
        	// as NaN rather than rejected.
        	double dbl = NativeStringUtility.convertToDouble(varCharValue, Double.NaN);
        	dataRow.setNumericValue(i, dbl);
        }
        else if (type.equals("boolean")) {
        	// Booleans are stored as numbers so they match the NUMBER column type that mapType
        	// gives them.
        	dataRow.setNumericValue(i, "true".equals(varCharValue) ? 1 : 0);
        }
        else {
            dataRow.setStringValue(i, varCharValue);
        }
	}

	/**
	 * Exact, case-sensitive match against seven Athena type names; a type string with parameters
	 * would not match and is handled as text.
	 */
	private static boolean isNumericType(String type) {
		return type.equals("double") || type.equals("bigint") || type.equals("tinyint") ||
				type.equals("smallint") || type.equals("integer") || type.equals("float") || type.equals("decimal");
	}

	/**
	 * Must stay in line with setValue: each type name mapped here to DATE, DATE_TIME, TIME or
	 * NUMBER is the one that setValue converts to that kind of value. The first four checks use
	 * the constant's equals, so a null type reaches the boolean check before any dereference.
	 */
	private static DashboardDataType mapType(String type) {
        if ("varchar".equals(type)) {
            return DashboardDataType.STRING1;
        }
        if ("date".equals(type)) {
            return DashboardDataType.DATE;
        }
        if ("timestamp".equals(type)) {
            return DashboardDataType.DATE_TIME;
        }
        if ("time".equals(type)) {
            return DashboardDataType.TIME;
        }
        if (type.equals("boolean") || isNumericType(type)) {
            return DashboardDataType.NUMBER;
        }
        
        // any other type is treated as string
        return DashboardDataType.STRING1;
    }

	class StartQueryExecutionState 
	{
    	public ObjectBlock successHandler;
	}
	
	/**
	 * A fresh ClientRequestToken is generated on each call, so Athena treats every call as a new
	 * execution rather than a retry of an earlier one. WorkGroup and ResultConfiguration are added
	 * only when non-empty, leaving those settings to Athena's defaults.
	 */
	private TaskHandle startQueryExecution(String dataCatalog, String database, String query, String workgroup, ObjectBlock successHandler, DataLayerErrorBlock errorHandler) {
		final StartQueryExecutionState state = new StartQueryExecutionState();
		state.successHandler = successHandler;
		
	    CPJSONObject body = new CPJSONObject();
	    body.setValueForKey("ClientRequestToken", NativeStringUtility.generateUID());

	    CPJSONObject queryExecutionContext = new CPJSONObject();
	    queryExecutionContext.setValueForKey("Catalog", dataCatalog);
	    queryExecutionContext.setValueForKey("Database", database);
	    body.setJSONForKey("QueryExecutionContext", queryExecutionContext);

	    body.setValueForKey("QueryString", query);

        if (!CPStringUtility.isNullOrEmpty(workgroup)) {
            body.setValueForKey("WorkGroup", workgroup);
        }

        if (!CPStringUtility.isNullOrEmpty(outputLocation)) {
            CPJSONObject resultConfiguration = new CPJSONObject();
            resultConfiguration.setValueForKey("OutputLocation", outputLocation);
            body.setJSONForKey("ResultConfiguration", resultConfiguration);
        }
	    
	    return performRequest("AmazonAthena.StartQueryExecution", body, new ObjectBlock() {
			
			@Override
			public void invoke(Object dataObj) {
		        CPJSONObject json = (CPJSONObject) dataObj;
		        // The caller's handler receives only the QueryExecutionId string, not the whole
		        // response.
		        state.successHandler.invoke(json.resolveStringForKey("QueryExecutionId"));
			}
		}, errorHandler);
    }

    class WaitForQueryToCompleteState
    {
    	public ObjectBlock successHandler;
    	public DataLayerErrorBlock errorHandler;
    	public String queryExecutionId;
    	public TaskHandle outerHandle;
    }
    /**
     * Polls GetQueryExecution until the state is final. Every poll request and every delay timer
     * is added to outerHandle, so the caller's handle collects all of them.
     */
    private void waitForQueryToComplete(final String queryExecutionId, ObjectBlock successHandler, DataLayerErrorBlock errorHandler, final TaskHandle outerHandle) {
    	final WaitForQueryToCompleteState state = new WaitForQueryToCompleteState();
    	state.queryExecutionId = queryExecutionId;
    	state.successHandler = successHandler;
    	state.errorHandler = errorHandler;
    	state.outerHandle = outerHandle;
    	
    	TaskHandle th = getQueryExecution(state.queryExecutionId, new ObjectBlock() {
			
			@Override
			public void invoke(Object dataO) {
		        CPJSONObject parsedResponse = (CPJSONObject) dataO;
		        // The state and optional reason are read from QueryExecution.Status of the
		        // response.
		        CPJSONObject queryExecutionStatus = parsedResponse.resolveJSONForKey("QueryExecution").resolveJSONForKey("Status");
		        String queryState = queryExecutionStatus.resolveStringForKey("State");

		        // A query cancelled by Athena (e.g. over the workgroup's data limit) ends as a failed one.
		        if (queryState.equals("FAILED") || queryState.equals("CANCELLED")) {
		        	
		        	// Without a StateChangeReason the message falls back to the state itself, for
		        	// example "Query CANCELLED".
		        	String msg = queryExecutionStatus.resolveStringForKey("StateChangeReason");
		        	if (msg == null) {
		        		msg = "Query " + queryState;
		        	}
		        	state.errorHandler.invoke(new ReportPlusError(msg));
		        	return;
		        }
		        else if (queryState.equals("SUCCEEDED")) {
		        	// success
		        	state.successHandler.invoke(queryState);
		        	// The success handler gets the state string SUCCEEDED; executeQuery does not
		        	// read it.
		        	return;
		        }
		        
		        // still in progress: poll again, neither success nor error handler is called yet
		        if (queryState.equals("RUNNING") || queryState.equals("QUEUED")) {
		    		// invoke back after 500 ms
		        	TaskHandle executorTaskHandle = context.getTaskExecutor().executeAsync(500, new DataLayerAsyncBlock() {
						
						@Override
						public void invoke() {
			                waitForQueryToComplete(state.queryExecutionId, state.successHandler, state.errorHandler, state.outerHandle);
						}
					}, state.errorHandler);
		        	// The timer's handle joins the outer handle so the pending delay is held
		        	// together with the other steps.
		        	state.outerHandle.addInternalTask(executorTaskHandle);
		        }
		        else {
		        	// Any other state is reported as an error, not polled.
		        	state.errorHandler.invoke(new ReportPlusError("Unknown query state: " + queryState));
		        }
			}}, state.errorHandler);
    	
    	// Added after the call returns; the callback above may have added a timer handle for the
    	// next poll as well.
    	state.outerHandle.addInternalTask(th);
    }

    class GetQueryExecutionState
    {
    	public ObjectBlock successHandler;
    }
    /**
     * Passes the raw GetQueryExecution response on unchanged; parsing is left to
     * waitForQueryToComplete.
     */
    private TaskHandle getQueryExecution(String queryExecutionId, ObjectBlock successHandler, DataLayerErrorBlock errorHandler) {
    	final GetQueryExecutionState state = new GetQueryExecutionState();
    	state.successHandler = successHandler;
    	CPJSONObject body = new CPJSONObject();
        body.setValueForKey("QueryExecutionId", queryExecutionId);
        return performRequest("AmazonAthena.GetQueryExecution", body, new ObjectBlock() {
			
			@Override
			public void invoke(Object dataO) {
				state.successHandler.invoke(dataO);
			}}, errorHandler);
        
    }

    class GetQueryResultsState
    {
    	public ObjectBlock successHandler;
    }
    /**
     * Asks for up to 1000 rows per page. nextToken is null for the first page and carries the
     * previous page's NextToken afterwards; the raw response is handed on unchanged.
     */
    private TaskHandle getQueryResults(String queryExecutionId, ObjectBlock successHandler, DataLayerErrorBlock errorHandler, String nextToken) {
    	final GetQueryResultsState state = new GetQueryResultsState();
    	state.successHandler = successHandler;
    	CPJSONObject body = new CPJSONObject();
        body.setValueForKey("QueryExecutionId", queryExecutionId);
        body.setValueForKey("MaxResults", 1000);
        body.setValueForKey("NextToken", nextToken);
        return performRequest("AmazonAthena.GetQueryResults", body, new ObjectBlock() {
			
			@Override
			public void invoke(Object dataO) {
				state.successHandler.invoke(dataO);
			}}, errorHandler);
    }

}
