package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.ObjectForObjectBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;
import java.util.HashMap;

public class ClusterResolveHelper 
{
	/**
	 * Maps an asazure URL to its clusterResolve reply stored as a JSON string; created by restart,
	 * which the static initializer calls.
	 */
	private static HashMap memoryCache;

    static {
    	restart();
    }
    
    private static void memCacheSet(String key, String clusterResponse)
	{			
		memoryCache.put(key, clusterResponse);
	}
	private static String memCacheGet(String key)
	{
		return (String)memoryCache.get(key);
	}
	
	static class GetHttpExecuteUrlState {
		public String url;
		public TaskHandle th;
		public ObjectForObjectBlock continuationCallback;
	}
	
	/**
	 * The continuation always receives a two-item list, the URL to query and the wrapped server
	 * name, and returns the TaskHandle for the work it starts.
	 */
	public static TaskHandle getHttpExecuteUrl(IDataLayerContext context, BaseDataSource dataSource, 
			final ObjectForObjectBlock continuationCallback, final DataLayerErrorBlock errorHandler)
	{
		final GetHttpExecuteUrlState state = new GetHttpExecuteUrlState();
		
		state.continuationCallback = continuationCallback;
		state.url = (String) dataSource.getProperties().getObjectValue("Url");
		
		if (CPStringUtility.isNullOrEmpty(state.url))
		{
			errorHandler.invoke(new ReportPlusError("No URL specified for SSAS"));
			return new TaskHandle();
		}
		
		// A non-Azure URL needs no lookup: the continuation runs at once with the URL as given and
		// a wrapped null server name, and its handle is returned directly.
		if (!AzureAnalysisServicesProviderModel.isAzureURL(state.url))
		{
			return (TaskHandle) state.continuationCallback.invoke( new Object() { public ArrayList invoke()
			{
				ArrayList result = new ArrayList<Object>();
				result.add(state.url); result.add(NativeNullableUtility.wrapNull(null));
				return result;
			}}.invoke());
		}
		
		// Created before clusterResolve because a cached reply makes the success block run
		// synchronously, before this method returns, and that block reads state.th.
		state.th = new TaskHandle();
		ClusterResolveHelper.clusterResolve(context, state.url, new ObjectBlock()  {

			@Override
			public void invoke(Object o) {
				// Once the caller cancels the returned handle, a late reply is dropped and the
				// continuation never runs.
				if (state.th.getIsCancelled())
				{
					return;
				}
				
				CPJSONObject json = (CPJSONObject) o;
            
    			String domain = json.resolveStringForKey("clusterFQDN");
            
    			String serverName = AzureAnalysisServicesProviderModel.serverName(state.url);
    			String httpUrl = "https://" + domain + "/webapi/xmla";
    			
    			ArrayList paramList = new ArrayList<Object>();
    			paramList.add(httpUrl);
    			paramList.add(NativeNullableUtility.wrapNull(serverName));
    			TaskHandle executeResolveTh = (TaskHandle) state.continuationCallback.invoke(paramList);

				state.th.addInternalTask(executeResolveTh);
			}
		}, errorHandler);
		
		return state.th;
	}
	
	static class ClusterResolveState {
		public String asazureUrl;
		public DataLayerErrorBlock errorHandler;
		public String memCacheKey;
		public String cached;
		public TEUniqueOperationCompletionBlock callback;
	}
	public static void clusterResolve(IDataLayerContext context, String asazureUrl, final ObjectBlock success, final DataLayerErrorBlock errorHandler)
	{
		final ClusterResolveState state = new ClusterResolveState();
		
		state.asazureUrl = asazureUrl;
		state.errorHandler = errorHandler;
		
		state.memCacheKey = state.asazureUrl;	
		// A cache hit calls success synchronously with a freshly parsed object and skips the task
		// executor.
		state.cached = (String) memoryCache.get(state.memCacheKey);
		
		if (state.cached != null) {				
			success.invoke(CPJSONObject.createFromString(state.cached));
		} else {
			// The operation name embeds the URL, so lookups for different servers get different
			// names.
			context.getTaskExecutor().execute("ssasNativeClient_clusterResolve_" + state.asazureUrl,
											  new TEUniqueOperationBlock() {	@Override
												public void invoke(final TEUniqueOperationCompletionBlock callback) {
													
													state.callback = callback;													
													// Checked again inside the operation because another
													// lookup may have stored the reply after the first
													// check.
													state.cached = memCacheGet(state.asazureUrl);
													
													if (state.cached != null) {
														state.callback.invoke(true, CPJSONObject.createFromString(state.cached));
														return;
													}
													
													// The POST goes to the authority of the asazure URL,
													// with the server name from serverName in the JSON
													// body.
													HttpRequestBuilder.create()
													.setURL("https://" + CPStringUtility.getURLAuthority(state.asazureUrl) + "/webapi/clusterResolve")
													.setHttpMethod(SessionHTTPMethod.POST)
													.setBody(
															"{" +
																"\"databaseName\":null, " +
																"\"premiumPublicXmlaEndpoint\":false, " +
																"\"serverName\": \"" + AzureAnalysisServicesProviderModel.serverName(state.asazureUrl) + "\"" +
															"}")
													.setSuccessHandler(new ObjectBlock() {
														@Override
														public void invoke(Object canCache) {														
															// The reply is stored as text before completing, so
															// later lookups for the same URL skip the request.
															memCacheSet(state.memCacheKey, ((CPJSONObject)canCache).convertToString());
															
															state.callback.invoke(true, canCache);
														}
													})
													.setErrorHandler(new CloudErrorBlock() {
														@Override
														public void invoke(CloudError e) {														
															state.callback.invoke(false, e);
														}
													})
													.buildAndExecute();
												} 
											  }, 
											  success,
											  new ObjectBlock() {
												@Override
												public void invoke(Object e) {
													// Failures reach this block as CloudError objects;
													// only the message is carried into the
													// ReportPlusError.
													CloudError ce = (CloudError) e;
													state.errorHandler.invoke(new ReportPlusError(ce.getErrorMessage()));													
												}												
											  });
		}
	}
	
	static public void restart() {		
		// Replacing the map discards every cached reply, so the next lookup for each URL posts
		// again.
		memoryCache = new HashMap<String,String>();
	}
}
