/*
 * Runs SQL against data.world and lists a user's datasets and a dataset's tables, all over HTTP.
 * Each public entry point first gets a token state from WebBasedProvidersUtility.getTokenState for
 * "data.world". Only inside that callback does it build and send the real request with the token.
 * Per-call values sit in small holder objects that the anonymous callbacks capture, so later
 * stages read them after the caller has returned. Request failures are turned into ReportPlusError
 * values keyed by the data source id. The query and dataset-paging paths attach a task that
 * cancels their running request to the handle they return.
 */
package com.lorvotor.reportplus.datalayer.providers.datadotworld;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.DataDotWorldRequests;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.ProcessResponseStreamBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.csv.CsvParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DataDotWorldClient {
	private static ILogger logger = LoggerFactory.getInstance().getLogger("DataDotWorldClient");
	
	/**
	 * Holds the caller's callback so the token block below can forward to it.
	 */
	static class TokenStateHolder {
		public DataLayerObjectSuccessBlock callback;
	}

	/**
	 * Delegates token lookup for "data.world" and passes the resulting object through unchanged.
	 * Callers cast it to TokenState. Token failures reach errorHandler directly, without wrapping.
	 */
	private static TaskHandle tokenState(final IDataLayerContext context, final IDataLayerRequestContext requestContext,  final BaseDataSource dataSource, DataLayerObjectSuccessBlock callback, final DataLayerErrorBlock errorHandler) {
		final TokenStateHolder state = new TokenStateHolder();
		state.callback = callback;
		
		return WebBasedProvidersUtility.getTokenState(context, requestContext, dataSource, "data.world", new DataLayerObjectSuccessBlock() {
			public void invoke(Object tokenStateObject) {
				state.callback.invoke(tokenStateObject);
			}
		}, errorHandler);
	}

	static class RunQueryState {
		public TaskHandle task;
		public IDataLayerContext context;
		public IDataLayerRequestContext requestContext;
		public String query;
		public BaseDataSource ds;
		public BaseDataSourceItem dsItem;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Works in two stages. It fetches the token first, then calls the private overload with it.
	 * Both the token task and the query task are collected under the one handle returned here.
	 */
	public static TaskHandle runQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, String query, BaseDataSource ds, BaseDataSourceItem dsItem, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final RunQueryState state = new RunQueryState();
		
		state.context = context;
		state.requestContext = requestContext;
		state.query = query;
		state.ds = ds;
		state.dsItem = dsItem;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;

		state.task = new TaskHandle();
		TaskHandle rbTask = tokenState(state.context, state.requestContext, state.ds, new DataLayerObjectSuccessBlock() {
			public void invoke(Object ts) {				
				// The query task is created, and attached to the outer handle, only once a token
				// has arrived.
				state.task.addInternalTask(runQuery(state.context, state.requestContext, state.query, (TokenState) ts, state.ds, state.dsItem, state.loader, state.handler, state.errorHandler));
			}
		}, state.errorHandler);

		state.task.addInternalTask(rbTask);
		
		return state.task;
	}
	
	static class RunQueryParseState {
		public ReportPlusError parseError;
		public Request request;	
		public BaseDataSource ds;
	    public DataLayerSuccessBlock handler;
	    public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * POSTs a JSON body holding the query and includeTableSchema=true to /sql/{owner}/{datasetId},
	 * asking for text/csv back. The response stream is fed into CsvParser, which fills the loader.
	 * The HTTP request counts as finished only when the stream callback is invoked.
	 */
	private static TaskHandle runQuery(IDataLayerContext context, final IDataLayerRequestContext requestContext, String query, final TokenState tokenState, 
			final BaseDataSource ds, final BaseDataSourceItem dsItem, final IDataLoader loader, 
			DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		RunQueryParseState state = new RunQueryParseState();

		state.ds = ds;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		String owner = DataDotWorldProviderModel.owner(dsItem);
		String datasetId = DataDotWorldProviderModel.datasetId(dsItem);
		//noinspection UnusedDeclaration
		String tableName = DataDotWorldProviderModel.tableName(dsItem);

		HashMap queryRequestObj = new HashMap();
		queryRequestObj.put("query", query);
		queryRequestObj.put("includeTableSchema", true);
		String queryRequest = NativeJSONUtility.serialize(queryRequestObj);
		
		TaskHandle th = new TaskHandle();
				
		// The success and error handlers both read this field. A recorded parse failure then wins
		// over the HTTP outcome.
		state.parseError = null;
		
		state.request = DataDotWorldRequests.requestBuilder(requestContext.getApplicationContextId(), tokenState)
			.appendStringToURL("/sql/")
			.appendStringToURL(owner)
			.appendStringToURL("/")
			.appendStringToURL(datasetId)

			.setHttpMethod(SessionHTTPMethod.POST)
			.setAccept("text/csv")
			.setContentType("application/json")
			.setBody(queryRequest)
			.processResponseStream(new ProcessResponseStreamBlock() {
				// The CSV answer is saved and parsed into the loader; the request ends when the
				// parser does, with a parse error recorded for the handlers below.
				public void invoke(RequestBase r, InputStream s,
						final ExecutionBlock callback) {
					// Records the parse failure but still invokes the stream callback, so the
					// request finishes. One of the handlers below then reports the stored error.
					DataLayerErrorBlock parseErrorBlock = new DataLayerErrorBlock() {
						public void invoke(ReportPlusError e) {
							state.parseError = e;
							callback.invoke();
						}
					};
					// The name comes from a fresh UUID in the system temp directory, e.g.
					// <tmpdir>/datadotworld_<uuid>.csv. Concurrent queries therefore write to
					// separate files.
					String path = new File(System.getProperty("java.io.tmpdir"), "datadotworld_" + NativeDataLayerUtility.newUuid() + ".csv").getPath();
					// A resource is created only when saveFile reports success. Parsing runs only
					// when a resource exists.
					NativeStreamableResource resource = NativeDataLayerUtility.saveFile(s, path, parseErrorBlock) ? NativeStreamableResource.create(path, true, parseErrorBlock) : null;
					if (resource != null)
						new CsvParser().loadData(context, new ProviderDataRequest(new RequestContext(), null, ds, dsItem, null, null, null, null, null), resource, loader, new DataLayerSuccessBlock() {
							public void invoke() {
								callback.invoke();
							}
						}, parseErrorBlock);
				}
			})
			.setErrorHandler(new CloudErrorBlock() {
				public void invoke(CloudError e) {
					// A parse error recorded during stream handling is reported in place of the
					// HTTP error.
					if (state.parseError != null) {
						logger.error("Found parser error in error handler. Details: {}", e);
						state.errorHandler.invoke(state.parseError);
					} else {
						state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(e, state.ds.getId()));
					}
				}
			})
			.setSuccessHandler(new ObjectBlock() {
				public void invoke(Object o) {					
					// Even after a successful HTTP exchange, a recorded parse error goes to
					// errorHandler instead of handler.
					if (state.parseError != null) {
						state.errorHandler.invoke(state.parseError);
					} else {
						state.handler.invoke();
					}
				}
			})
			.buildAndExecute();
				

		// buildAndExecute has already started the request. The returned handle gets a task that
		// cancels it through state.request.
		th.addInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
			public void invoke() {
				state.request.cancel();
			}
		}));
		
		return th;
	}

	static class DatasetsState {
		public IDataLayerRequestContext requestContext;
		public BaseDataSource dataSource;
		public DataLayerMetadataItemListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	/**
	 * Fetches the token, then starts paging at /user/datasets/own with an empty result list and no
	 * page token.
	 */
	public static TaskHandle datasets(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		DatasetsState state = new DatasetsState();
		
		state.requestContext = requestContext;
		state.dataSource = dataSource;
		state.handler = handler;
		state.errorHandler = errorHandler;

		TaskHandle th = new TaskHandle();
		th.addInternalTask(tokenState(context, state.requestContext, state.dataSource, new DataLayerObjectSuccessBlock() {
			public void invoke(Object o) {
				// The paging task is nested under th, so th holds both the token task and the
				// first page.
				th.addInternalTask(datasets(state.requestContext, state.dataSource, (TokenState) o, state.handler, state.errorHandler));
			}
		}, state.errorHandler));

		return th;
	}

	/**
	 * Starts paging with a new list that every later page appends to.
	 */
	private static TaskHandle datasets(final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, TokenState ts, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		return datasetsPage(requestContext, "/user/datasets/own", dataSource, ts, handler, errorHandler, new ArrayList<MetadataItem>(), null);
	}

	static class DatasetsPageState {
		public String nextPageToken;
		public TaskHandle th;
		public Request request;
		public IDataLayerRequestContext requestContext;
		public String strToAppendToUrl;
		public BaseDataSource dataSource;
		public TokenState ts;
		public DataLayerMetadataItemListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public ArrayList<MetadataItem> previousResults;
	}
	/**
	 * Sends a GET with limit=50, plus next=<token> when one is given. Each successful page appends
	 * its records to the shared previousResults list. An empty or missing nextPageToken ends
	 * paging and calls handler with the whole list; otherwise this method calls itself with the
	 * new token. Example: if pages return 50, 50 and 20 records and only the first two carry a
	 * token, handler is called once, with 120 items.
	 */
	private static TaskHandle datasetsPage(final IDataLayerRequestContext requestContext, final String strToAppendToUrl, final BaseDataSource dataSource, final TokenState ts, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler, final ArrayList<MetadataItem> previousResults, String pageToken) {
		DatasetsPageState state = new DatasetsPageState();
		
		state.requestContext = requestContext;
		state.strToAppendToUrl = strToAppendToUrl;
		state.dataSource = dataSource;
		state.ts = ts;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.previousResults = previousResults;

		HashMap queryParams = new HashMap();
		queryParams.put("limit", 50);
		if (pageToken != null) {
			queryParams.put("next", pageToken);
		}
		
		state.nextPageToken = null;

		state.th = new TaskHandle();
		state.request = DataDotWorldRequests.requestBuilder(state.requestContext.getApplicationContextId(), state.ts)
				.appendStringToURL(state.strToAppendToUrl)
				.setQueryParametersToURL(queryParams)
				.setHttpMethod(SessionHTTPMethod.GET)
				.setAccept("application/json")
				.setErrorHandler(new CloudErrorBlock() {
					public void invoke(CloudError e) {
						state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(e, state.dataSource.getId()));
					}
				})
				.setSuccessHandler(new ObjectBlock() {
					public void invoke(Object o) {
						// The same list instance carries results across every recursive call.
						DataDotWorldClient.addAll(state.previousResults, DataDotWorldClient.datasetMetadataItems(o, state.dataSource));

						state.nextPageToken = ((CPJSONObject) o).resolveStringForKey("nextPageToken");
						
						if (CPStringUtility.isNullOrEmpty(state.nextPageToken)) {
							state.handler.invoke(state.previousResults);
						} else {
							// The next page's handle is nested under this page's handle, so the
							// first handle reaches each request issued after it.
							state.th.addInternalTask(datasetsPage(state.requestContext, state.strToAppendToUrl, state.dataSource, state.ts, state.handler, state.errorHandler, state.previousResults, state.nextPageToken));
						}
					}
				})
				.buildAndExecute();

		// Adds a task that cancels this page's request.
		state.th.addInternalTask(new TaskHandle(new DataLayerAsyncBlock() {
			public void invoke() {
				state.request.cancel();
			}
		}));
		
		return state.th;
	}

	private static void addAll(ArrayList<MetadataItem> toList, ArrayList<MetadataItem> fromList) {
		for (int i = 0; i < fromList.size(); i++) {
			toList.add(fromList.get(i));
		}
	}

	/**
	 * Reads the "records" array; a missing key yields an empty list. Each record's title, owner
	 * and id become one dataset metadata item.
	 */
	private static ArrayList<MetadataItem> datasetMetadataItems(Object o, BaseDataSource ds) {
		ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
		
		CPJSONObject json = (CPJSONObject) o;
		
		ArrayList list = json.resolveListForKey("records");
		if (list == null) return result;

		for (int i = 0; i < list.size(); i++) {
			CPJSONObject datasetJson = CPJSONObject.createFromJSONObject(list.get(i));
			
			MetadataItem mi = DataDotWorldProviderModel.datasetMetadataItem(ds, datasetJson.resolveStringForKey("title"), datasetJson.resolveStringForKey("owner"), datasetJson.resolveStringForKey("id"));
			
			result.add(mi);
		}
		
		return result;
	}

	static class TablesState {
		public IDataLayerRequestContext requestContext;
		public BaseDataSource dataSource;
		public String owner;
		public String datasetId;
		public DataLayerMetadataItemListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	/**
	 * Fetches the token, then POSTs "SELECT * FROM Tables ORDER BY tableName" to the dataset's
	 * /sql endpoint and asks for JSON. The rows become table metadata items. The returned handle
	 * is the token task; the SQL request started inside the callback is not attached to it.
	 */
	public static TaskHandle tables(final IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, String owner, String datasetId, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		final TablesState state = new TablesState();
		
		state.requestContext = requestContext;
		state.dataSource = dataSource;
		state.owner = owner;
		state.datasetId = datasetId;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		TaskHandle th = new TaskHandle();
		
		th = tokenState(context, state.requestContext, state.dataSource, new DataLayerObjectSuccessBlock() {
			public void invoke(Object o) {
				HashMap bodyJson = new HashMap();
				bodyJson.put("query", "SELECT * FROM Tables ORDER BY tableName");
				String body = NativeJSONUtility.serialize(bodyJson);

				DataDotWorldRequests.requestBuilder(state.requestContext.getApplicationContextId(), (TokenState) o)
					.appendStringToURL("/sql/")
					.appendStringToURL(state.owner)
					.appendStringToURL("/")
					.appendStringToURL(state.datasetId)
					.setHttpMethod(SessionHTTPMethod.POST)
					.setAccept("application/json")
					.setBody(body)
					.setSuccessHandler(new ObjectBlock() {
						public void invoke(Object jsonO) {

							state.handler.invoke(DataDotWorldClient.tables(state.dataSource, state.owner, state.datasetId, jsonO));

						}
					})
					.setErrorHandler(new CloudErrorBlock() {
						public void invoke(CloudError e) {
							state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(e, state.dataSource.getId()));
						}
					})
					.buildAndExecute();
			}
		}, state.errorHandler);
		
		return th;
	}

	/**
	 * Reads the "results" array and builds one table metadata item per row from its tableName,
	 * keeping the server's order.
	 */
	private static ArrayList<MetadataItem> tables(BaseDataSource dataSource, String owner, String datasetId, Object jsonO) {
		ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
		
		ArrayList resultsJson = ((CPJSONObject) jsonO).resolveListForKey("results");
		for (int i = 0; i < resultsJson.size(); i++) {
			CPJSONObject tableJson = CPJSONObject.createFromJSONObject(resultsJson.get(i));
			
			
			MetadataItem mi = DataDotWorldProviderModel.tableMetadataItem(dataSource, owner, datasetId, tableJson.resolveStringForKey("tableName"));
			
			result.add(mi);
			
		}
		
		return result;
	}
}
