/*
 * Loads Appfigures report data into a dashboard data loader. It matches a data source item's path
 * against the "resources" and "tabularDataSources" lists of an AppFiguresConfiguration, builds a
 * request URL from the item's parameters, and turns the response into rows. loadData and
 * verifyConnection first obtain a token through WebBasedProvidersUtility.getTokenState and
 * continue in callbacks, so each public entry point returns its TaskHandle before any network work
 * completes. Paths with no configured column list are fetched as delimited text, saved to a
 * temporary file and handed to CsvParser. Paths with a columnsConfig get a preset schema and have
 * their JSON response walked key by key, with values written by column position.
 */
package com.lorvotor.reportplus.datalayer.providers.appfigures;

import com.lorvotor.controls.AppFiguresAccountInfoRequest;
import com.lorvotor.controls.AppFiguresPathRequest;
import com.lorvotor.controls.AppFiguresProductsRequest;
import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.DateUtility;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.controls.TokenObject;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderBaseDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.csv.CsvParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Appfigures provider class which loads Appfigures data from the server for visualization on a device.
 */
public class AppFiguresProvider extends BaseDataProvider {

	@Override
	public String getProviderKey()
	{
		return ProviderKeys.appFiguresProviderKey;
	}
	
	@Override
	public IMetadataProvider getMetadataProvider() {
		return new AppFiguresMetadataProvider();
	}
	
	/**
	 * Gets the provider Id
	 */
	public String getProviderId()
	{
		return "APPFIGURES";
	}
	
	/**
	 * Each of the four capability checks returns false for any data source, item, field or filter
	 * passed in.
	 */
	@Override
	public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		return false;
	}
	
	@Override
	public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field)
	{
		return false;
	}
	
	@Override
	public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		return false;
	}
	
	@Override
	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
	{
		return false;
	}

	/**
	 * Holds loadData's arguments so the anonymous callbacks can still reach them after loadData
	 * has returned.
	 */
	class LoadDataState
	{
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		TaskHandle taskHandle;
	}

	@Override
	public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final LoadDataState state = new LoadDataState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		// The handle is created here and returned at once, before the token lookup has finished,
		// so the caller holds it while the work is still pending.
		state.taskHandle = new TaskHandle();

		// The token lookup is asynchronous. If it fails, the error goes straight to errorHandler
		// and getDataRequest is never called.
		WebBasedProvidersUtility.getTokenState(state.context, state.request.getRequestContext(), state.request.getDataSource(), "AppFigures", new DataLayerObjectSuccessBlock()
		{
			@Override
			public void invoke(Object tokenStateObject) {
				// The cast relies on getTokenState passing a TokenState object to its success
				// block.
				TokenState tokenState = (TokenState) tokenStateObject;
				TokenObject afToken = tokenState.getToken();
				// Execute the actual data request
				AppFiguresProvider.this.getDataRequest(state.loader, state.context, state.request, afToken, new DataLayerSuccessBlock() {
					@Override
					public void invoke() {
						state.handler.invoke();
					}
				}, state.errorHandler, state.taskHandle);
			}
		}, state.errorHandler);

		return state.taskHandle;
	}

	class LoadDistinctValuesState
	{
		public DataLayerSuccessBlock handler;
	}

	@Override
	public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final LoadDistinctValuesState state = new LoadDistinctValuesState();
		state.handler = handler;
		TaskHandle taskHandle = new TaskHandle();

		// Unlike loadData, this path fetches no token. getDataRequest receives null and passes it
		// into whichever Appfigures request object it builds.
		getDataRequest(loader, context, request, null, new DataLayerSuccessBlock() {
			@Override
			public void invoke() {
				state.handler.invoke();
			}
		}, errorHandler, taskHandle);

		return taskHandle;
	}

	/**
	 * Carries verifyConnection's request and callbacks into the nested token and request
	 * callbacks.
	 */
	class VerifyConnectionState
	{
		public ProviderVerifyConnectionRequest request;
		public DataLayerSuccessBlock handler;
		TaskHandle mainTask;
		public DataLayerErrorBlock errorHandler;
	}
	
	@Override
	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final VerifyConnectionState state = new VerifyConnectionState();
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.mainTask = new TaskHandle();

		WebBasedProvidersUtility.getTokenState(context, state.request.getContext(), state.request.getDataSource(), "AppFigures", new DataLayerObjectSuccessBlock()
		{
			@Override
			public void invoke(Object tokenStateObject) {
				TokenState tokenState = (TokenState) tokenStateObject;

				// Verification is a single account-info request. Any successful response counts as
				// a working connection, and the returned object is not inspected.
				AppFiguresAccountInfoRequest afRequest = new AppFiguresAccountInfoRequest("verification", tokenState.getToken(), new RequestSuccessBlock() {
					@Override
					public void invoke(RequestBase request, Object object) {
						state.handler.invoke();
					}
				}, new RequestErrorBlock() {
					@Override
					public void invoke(RequestBase request, CloudError error) {
						// Failures are routed through handleError along with the data source id
						// and the task handle returned to the caller.
						WebBasedProvidersUtility.handleError(error, state.request.getDataSource().getId(), state.errorHandler, state.mainTask);
					}
				});

				AppFiguresProvider.this.executeReq(afRequest);
			}
		}, state.errorHandler);
		return state.mainTask;
	}

	/**
	 * Returns a list holding at most one column: the first schema column whose name equals
	 * fieldName, or an empty list if none matches.
	 */
	private ArrayList<TableSchemaColumn> filterSchema(ArrayList<TableSchemaColumn> schema, String fieldName)
	{
		ArrayList<TableSchemaColumn> filtered = new ArrayList<TableSchemaColumn>();

		for (TableSchemaColumn col : schema)
		{
			if(col.getName().equals(fieldName))
			{
				filtered.add(col);
				break;
			}
		}

		return filtered;
	}
	
	/**
	 * Follows chains of single-key objects down to the first level that has several keys. Only the
	 * first key at each level is examined. Example: {"a":{"b":{"x":1,"y":2}}} yields
	 * {"x":1,"y":2}. If the first value is not an object, as in {"x":1,"y":2}, the input itself is
	 * returned.
	 */
	private CPJSONObject getDetectedDepthObject(CPJSONObject jsonObject)
	{
		ArrayList keys = jsonObject.getKeys();
		CPJSONObject currentJsonObject = null;
		Object nextJsonObject = null;
		for (int i = 0; i < keys.size(); i++) 
		{
			if (currentJsonObject == null) 
			{
				// At the top level the value is read with resolveObjectForKey. Deeper levels use
				// resolveJSONForKey.
				nextJsonObject = jsonObject.resolveObjectForKey((String) keys.get(i));
			} 
			else 
			{
				nextJsonObject = currentJsonObject.resolveJSONForKey((String) keys.get(i));
			}
			
			if (nextJsonObject instanceof CPJSONObject && ((CPJSONObject) nextJsonObject).getKeys().size() == 1) 
			{
				currentJsonObject = (CPJSONObject) nextJsonObject;
				keys = currentJsonObject.getKeys();
				// Setting i to -1 makes the loop increment restart at index 0 over the keys of the
				// object just descended into.
				i = -1;
			}
			else
			{
				// A multi-key object becomes the result. Any other value leaves the last
				// single-key object, or null, in place.
				if (nextJsonObject instanceof CPJSONObject) {
					currentJsonObject = (CPJSONObject) nextJsonObject;
				}

				break;
			}
		}

		// Covers the cases where the first value was not an object or the input had no keys.
		if (currentJsonObject == null) 
		{
			currentJsonObject = jsonObject;
		}

		return currentJsonObject;
	}
	
	/**
	 * Resources are searched by "path" first, then tabular sources by "identifier". The first
	 * matching entry that has an "iterationDepth" key wins. A matching entry without that key does
	 * not stop the search, and 0 is returned when nothing matches.
	 */
	private int getIterationDepth(String path) {
		AppFiguresConfiguration afConfig = new AppFiguresConfiguration();
		ArrayList resources = (ArrayList<HashMap>) (afConfig.getAppFiguresSettings().resolveListForKey("resources"));
		ArrayList tabularDataSources = (ArrayList<HashMap>) (afConfig.getAppFiguresSettings().resolveListForKey("tabularDataSources"));

		for (int i = 0; i < resources.size(); i++) {
			HashMap resource = (HashMap) (resources.get(i));
			String pathElement = (String) (resource.get("path"));

			if (pathElement.equals(path) && resource.containsKey("iterationDepth")) {
				// toInt falls back to 0 when the configured value cannot be converted.
				return NativeDataLayerUtility.toInt((resource.get("iterationDepth")), 0);
			}
		}
		
		for (int t = 0; t < tabularDataSources.size(); t++) 
		{
			HashMap tabularSource = (HashMap) (tabularDataSources.get(t));
			String identifier = (String) (tabularSource.get("identifier"));

			if (identifier.equals(path) && tabularSource.containsKey("iterationDepth")) {
				return NativeDataLayerUtility.toInt((tabularSource.get("iterationDepth")), 0);
			}
		}

		return 0;
	}

	/**
	 * Uses the same lookup order as getIterationDepth. Returning "" when nothing is configured
	 * lets callers append the result to the path unconditionally.
	 */
	private String getPathSegmentParameters(String path) {
		AppFiguresConfiguration afConfig = new AppFiguresConfiguration();
		ArrayList resources = (ArrayList<HashMap>) (afConfig.getAppFiguresSettings().resolveListForKey("resources"));
		ArrayList tabularDataSources = (ArrayList<HashMap>) (afConfig.getAppFiguresSettings().resolveListForKey("tabularDataSources"));
		
		for (int i = 0; i < resources.size(); i++) {
			HashMap resource = (HashMap) (resources.get(i));
			String pathElement = (String) (resource.get("path"));

			if (pathElement.equals(path) && resource.containsKey("pathSegmentParameters")) {
				return (String) (resource.get("pathSegmentParameters"));
			}
		}

		for (int t = 0; t < tabularDataSources.size(); t++) 
		{
			HashMap tabularSource = (HashMap) (tabularDataSources.get(t));
			String identifier = (String) (tabularSource.get("identifier"));

			if (identifier.equals(path) && tabularSource.containsKey("pathSegmentParameters")) {
				return (String) (tabularSource.get("pathSegmentParameters"));
			}
		}
		
		return "";
	}
	
	/**
	 * Keeps only the part before the first 'T'. A value shaped like yyyy-MM-ddTHH:mm:ss becomes
	 * yyyy-MM-dd, and values without a 'T' are returned unchanged.
	 */
	private String sanitizeDate(String date) {

		if (!NativeStringUtility.contains(date, "T")) {
			return date;
		}

		String sanitizeDate = date;
		int endIndex = NativeStringUtility.indexOf(sanitizeDate, "T");
		sanitizeDate = NativeStringUtility.substring(sanitizeDate, 0, endIndex);
		return sanitizeDate;
	}
	
	/**
	 * Each item parameter either fills a matching {key} placeholder in the URL or is appended as a
	 * query pair, in the order getAllKeys returns them. Example: url "/x/{id}" with id=5,
	 * country=US and format "csv" gives "/x/5/?country=US&format=csv". With no appended pairs the
	 * result is "/x/5/?format=csv", and a null format adds nothing.
	 */
	private String addParametersToUrl(final ProviderBaseDataRequest request, String url, String format)
	{
		boolean containsParameters = false;
		
		String updatedUrl = url;
		NativeTypedDictionary parametersDict = request.getDataSourceItem().getParameters();
		ArrayList<String> keys = parametersDict.getAllKeys();
		for (int i = 0; i < keys.size(); i++) {
			String queryKey = keys.get(i);
			// The cast requires every parameter value to be a String.
			String queryValue = (String) (parametersDict.getObjectValue(queryKey));
			// Matching is case-insensitive, so keys such as startDate or EndDate have any time
			// part removed.
			if(NativeStringUtility.contains(StringHelper.toLowerCaseInvariant(queryKey), "date"))
			{
				queryValue = sanitizeDate(queryValue);
			}
			
			if(NativeStringUtility.contains(updatedUrl, "{" + queryKey + "}"))
			{
				updatedUrl = NativeStringUtility.replace(updatedUrl, "{" + queryKey + "}", queryValue);
			}
			else
			{
				// The first appended pair opens the query with "/?". Later pairs, including the
				// format, are joined with "&".
				updatedUrl += (!containsParameters) ? "/?" : "&";
				updatedUrl += queryKey + "=" + queryValue;
				if(!containsParameters)
				{
					containsParameters = true;
				}
			}
		}
		if (containsParameters && format != null) 
		{
			updatedUrl += "&format=" + format;
		}
		else if (!containsParameters && format != null) 
		{
			updatedUrl += "/?format=" + format;
		}
		
		return updatedUrl;
	}
	
	/**
	 * Columns are added in configuration order, and the JSON callbacks write values by that
	 * position. Name and title both come from "key". A missing "type" gives a string column, "1" a
	 * number and "2" a date-time. An entry with any other type adds no column at all.
	 */
	private void addPresetSchema(ArrayList columnsConfig, ArrayList<TableSchemaColumn> schema) {
		for (int j = 0; j < columnsConfig.size(); j++) {
			HashMap columnConfig = (HashMap) (columnsConfig.get(j));
			
			if(!columnConfig.containsKey("type"))
			{
				schema.add(new TableSchemaColumn((String) (columnConfig.get("key")), (String) (columnConfig.get("key")), DashboardDataType.STRING1));
			}
			else if (((String) (columnConfig.get("type"))).equals("1")) {
				schema.add(new TableSchemaColumn((String) (columnConfig.get("key")), (String) (columnConfig.get("key")), DashboardDataType.NUMBER));
			} else if (((String) (columnConfig.get("type"))).equals("2")) {
				schema.add(new TableSchemaColumn((String) (columnConfig.get("key")), (String) (columnConfig.get("key")), DashboardDataType.DATE_TIME));
			}
		}
	}

	/**
	 * Shared by the request callbacks in getDataRequest. row is used for resources and tabularRow
	 * for tabular sources. Each is a single reusable row that is refilled before every appendRow.
	 */
	class GetDataRequestState
	{
		public IDataLayerContext context;
		public IDataLoader loader;
		public ProviderBaseDataRequest request;
		public ArrayList<TableSchemaColumn> schema;
		public int iterationDepth;
		public DataLayerSuccessBlock successBlock;
		public IDataRow row;
		public IDataRow tabularRow;
		public DataLayerErrorBlock errorHandler;
	}

	/**
	 * Chooses one of four routes from the item's path: CSV with detected schema, products JSON,
	 * generic resource JSON, or tabular JSON. Each route ends by invoking successBlock after
	 * loader.finished, or errorHandler. The method itself returns as soon as the request is
	 * issued.
	 */
	private void getDataRequest(final IDataLoader loader, final IDataLayerContext context, final ProviderBaseDataRequest request, final TokenObject token, final DataLayerSuccessBlock successBlock, final DataLayerErrorBlock errorHandler, final TaskHandle taskHandle)
	{
		final GetDataRequestState state = new GetDataRequestState();
		state.loader = loader;
		state.context = context;
		state.request = request;
		state.successBlock = successBlock;
		state.errorHandler = errorHandler;
		state.schema = new ArrayList<TableSchemaColumn>();

		AppFiguresConfiguration afConfig = new AppFiguresConfiguration();
		ArrayList resources = (ArrayList<HashMap>) (afConfig.getAppFiguresSettings().resolveListForKey("resources"));
		ArrayList tabularDataSources = (ArrayList<HashMap>) (afConfig.getAppFiguresSettings().resolveListForKey("tabularDataSources"));
		
		String path = (String)(state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.pathPropertyName));
		// The check matches the text alone, but the replacement removes it only when a backslash
		// precedes it. The start and end dates are written into the item's parameters before the
		// URL is built from them.
		if(NativeStringUtility.contains(path, "all-time-totals"))
		{
			path = NativeStringUtility.replace(path, "\\all-time-totals", ""); 
			state.request.getDataSourceItem().getParameters().setObjectValue("startDate", DateUtility.getStringForLocalDate(NativeDateUtility.createDateForMonth(1, 1, 2012, 0, 0), "yyyy-MM-dd"));
			state.request.getDataSourceItem().getParameters().setObjectValue("endDate", DateUtility.getStringForLocalDate(NativeDateUtility.now(), "yyyy-MM-dd"));
		}
		// Both lookups use the path after the all-time-totals suffix has been stripped.
		String pathSegments = getPathSegmentParameters(path);
		state.iterationDepth = getIterationDepth(path);
		// The loop does not stop at a match, and the tabular loop below runs as well. A path
		// listed in both lists therefore issues two requests against the same loader.
		for (int i = 0; i < resources.size(); i++) {
			HashMap resource = (HashMap) (resources.get(i));
			String pathElement = (String) (resource.get("path"));

			if (pathElement.equals(path)) {
				if(!resource.containsKey("columnsConfig"))
				{
					// If no schema is defined in the configuration, let the CSV parser detect it
					if (path.equals("/products/mine/")) {
						// This branch compares against "/products/mine/" with a trailing slash,
						// while the JSON branch below compares against "/products/mine" without
						// one.
						AppFiguresProductsRequest productsRequest = new AppFiguresProductsRequest("products", token, "csv", new RequestSuccessBlock() {
							@Override
							public void invoke(RequestBase request, Object data) {
								String dataAsCsv = (String)(data);
								// save the data as a temp file and parse it as CSV
								String tempFilePath = NativeDataLayerUtility.saveTempFile("appfiguresdata.csv", dataAsCsv, false, state.errorHandler);
								InputStream inStream = NativeDataLayerUtility.openFile(tempFilePath, state.errorHandler);
								CsvParser csvparser = new CsvParser();
								// CsvParser takes over the loader and both callbacks, so schema
								// detection, row appending and the final success call all happen
								// inside it.
								csvparser.loadData(state.context, (ProviderDataRequest) state.request, com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource.create(inStream), state.loader, state.successBlock, state.errorHandler);
							}
						}, new RequestErrorBlock() {
							@Override
							public void invoke(RequestBase request, CloudError error) {
								state.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
							}
						});
						AppFiguresProvider.this.executeReq(productsRequest);
					} 
					else 
					{
						// The rewrite happens after the configuration lookups, so segment
						// parameters and iteration depth come from the "/iads" entry.
						if (path.equals("/iads")) 
						{
							path = "/reports/ads";
						}
						
						// "/events" is requested as tsv, but the response is still saved under the
						// same .csv name and given to CsvParser.
						String dataFormat = (path.equals("/events")) ? "tsv" : "csv";
						
						// For example, path "/sales" with segments "/dates" and a startDate
						// parameter becomes "/sales/dates/?startDate=...&format=csv".
						String fullPath = addParametersToUrl(state.request, path + pathSegments, dataFormat); 
						AppFiguresPathRequest pathRequest = new AppFiguresPathRequest("schema", token, fullPath, new RequestSuccessBlock() {
							@Override
							public void invoke(RequestBase request, Object data) {
								String dataAsCsv = (String) (data);
								String tempFilePath = NativeDataLayerUtility.saveTempFile("appfiguresdata.csv", dataAsCsv, false, state.errorHandler);

								InputStream inStream = NativeDataLayerUtility.openFile(tempFilePath, state.errorHandler);
								CsvParser csvparser = new CsvParser();
								csvparser.loadData(state.context, (ProviderDataRequest) state.request, com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource.create(inStream), state.loader, state.successBlock, state.errorHandler);
							}
						}, new RequestErrorBlock() {
							@Override
							public void invoke(RequestBase request, CloudError error) {
								state.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
							}
						});

						AppFiguresProvider.this.executeReq(pathRequest);
					}
				} else {
					ArrayList columnsConfig = (ArrayList<HashMap>) (resource.get("columnsConfig"));
					// Add the columns to the schema
					addPresetSchema(columnsConfig, state.schema);
					// prepare must run after the preset schema is complete, because the returned
					// row is shaped by that schema.
					state.row = state.loader.prepare(state.schema, state.context, state.errorHandler);

					if(path.equals("/products/mine"))
					{
						AppFiguresProductsRequest productsRequest = new AppFiguresProductsRequest("products", token, "json", new RequestSuccessBlock() {
							@Override
							public void invoke(RequestBase request, Object data) {
								// Each top-level key holds one product. The id is written to
								// column 0 as a number and the name to column 1, whatever the
								// configured columns are.
								CPJSONObject jsonObject = (CPJSONObject)(data);
								ArrayList keys = jsonObject.getKeys();
								for (int j = 0; j < keys.size(); j++) {
									CPJSONObject keyObject = jsonObject.resolveJSONForKey((String) (keys.get(j)));

									state.row.setNumericValue(0, NativeDataLayerUtility.toDouble(keyObject.resolveObjectForKey("id")));
									state.row.setStringValue(1, keyObject.resolveStringForKey("name"));
									// A false return from appendRow ends processing without
									// calling finished or successBlock.
									if (!state.loader.appendRow(state.errorHandler)) {
										return;
									}
								}
								// finished is called only after every row has been appended, and
								// successBlock runs only if it returns true.
								boolean result = state.loader.finished(false, state.errorHandler);
								if (!result) {
									return ;
								}

								state.successBlock.invoke();
							}
						}, new RequestErrorBlock() {
							@Override
							public void invoke(RequestBase request, CloudError error) {
								state.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
							}
						});
						AppFiguresProvider.this.executeReq(productsRequest);
					}
					else{
						String dataFormat = "json";
						String fullPath = addParametersToUrl(state.request, path + pathSegments, dataFormat); 

						AppFiguresPathRequest pathRequest = new AppFiguresPathRequest("schema", token, fullPath, new RequestSuccessBlock() {
							@Override
							public void invoke(RequestBase request, Object data) {
								CPJSONObject jsonObject = (CPJSONObject)(data);
								ArrayList keys = jsonObject.getKeys();
								for (int j = 0; j < keys.size(); j++) {
									CPJSONObject keyObject = getDetectedDepthObject(jsonObject.resolveJSONForKey((String) (keys.get(j))));
									for (int k = 0; k < state.schema.size(); k++) {
										TableSchemaColumn schemaColumn = (state.schema.get(k));
										if (schemaColumn.getType() == DashboardDataType.NUMBER) {
											state.row.setNumericValue(k, NativeDataLayerUtility.toDouble(keyObject.resolveObjectForKey(schemaColumn.getName())));
										} else {
											if(keyObject.containsKey(schemaColumn.getName()))
											{
												state.row.setStringValue(k, keyObject.resolveStringForKey(schemaColumn.getName()));
											}
											else
											{
												state.row.setNullValue(k);
											}
										}
									}
									if (!state.loader.appendRow(state.errorHandler)) {
										return;
									}
								}
								boolean result = state.loader.finished(false, state.errorHandler);
								if (!result) {
									return ;
								}

								state.successBlock.invoke();
							}
						}, new RequestErrorBlock() {
							@Override
							public void invoke(RequestBase request, CloudError error) {
								state.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
							}
						});

						AppFiguresProvider.this.executeReq(pathRequest);
					}
				}
			}
		}

		// Tabular sources are matched by "identifier" and always expect a preset column list.
		for (int t = 0; t < tabularDataSources.size(); t++) 
		{
			HashMap tabularSource = (HashMap) (tabularDataSources.get(t));
			String identifier = (String) (tabularSource.get("identifier"));

			if (identifier.equals(path)) 
			{
				if (!tabularSource.containsKey("columnsConfig")) {
					// A matching entry without columns reports an error, but the loop still goes
					// on to the remaining entries.
					state.errorHandler.invoke(new ReportPlusError("The path used is not yet supported."));
				} else {
					ArrayList columnsConfig = (ArrayList<HashMap>) (tabularSource.get("columnsConfig"));
					// Add the columns to the schema
					addPresetSchema(columnsConfig, state.schema);
					state.tabularRow = state.loader.prepare(state.schema, state.context, state.errorHandler);
					
					// do not supply this category to appfig api
					if (path.equals("/reviews\\reviews")) {
						path = "/reviews";
					}

					String dataFormat = "json";
					String fullPath = addParametersToUrl(state.request, path + pathSegments, dataFormat);

					AppFiguresPathRequest pathRequest = new AppFiguresPathRequest("schema", token, fullPath, new RequestSuccessBlock() {
						@Override
						public void invoke(RequestBase request, Object data) {
							CPJSONObject jsonObject = (CPJSONObject)(data);
							// At depth 2 only the first top-level key is used. Its value is
							// unwrapped, and each element of its "reviews" list becomes one row.
							if (state.iterationDepth == 2) 
							{
								ArrayList keys = jsonObject.getKeys();
								jsonObject = getDetectedDepthObject(jsonObject.resolveJSONForKey((String)(keys.get(0))));
								ArrayList reviewsListings = jsonObject.resolveListForKey("reviews");
								for (int j = 0; j < reviewsListings.size(); j++) 
								{
									CPJSONObject keyObject = CPJSONObject.createFromJSONObject(reviewsListings.get(j));
									for (int k = 0; k < state.schema.size(); k++) 
									{
										TableSchemaColumn schemaColumn = (state.schema.get(k));
										if (schemaColumn.getType() == DashboardDataType.NUMBER) 
										{
											state.tabularRow.setNumericValue(k, NativeDataLayerUtility.toDouble(keyObject.resolveObjectForKey(schemaColumn.getName())));
										}
										else if(schemaColumn.getType() == DashboardDataType.DATE_TIME)
										{
											// Date-time columns are parsed with the "dd-MMM-yyyy"
											// pattern only in this depth-2 branch. The other
											// branch writes them as strings.
											state.tabularRow.setDateValue(k, NativeDateUtility.parseString(keyObject.resolveStringForKey(schemaColumn.getName()), "dd-MMM-yyyy"));
										}
										else 
										{
											if(keyObject.containsKey(schemaColumn.getName()))
											{
												state.tabularRow.setStringValue(k, keyObject.resolveStringForKey(schemaColumn.getName()));
											}
											else
											{
												state.tabularRow.setNullValue(k);
											}
										}
									}
									if (!state.loader.appendRow(state.errorHandler)) 
									{
										return;
									}
								}
							} 
							else 
							{
								// Any other depth fills one row per top-level key, the same way as
								// the resource JSON route.
								ArrayList keys = jsonObject.getKeys();
								for (int j = 0; j < keys.size(); j++) 
								{
									CPJSONObject keyObject = getDetectedDepthObject(jsonObject.resolveJSONForKey((String)(keys.get(j))));
									for (int k = 0; k < state.schema.size(); k++) 
									{
										TableSchemaColumn schemaColumn = (state.schema.get(k));
										if (schemaColumn.getType() == DashboardDataType.NUMBER) 
										{
											state.tabularRow.setNumericValue(k, NativeDataLayerUtility.toDouble(keyObject.resolveObjectForKey(schemaColumn.getName())));
										} 
										else 
										{
											if(keyObject.containsKey(schemaColumn.getName()))
											{
												state.tabularRow.setStringValue(k, keyObject.resolveStringForKey(schemaColumn.getName()));
											}
											else
											{
												state.tabularRow.setNullValue(k);
											}
										}
									}
									if (!state.loader.appendRow(state.errorHandler)) 
									{
										return ;
									}
								}
							}
							// Reached by both depth branches once all rows are appended.
							// successBlock is skipped if finished returns false.
							boolean result = state.loader.finished(false, state.errorHandler);
							if (!result) {
								return;
							}

							state.successBlock.invoke();
						}
					}, new RequestErrorBlock() {
						@Override
						public void invoke(RequestBase request, CloudError error) {
							state.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
						}
					});

					AppFiguresProvider.this.executeReq(pathRequest);
				}
			}
		}
	}
}
