/*
 * Connects the reporting data layer to a Marketo REST instance: it reports which query features
 * are available, builds column schemas, checks credentials and loads rows for the entity chosen on
 * a data source item. Each asynchronous entry point copies its arguments into a small state object
 * that its anonymous callbacks capture, then chains the steps. The chain is authentication info
 * from ProvidersHelper, then a MarketoOAuthProvider built from a client id, a client secret and
 * the data source Url, then a MarketoClient set up with an entity path, a property mapping and an
 * initial token state. From there the load takes one of two paths. In the first, an export job's
 * CSV text is written to a temp file and parsed by CsvParser. In the second, a paged load runs
 * through MarketoClient.loadDataForEntity. The static getPropertiesMapping table decides which
 * JSON keys become columns for each entity, and both schema building and data loading depend on
 * it.
 */
package com.lorvotor.reportplus.datalayer.providers.marketo;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.OAuthKeys;
import com.lorvotor.controls.TokenObject;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationTwoLeggedOAuth;
import com.lorvotor.reportplus.datalayer.BaseRequestContext;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.csv.CsvParser;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPathElement;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPropertiesMapping;
import com.lorvotor.reportplus.datalayer.providers.json.JSONProperty;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provider that answers false to every distinct and filter capability query. Column selection is
 * allowed only for entities that do not go through an export job.
 */
public class MarketoProvider extends BaseDataProvider
{
	public MarketoProvider()
	{
		super();
		
		// The map starts empty. Entries are only added and removed inside
		// NativeDataLayerUtility.lock blocks that lock on the map itself. Each entry is keyed by a
		// UUID generated for one paged load.
		_runningRequests = new HashMap();
	}
	
	public String getProviderKey()
	{
		return ProviderKeys.marketoProviderKey;
	}
	
	public IMetadataProvider getMetadataProvider()
	{
		// A new metadata provider is created on every call; nothing is cached here.
		return new MarketoMetadataProvider();
	}

	public String getProviderId()
	{
		return MarketoMetadataProvider.providerId;
	}
	
	public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		// The entity comes from the item's properties under EngineConstants.entityPropertyName.
		// Export-job entities are fetched with the full mapping's property list (see loadData), so
		// their columns cannot be narrowed. Only entities on the paged REST path allow column
		// selection.
		String entity = (String)dsItem.getProperties().getObjectValue(EngineConstants.entityPropertyName);
		
		return !MarketoMetadataProvider.doesEntityNeedExportJob(entity);
	}
	
	/**
	 * Distinct values, distinct with extra fields and filters are all reported as unsupported for
	 * any field. loadDistinctValues matches this by failing at once.
	 */
	public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field)
	{
		return false;
	}
	
	public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		return false;
	}
	
	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
	{
		return false;
	}
	
	/**
	 * Holds the request and both callbacks so the block run on the task executor reads them from
	 * one captured object.
	 */
	class GetSchemaState
	{
		ProviderSchemaRequest request;
		DataLayerSchemaSuccessBlock handler;
		DataLayerErrorBlock errorHandler;
	}
    
	/**
	 * Runs on the context's task executor and delivers the entity's columns, sorted by label, to
	 * the handler. Two failures go to the error handler instead: a missing entity and an entity
	 * that has no mapping. The returned handle is created before the work is queued.
	 */
	public TaskHandle getSchema(final IDataLayerContext context, ProviderSchemaRequest request, final DataLayerSchemaSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final GetSchemaState state = new GetSchemaState();
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		final TaskHandle task = new TaskHandle();
		
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
				//Gets the entity from the DataSourceItem
				BaseDataSourceItem dsItem = state.request.getDataSourceItem();
				// The entity string picks the mapping. getPropertiesMapping calls equals on it, so
				// a null entity must be caught first or it would throw a NullPointerException.
				String entity = (String)dsItem.getProperties().getObjectValue(EngineConstants.entityPropertyName);
				if (entity == null)
				{
					state.errorHandler.invoke(new ReportPlusError("Marketo entity not specified"));
					// Returning here ensures the success handler is never called after the error
					// has been reported.
					return;
				}
				
				//Creates fields according to entity
				JSONPropertiesMapping mapping = getPropertiesMapping(entity);
				// getPropertiesMapping returns null for any name outside its table, so an unknown
				// entity ends with the "Invalid Marketo entity" message.
				if (mapping == null)
				{
					state.errorHandler.invoke(new ReportPlusError("Invalid Marketo entity: " + entity));
				}
				else
				{
					ArrayList fields = mapping.getAllProperties();
					// Sorts by display label, ignoring case, before the schema is built. For
					// example, the Lists labels "Id", "Name", "Workspace Name", "Created At" and
					// "Updated At" come out as "Created At", "Id", "Name", "Updated At",
					// "Workspace Name".
					NativeDataLayerUtility.sortArray(fields,  new DataLayerCompareBlock()
					{
						public int invoke(Object a, Object b)
						{
							JSONProperty propA = (JSONProperty)a;
							JSONProperty propB = (JSONProperty)b;
							return NativeDataLayerUtility.compareLiteralCaseInsensitive(propA.getLabel(), propB.getLabel());
						}
					});
					// MarketoClient.getOutputSchema turns the sorted JSONProperty list into the
					// schema fields handed to the success handler.
					ArrayList schemaFields = MarketoClient.getOutputSchema(fields);
					state.handler.invoke(schemaFields);
				}
			}
		}, state.errorHandler);
		
		return task;
	}
	
	/**
	 * State shared by the preLoadData callbacks. The entity field is filled only after the client
	 * has been obtained.
	 */
	class PreLoadDataState
	{
		TaskHandle internalTask;
		String entity;
		IDataLayerContext context;
		ProviderDataRequest request;
		IDataLoader loader;
		DataLayerSuccessBlock handler;
		DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Obtains a client for the request. Export-job entities are then downloaded, saved to a temp
	 * CSV file and loaded through CsvParser. For other entities the client callback stops after
	 * reading the entity. The returned handle cancels whatever internalTask holds when cancel is
	 * called.
	 */
	public TaskHandle preLoadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final PreLoadDataState state = new PreLoadDataState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		state.request.getDataSourceItem();
		
		state.internalTask = new TaskHandle();
		
		// Client creation finishes asynchronously. Failures while resolving credentials or the
		// entity path reach state.errorHandler directly.
		getMarketoClientForEntities(state.context, state.request, new DataLayerObjectSuccessBlock()
        {
			public void invoke(Object clientObject)
			{
				final MarketoClient client = (MarketoClient)clientObject;
				
				// The entity is read again from the item's properties inside the callback and kept
				// in state for the nested export-job block.
				state.entity = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.entityPropertyName);
				
				if (MarketoMetadataProvider.doesEntityNeedExportJob(state.entity))
				{
					JSONPropertiesMapping mapping = getPropertiesMapping(state.entity);
					
					// The export job receives every property of the entity's mapping, together
					// with the item's parameters, and answers with the whole CSV text as one
					// object.
					client.getDataFromExportJob(state.request.getRequestContext(), state.entity, mapping.getAllProperties(), state.request.getDataSourceItem().getParameters(), new DataLayerObjectSuccessBlock()
					{
						public void invoke(Object csvContent)
						{
							// Builds a unique temp file name. For an entity value E it is
							// marketo_E_<uuid>.csv, so repeated or concurrent exports of the same
							// entity never share a file.
							String tempFilePath = "marketo_" + state.entity + "_" + NativeDataLayerUtility.newUuid() + ".csv";
							
							// saveTempFile receives the error handler. A null path means the save
							// did not produce a file, and this block just stops.
							String filePath = NativeDataLayerUtility.saveTempFile(tempFilePath, (String) csvContent, false, state.errorHandler);
							if(filePath == null)
								return;
							
							// Wraps the saved file as a streamable resource. A null result ends
							// the block without parsing.
							NativeStreamableResource streamableResource = NativeStreamableResource.create(filePath, true, state.errorHandler);
							
							if(streamableResource != null)
							{
								// CsvParser does the actual row loading into the caller's loader
								// and calls the caller's success handler. The wrapper passes
								// parser errors on to the caller's error handler unchanged.
								new CsvParser().loadData(state.context, state.request, streamableResource, state.loader, state.handler, new DataLayerErrorBlock()
								{
									public void invoke(ReportPlusError error)
									{
										state.errorHandler.invoke(error);
									}
								});
							}
						}
					}, state.errorHandler);
				}
				else
				{
					return;
				}
			}
		}, state.errorHandler);
		
		// The cancel block reads state.internalTask at cancel time, not when the handle is
		// created, so it always targets the latest task stored in state.
		return new TaskHandle(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                if(state.internalTask != null)
                    state.internalTask.cancel();
            }
        });
	}
	
	/**
	 * State shared by the loadData callbacks. It fills in stages: dsItem and internalTask at once,
	 * client and entity when the client arrives, and clientId and removeClientBlock only on the
	 * paged path.
	 */
	class LoadDataState
    {
		BaseDataSourceItem dsItem;
        TaskHandle internalTask;
        MarketoClient client;
		String entity;
		String clientId;
		DataLayerBlock removeClientBlock;
		IDataLayerContext context;
        ProviderDataRequest request;
        IDataLoader loader;
        DataLayerSuccessBlock handler;
        DataLayerErrorBlock errorHandler;
    }
    
    /**
     * Loads rows for the item's entity. Export-job entities follow the same temp-CSV route as
     * preLoadData. All other entities are registered in _runningRequests and loaded page by page
     * through MarketoClient.loadDataForEntity. The returned handle cancels the running load.
     */
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
		final LoadDataState state = new LoadDataState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		// Kept so the paged path can pass the item's parameters to the client.
		state.dsItem = state.request.getDataSourceItem();
		
		state.internalTask = new TaskHandle();
		
		getMarketoClientForEntities(state.context, state.request, new DataLayerObjectSuccessBlock()
        {
			public void invoke(Object clientObject)
			{
				state.client = (MarketoClient)clientObject;
				
				state.entity = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.entityPropertyName);
				
				if (MarketoMetadataProvider.doesEntityNeedExportJob(state.entity))
				{
					JSONPropertiesMapping mapping = getPropertiesMapping(state.entity);
					
					state.client.getDataFromExportJob(state.request.getRequestContext(), state.entity, mapping.getAllProperties(), state.request.getDataSourceItem().getParameters(), new DataLayerObjectSuccessBlock()
					{
						public void invoke(Object csvContent)
						{
							String tempFilePath = "marketo_" + state.entity + "_" + NativeDataLayerUtility.newUuid() + ".csv";
							
							String filePath = NativeDataLayerUtility.saveTempFile(tempFilePath, (String) csvContent, false, state.errorHandler);
							if(filePath == null)
								return;
							
							NativeStreamableResource streamableResource = NativeStreamableResource.create(filePath, true, state.errorHandler);
							
							if(streamableResource != null)
							{
								new CsvParser().loadData(state.context, state.request, streamableResource, state.loader, state.handler, new DataLayerErrorBlock()
								{
									public void invoke(ReportPlusError error)
									{
										state.errorHandler.invoke(error);
									}
								});
							}
						}
					}, state.errorHandler);
				}
				else
				{
					// A fresh UUID per load keeps two loads of the same entity from overwriting
					// each other's entry in _runningRequests.
					state.clientId = NativeDataLayerUtility.newUuid();
					
					// Registration happens under the map's lock, the same lock removeClientBlock
					// takes.
					NativeDataLayerUtility.lock(_runningRequests, new DataLayerLockBlock()
					{
						public void invoke()
						{
							_runningRequests.put(state.clientId, state.client);
						}
					});
					
					// Built once and called from both the success and the error callback, so the
					// registry entry is removed however the load ends.
					state.removeClientBlock = new DataLayerBlock()
					{
						public void invoke()
						{
							NativeDataLayerUtility.lock(_runningRequests, new DataLayerLockBlock()
							{
								public void invoke()
								{
									_runningRequests.remove(state.clientId);
								}
							});
						}
					};
					
					// maxRows stays 0 when the request's wrapped row limit is null. Otherwise the
					// limit is unwrapped; for example, a wrapped 500 becomes 500.
					int maxRows = 0;
					if(!NativeDataLayerUtility.isNullInt(state.request.getMaxRows()))
					{
						maxRows = NativeDataLayerUtility.unwrapInt(state.request.getMaxRows());
					}
					
					// Selected fields are reduced to their names by getFieldNames; a null
					// selection stays null. Storing the returned handle lets the outer cancel
					// block stop this load.
					state.internalTask = state.client.loadDataForEntity(state.context, state.request.getRequestContext(), state.dsItem.getParameters(), getFieldNames(state.request.getSelectedFields()), state.loader, maxRows, new DataLayerSuccessBlock()
			        {
						public void invoke()
						{
							// The registry entry is dropped before the caller's handler runs, so
							// callers never see a finished client still registered.
							state.removeClientBlock.invoke();
							state.handler.invoke();
						}
					}, new DataLayerErrorBlock()
					{
						public void invoke(ReportPlusError error)
						{
							state.removeClientBlock.invoke();
							state.errorHandler.invoke(error);
						}
					});
				}
			}
		}, state.errorHandler);
		
		return new TaskHandle(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                if(state.internalTask != null)
                    state.internalTask.cancel();
            }
        });
    }
    
    /**
     * Distinct values are never loaded: the error is reported synchronously and an empty handle is
     * returned.
     */
    public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not supported"));
		return new TaskHandle();
	}
	
	/**
	 * Holds the verify request and callbacks for the authentication callback.
	 */
	class VerifyConnectionState
    {
		IDataLayerContext context;
        ProviderVerifyConnectionRequest request;
        DataLayerSuccessBlock handler;
        DataLayerErrorBlock errorHandler;
    }
    
	/**
	 * Uses the authentication info already on the request when there is one. Otherwise it asks
	 * ProvidersHelper.runWithAuthenticationInfo to resolve it for the request's data source and
	 * verifies inside that callback. Either way, the handle returned is the one produced by the
	 * helper or by verifyConnectionInternal.
	 */
	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final VerifyConnectionState state = new VerifyConnectionState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		AuthenticationInfo authenticationInfo = state.request.getAuthenticationInfo();
		
		if(authenticationInfo == null)
		{
            return ProvidersHelper.runWithAuthenticationInfo(
						state.context, 
                        state.request.getContext(), 
                        state.request.getDataSource(), 
                        true, 
                        new DataLayerAuthenticatedSuccessBlock()
						{
							public TaskHandle invoke(AuthenticationInfo authInfo)
							{
								return verifyConnectionInternal(
													state.context, 
													state.request.getContext(), 
													state.request.getDataSource(),
													authInfo,
													state.handler, 
													state.errorHandler);
							}
						}, 
                        state.errorHandler);
		}
		else
		{
			return verifyConnectionInternal(
											state.context,
											state.request.getContext(),
											state.request.getDataSource(),
											state.request.getAuthenticationInfo(),
											state.handler,
											state.errorHandler);
		}
	}
		
	/**
	 * Pulls a client id and secret from the authentication info and the base url from the data
	 * source. It then builds a fresh OAuth provider and client and calls client.verifyConnection.
	 * Each early failure reports an error and returns an empty handle. The result of the check
	 * arrives only through the handler or the error handler.
	 */
	private TaskHandle verifyConnectionInternal(
									IDataLayerContext context,
									BaseRequestContext requestContext,
									BaseDataSource ds,
									AuthenticationInfo authenticationInfo,
									DataLayerSuccessBlock handler,
									DataLayerErrorBlock errorHandler)
	{
		//Gets credentials
		String clientId = null;
		String clientSecret = null;
				
		// Only two credential kinds are accepted. Any other kind, including null, fails both
		// instanceof tests and ends here.
		if(!(authenticationInfo instanceof AuthenticationTwoLeggedOAuth) && !(authenticationInfo instanceof AuthenticationCredentials))
		{
			errorHandler.invoke(new ReportPlusError("Invalid credentials type for Marketo provider"));
			return new TaskHandle();
		}
		
		
		// With plain credentials, the user name is used as the client id and the password as the
		// client secret.
		if(authenticationInfo instanceof AuthenticationCredentials)
		{
			AuthenticationCredentials authenticationCredentials = (AuthenticationCredentials)authenticationInfo;
			clientId = authenticationCredentials.getUser();
			clientSecret = authenticationCredentials.getPassword();
		}
		else
		{
			AuthenticationTwoLeggedOAuth oauthInfo = (AuthenticationTwoLeggedOAuth)authenticationInfo;

			clientId = oauthInfo.getClientId();
			clientSecret = oauthInfo.getClientSecret();
		}
		
		// Only null is rejected here; an empty id or secret passes both checks.
		if (clientId == null)
		{
			errorHandler.invoke(new ReportPlusError("Client id expected for Marketo provider"));
			return new TaskHandle();
		}
		
		if (clientSecret == null)
		{
			errorHandler.invoke(new ReportPlusError("Client secret expected for Marketo provider"));
			return new TaskHandle();
		}
		
		//Gets the url from the Data Source
		String url = (String)ds.getProperties().getObjectValue(EngineConstants.urlPropertyName);
		if (url == null)
		{
			errorHandler.invoke(new ReportPlusError("Url property expected in Marketo Data Source"));
			return new TaskHandle();
		}
		// Ensures exactly one trailing slash is added when missing. For example, "base" becomes
		// "base/", while "base/" is left as it is.
		if(!url.endsWith("/")) url = url + "/";
		
		// OAuthKeys is given only the id and secret; its other three slots are null. The
		// application context id comes from the request context.
		MarketoOAuthProvider provider = new MarketoOAuthProvider(requestContext.getApplicationContextId(), url, new OAuthKeys(clientId, clientSecret, null, null, null));
		
		MarketoClient client = new MarketoClient(provider);
		
		if(client != null)
		{
			// Gives the client the same kind of initial token state that getMarketoClient sets
			// before any request is made.
			client.setTokenState(MarketoProvider.getEmptyTokenState(clientId, clientSecret));
			client.verifyConnection(handler, errorHandler);
		}
		
		return new TaskHandle();
	}
	
	/**
	 * State for one client request. pagingToken is set to null before the client is created.
	 */
	class GetMarketoClientForEntitiesState
    {
        String entity;
        String pagingToken;
		IDataLayerContext context;
        ProviderDataRequest request;
        DataLayerObjectSuccessBlock handler;
        DataLayerErrorBlock errorHandler;
    }

	/**
	 * Resolves the entity from the request's item and obtains a client for it through
	 * getMarketoClient. It applies state.pagingToken as the client's next page token and then
	 * passes the client to the handler. The creation block is built and invoked once, immediately.
	 */
	public void getMarketoClientForEntities(IDataLayerContext context, ProviderDataRequest request, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetMarketoClientForEntitiesState state = new GetMarketoClientForEntitiesState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		state.entity = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.entityPropertyName);
        
		state.pagingToken = null;
		
		final DataLayerBlock clientCreationBlock = new DataLayerBlock()
		{
			public void invoke()
			{
				getMarketoClient(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.entity, state.request.getDataSourceItem().getParameters(), new DataLayerObjectSuccessBlock()
                {
					public void invoke(Object clientObject)
					{
						MarketoClient client = (MarketoClient)clientObject;
						// pagingToken is null on this path, so every client handed out here starts
						// with a null next page token.
						client.setNextPageToken(state.pagingToken);
						state.handler.invoke(client);
					}
				}, state.errorHandler);
			}
		};
		
		clientCreationBlock.invoke();
	}
	
	class GetMarketoClientState
	{
        String entity;
        DataLayerObjectSuccessBlock handler;
        DataLayerErrorBlock errorHandler;
    }

	/**
	 * Builds a MarketoClient once getOAuthProvider delivers an OAuth provider, then points it at
	 * the REST path for the entity. Export-job entities get no path but still receive a mapping
	 * and token state. A null entity, or one that is neither listed nor export-based, is reported
	 * as an error and the handler is not called.
	 */
	public void getMarketoClient(IDataLayerContext context, BaseRequestContext requestContext, BaseDataSource dataSource, String entity, NativeTypedDictionary parameters, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetMarketoClientState state = new GetMarketoClientState();
		state.entity = entity;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		getOAuthProvider(context, requestContext, dataSource, new DataLayerObjectSuccessBlock()
        {
			public void invoke(Object providerObject)
			{
				MarketoClient client = new MarketoClient((MarketoOAuthProvider)providerObject);
				
				if (client == null)
				{
					return;
				}
				
				//Sets the client path according to the entity
				if (state.entity == null)
				{
					state.errorHandler.invoke(new ReportPlusError("Marketo entity not specified"));
					return;
				}
				else if (state.entity.equals(EngineConstants.marketoEntityItemLists))
				{
					// Paths are relative, with no leading slash; the base url was given a trailing
					// slash when the provider was built.
					client.setPath("rest/v1/lists.json");
				}
				else if (state.entity.equals(EngineConstants.marketoEntityItemFiles))
				{
					client.setPath("rest/asset/v1/files.json");
				}
				else if (state.entity.equals(EngineConstants.marketoEntityItemFolders))
				{
					client.setPath("rest/asset/v1/folders.json");
				}
				else if (state.entity.equals(EngineConstants.marketoEntityItemForms))
				{
					client.setPath("rest/asset/v1/forms.json");
				}
				else if (state.entity.equals(EngineConstants.marketoEntityItemPrograms))
				{
					client.setPath("rest/asset/v1/programs.json");
				}
				
				else if (state.entity.equals(EngineConstants.marketoEntityItemStaticLists))
				{
					client.setPath("rest/asset/v1/staticLists.json");
				}
				else if (state.entity.equals(EngineConstants.marketoEntityItemEmails))
				{
					client.setPath("rest/asset/v1/emails.json");
				}
				else if (state.entity.equals(EngineConstants.marketoEntityItemEmailTemplates))
				{
					client.setPath("rest/asset/v1/emailTemplates.json");
				}
				else if (state.entity.equals(EngineConstants.marketoEntityItemActivityTypes))
				{
					client.setPath("rest/v1/activities/types.json");
				}
				else if (state.entity.equals(EngineConstants.marketoEntityItemActivities))
				{
					client.setPath("rest/v1/activities.json");
				}
				else if (state.entity.equals(EngineConstants.marketoEntityItemCampaigns))
				{
					client.setPath("rest/v1/campaigns.json");
				}
                else if (!MarketoMetadataProvider.doesEntityNeedExportJob(state.entity))
                {
                    state.errorHandler.invoke(new ReportPlusError("Invalid Marketo entity: " + state.entity));
                    return;
                }
				//Creates the JSONPropertiesMapping for the client
				client.setPropertiesMapping(MarketoProvider.getPropertiesMapping(state.entity));
				
				// The token state is built from the id and secret held by the OAuth provider
				// itself, so it matches the keys used to build the provider.
				client.setTokenState(MarketoProvider.getEmptyTokenState(((MarketoOAuthProvider)providerObject).getClientID(), ((MarketoOAuthProvider)providerObject).getClientSecret()));
					
				state.handler.invoke(client);
			}
		}, state.errorHandler);
	}
	
	/**
	 * Builds a TokenState with a token whose JSON holds only expirationTime set to 1. The state
	 * also carries a MarquetoRequestFactory made from the id and secret and is tagged with the
	 * MARKETO cloud provider type.
	 */
	private static TokenState getEmptyTokenState(String clientId, String clientSecret)
	{
		CPJSONObject json = new CPJSONObject();
		json.setValueForKey("expirationTime", 1);
		TokenObject token = new TokenObject(json);
		TokenState tokenState = new TokenState(new MarquetoRequestFactory(clientId, clientSecret));
		tokenState.setToken(token);
		tokenState.setProvider(CloudProviderType.MARKETO);
		
		return tokenState;
	}

	/**
	 * Holds the request context, data source and callbacks for the authentication callback.
	 */
	class GetOAuthProviderState
	{
		BaseRequestContext requestContext;
        BaseDataSource ds;
		DataLayerObjectSuccessBlock handler;
		DataLayerErrorBlock errorHandler;
	}

    /**
     * Resolves authentication info for the data source through ProvidersHelper and applies the
     * same credential, id, secret and url checks as verifyConnectionInternal. On success it passes
     * a new MarketoOAuthProvider to the handler. Every failure goes to the error handler, and the
     * callback returns an empty handle in each case.
     */
    private void getOAuthProvider(IDataLayerContext context, BaseRequestContext requestContext, BaseDataSource ds, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
		final GetOAuthProviderState state = new GetOAuthProviderState();
		state.requestContext = requestContext;
        state.ds = ds;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		ProvidersHelper.runWithAuthenticationInfo(
				context, 
				state.requestContext, 
				state.ds, 
				true, 
				new DataLayerAuthenticatedSuccessBlock()
				{
					public TaskHandle invoke(AuthenticationInfo authenticationInfo)
					{
						String clientId = null;
						String clientSecret = null;
							
						// A null value also fails both instanceof tests, so it gets the same
						// "Invalid credentials type" message as an unsupported credential kind.
						if(authenticationInfo == null || (!(authenticationInfo instanceof AuthenticationTwoLeggedOAuth) && !(authenticationInfo instanceof AuthenticationCredentials)))
						{
							state.errorHandler.invoke(new ReportPlusError("Invalid credentials type for Marketo provider"));
							return new TaskHandle();
						}
					
						// As in verifyConnectionInternal, a credentials object supplies the user
						// as client id and the password as client secret.
						if(authenticationInfo instanceof AuthenticationCredentials)
						{
							AuthenticationCredentials authenticationCredentials = (AuthenticationCredentials)authenticationInfo;
							clientId = authenticationCredentials.getUser();
							clientSecret = authenticationCredentials.getPassword();
						}
						else
						{
							AuthenticationTwoLeggedOAuth oauthInfo = (AuthenticationTwoLeggedOAuth)authenticationInfo;
							clientId = oauthInfo.getClientId();
							clientSecret = oauthInfo.getClientSecret();
						}
					
						if (clientId == null)
						{
							state.errorHandler.invoke(new ReportPlusError("Client id expected for Marketo provider"));
							return new TaskHandle();
						}
					
						if (clientSecret == null)
						{
							state.errorHandler.invoke(new ReportPlusError("Client secret expected for Marketo provider"));
							return new TaskHandle();
						}
					
						//Gets the url from the Data Source
						String url = (String)state.ds.getProperties().getObjectValue("Url");
						if (url == null)
						{
							state.errorHandler.invoke(new ReportPlusError("Url property expected in Marketo Data Source"));
							return new TaskHandle();
						}
						// A missing trailing slash is added, so "base" becomes "base/" before the
						// provider is built.
						if(!url.endsWith("/")) url = url + "/";
							
						// The provider is handed over synchronously inside the authentication
						// callback, before the empty handle is returned.
						state.handler.invoke(new MarketoOAuthProvider(state.requestContext.getApplicationContextId(), url, new OAuthKeys(clientId, clientSecret, null, null, null)));		
							
						return new TaskHandle();
					}
				}, 
				state.errorHandler);
	}
	
	/**
	 * Static table from entity name to column definitions. Each branch adds columns in order.
	 * Labeled properties read a top-level key with a type. Date-time properties also carry a parse
	 * pattern. Path properties read a nested value through a list of JSONPathElement steps and
	 * store it under their own name. Any other entity returns null, and a null entity throws
	 * because equals is called on it.
	 */
	public static JSONPropertiesMapping getPropertiesMapping(String entity)
	{		
		//Creates the JSONPropertiesMapping according to the entity
		JSONPropertiesMapping mapping = new JSONPropertiesMapping();
		
		if (entity.equals(EngineConstants.marketoEntityItemLists))
		{
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("name", "Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("workspaceName", "Workspace Name", DashboardDataType.STRING1);
			// Lists write Z unquoted, as a pattern letter. The asset entities below quote
			// 'Z+0000', so for them those six characters are literal text after the seconds.
			mapping.addDateTimeProperty("createdAt", "Created At", "yyyy-MM-dd'T'HH:mm:ssZ");
			mapping.addDateTimeProperty("updatedAt", "Updated At", "yyyy-MM-dd'T'HH:mm:ssZ");
		}
		else if (entity.equals(EngineConstants.marketoEntityItemEmails))
		{
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("name", "Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("description", "Description", DashboardDataType.STRING1);
			// Each nested email field is read through two steps, for example fromEmail then value,
			// and stored in a top-level column named after the outer key.
			ArrayList propertyPath = new ArrayList();
			propertyPath.add(new JSONPathElement("fromEmail"));
			propertyPath.add(new JSONPathElement("value"));
			mapping.addPathProperty(propertyPath, "fromEmail", "From Email", false, DashboardDataType.STRING1);
			propertyPath = new ArrayList();
			propertyPath.add(new JSONPathElement("fromName"));
			propertyPath.add(new JSONPathElement("value"));
			mapping.addPathProperty(propertyPath, "fromName", "From Name", false, DashboardDataType.STRING1);
			propertyPath = new ArrayList();
			propertyPath.add(new JSONPathElement("replyEmail"));
			propertyPath.add(new JSONPathElement("value"));
			mapping.addPathProperty(propertyPath, "replyEmail", "Reply Email", false, DashboardDataType.STRING1);
			propertyPath = new ArrayList();
			propertyPath.add(new JSONPathElement("subject"));
			propertyPath.add(new JSONPathElement("value"));
			mapping.addPathProperty(propertyPath, "subject", "Subject", false, DashboardDataType.STRING1);
			mapping.addPropertyLabeled("operational", "Operational", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("publishToMSI", "Publish to MSI", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("status", "Status", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("template", "Template", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("textOnly", "Text Only", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("url", "Url", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("version", "Version", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("webView", "Web View", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("workspace", "Workspace", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("autoCopyToText", "Auto Copy to Text", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("preHeader", "Pre Header", DashboardDataType.STRING1);
			mapping.addDateTimeProperty("createdAt", "Created At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			mapping.addDateTimeProperty("updatedAt", "Updated At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
		}
		else if (entity.equals(EngineConstants.marketoEntityItemFiles))
		{
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("name", "Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("description", "Description", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("size", "Size", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("mimeType", "Mime Type", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("url", "Url", DashboardDataType.STRING1);
			mapping.addDateTimeProperty("createdAt", "Created At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			mapping.addDateTimeProperty("updatedAt", "Updated At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			// Files pass true, so they also get folder.name as Folder Name. Forms, programs,
			// static lists and email templates pass false and get only the folder id and type.
			addFolderProperties(mapping, true);
		}
		else if (entity.equals(EngineConstants.marketoEntityItemFolders))
		{
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("name", "Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("description", "Description", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("path", "Path", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("accessZoneId", "Access Zone Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("folderType", "Folder Type", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("isArchive", "Is Archive", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("isSystem", "Is System", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("url", "Url", DashboardDataType.STRING1);
			// The column keeps its saved name "workpspace"; its value is the key "workspace".
			ArrayList workspacePath = new ArrayList();
			workspacePath.add(new JSONPathElement("workspace"));
			mapping.addPathProperty(workspacePath, "workpspace", "Workpspace", false, DashboardDataType.STRING1);
			mapping.addDateTimeProperty("createdAt", "Created At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			mapping.addDateTimeProperty("updatedAt", "Updated At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			// Folders describe their parent through parent.id and parent.type rather than the
			// folder block used by other assets.
			addParentFolderProperties(mapping);
		}
		else if (entity.equals(EngineConstants.marketoEntityItemForms))
		{
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("name", "Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("description", "Description", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("buttonLabel", "Button Label", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("buttonLocation", "Button Location", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("fontFamily", "Font Family", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("fontSize", "Font Size", DashboardDataType.STRING1);
			ArrayList propertyPath = new ArrayList();
			propertyPath.add(new JSONPathElement("knownVisitor"));
			propertyPath.add(new JSONPathElement("template"));
			// The two knownVisitor values become columns named "template" and "type", with "Known
			// Visitor" labels that set them apart.
			mapping.addPathProperty(propertyPath, "template", "Known Visitor Template", false, DashboardDataType.STRING1);
			propertyPath = new ArrayList();
			propertyPath.add(new JSONPathElement("knownVisitor"));
			propertyPath.add(new JSONPathElement("type"));
			mapping.addPathProperty(propertyPath, "type", "Known Visitor Type", false, DashboardDataType.STRING1);
			mapping.addPropertyLabeled("progressiveProfiling", "Progressive Profiling", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("labelPosition", "Label Position", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("language", "Language", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("locale", "Locale", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("status", "Status", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("theme", "Theme", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("url", "Url", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("waitingLabel", "Waiting Label", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("success", "Success", DashboardDataType.NUMBER);
			mapping.addDateTimeProperty("createdAt", "Created At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			mapping.addDateTimeProperty("updatedAt", "Updated At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			addFolderProperties(mapping, false);
		}
		else if (entity.equals(EngineConstants.marketoEntityItemPrograms))
		{
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("name", "Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("description", "Description", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("channel", "Channel", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("sfdcId", "Sfdc Id", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("sfdcName", "Sfdc Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("status", "Status", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("type", "Type", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("url", "Url", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("workspace", "Workspace", DashboardDataType.STRING1);
			mapping.addDateTimeProperty("createdAt", "Created At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			mapping.addDateTimeProperty("updatedAt", "Updated At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			addFolderProperties(mapping, false);
		}
		else if (entity.equals(EngineConstants.marketoEntityItemStaticLists))
		{
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("name", "Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("description", "Description", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("computedUrl", "Computed Url", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("url", "Url", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("workspace", "Workspace", DashboardDataType.STRING1); 
			mapping.addDateTimeProperty("createdAt", "Created At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			mapping.addDateTimeProperty("updatedAt", "Updated At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			addFolderProperties(mapping, false);
		}
		else if (entity.equals(EngineConstants.marketoEntityItemEmailTemplates))
		{
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("name", "Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("description", "Description", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("status", "Status", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("url", "Url", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("workspace", "Workspace", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("version", "Version", DashboardDataType.NUMBER);
			mapping.addDateTimeProperty("createdAt", "Created At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");
			mapping.addDateTimeProperty("updatedAt", "Updated At", "yyyy-MM-dd'T'HH:mm:ss'Z+0000'");

			addFolderProperties(mapping, false);
		}
		else if (entity.equals(EngineConstants.marketoEntityItemCampaigns))
		{
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			// Campaigns, activities and leads declare dates as plain DATE_TIME properties with no
			// parse pattern, unlike the asset entities above.
			mapping.addPropertyLabeled("createdAt", "Created At", DashboardDataType.DATE_TIME);
			mapping.addPropertyLabeled("updatedAt", "Updated At", DashboardDataType.DATE_TIME);
			mapping.addPropertyLabeled("active", "Active", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("name", "Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("type", "Type", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("programId", "Program Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("programName", "Program Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("workspaceName", "Workspace Name", DashboardDataType.STRING1);
		}
		else if (entity.equals(EngineConstants.marketoEntityItemActivities))
		{
			mapping.addPropertyLabeled("marketoGUID", "Marketo GUID", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("leadId", "Lead Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("activityDate", "Activity Date", DashboardDataType.DATE_TIME);
			mapping.addPropertyLabeled("activityTypeId", "Activity Type Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("campaignId", "Campaign Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("primaryAttributeValueId", "Primary Attribute Value Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("primaryAttributeValue", "Primary Attribute Value", DashboardDataType.STRING1);
		}
		else if (entity.equals(EngineConstants.marketoEntityItemActivityTypes))
		{
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("name", "Name", DashboardDataType.STRING1);
			ArrayList propertyPath = new ArrayList();
			// The nested primaryAttribute object supplies two columns, primaryName and
			// primaryDataType.
			propertyPath.add(new JSONPathElement("primaryAttribute"));
			propertyPath.add(new JSONPathElement("name"));
			mapping.addPathProperty(propertyPath, "primaryName", "Primary Attribute Name", false, DashboardDataType.STRING1);
			propertyPath = new ArrayList();
			propertyPath.add(new JSONPathElement("primaryAttribute"));
			propertyPath.add(new JSONPathElement("dataType"));
			mapping.addPathProperty(propertyPath, "primaryDataType", "Primary Attribute DataType", false, DashboardDataType.STRING1);
		}
		else if (entity.equals(EngineConstants.marketoEntityItemLeads))
		{
			// Leads have no REST path in getMarketoClient, so a leads item gets a client only if
			// doesEntityNeedExportJob accepts it.
			mapping.addPropertyLabeled("id", "Id", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("createdAt", "Created At", DashboardDataType.DATE_TIME);
			mapping.addPropertyLabeled("updatedAt", "Updated At", DashboardDataType.DATE_TIME);
			mapping.addPropertyLabeled("annualRevenue", "Annual Revenue", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("billingStreet", "Billing Address", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("billingCity", "Billing City", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("billingCountry", "Billing Country", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("mktoName", "Full Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("numberOfEmployees", "Num Employees", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("accountid", "Account Id", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("address", "Address", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("city", "City", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("company", "Company Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("country", "Country", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("department", "Department", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("email", "Email Address", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("firstName", "First Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("industry", "Industry", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("lastName", "Last Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("leadScore", "Lead Score", DashboardDataType.NUMBER);
			mapping.addPropertyLabeled("leadSource", "Lead Source", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("leadStatus", "Lead Status", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("middleName", "Middle Name", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("phone", "Phone Number", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("postalCode", "Postal Code", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("priority", "Priority", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("site", "Site", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("state", "State", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("title", "Job Title", DashboardDataType.STRING1);
			mapping.addPropertyLabeled("websiteurl", "Web Site", DashboardDataType.STRING1);
		}
		else
		{
			// Unknown entities yield null; getSchema turns that into an "Invalid Marketo entity"
			// error.
			return null;
		}
		
		return mapping;
	}
	
	/**
	 * Maps selected fields to their names in the same order. A null list gives null, and an empty
	 * list gives an empty list.
	 */
	private static ArrayList<String> getFieldNames(ArrayList<Field> fields)
	{
		if(fields == null)
			return null;
		
		ArrayList fieldNames = new ArrayList();
		
		for(Field f : fields)
		{
			fieldNames.add(f.getFieldName());
		}
		
		return fieldNames;
	}
	
	/**
	 * Adds folder.id as folderId and folder.type as folderType, and adds folder.name as folderName
	 * only when includeName is true. Folders do not call this, so their top-level folderType
	 * column is the only one with that name.
	 */
	private static void addFolderProperties(JSONPropertiesMapping mapping, boolean includeName)
	{			
		ArrayList propertyPath = new ArrayList();
		propertyPath.add(new JSONPathElement("folder"));
		propertyPath.add(new JSONPathElement("id"));
		mapping.addPathProperty(propertyPath, "folderId", "Folder Id", false, DashboardDataType.NUMBER);
		if (includeName)
		{
			propertyPath = new ArrayList();
			propertyPath.add(new JSONPathElement("folder"));
			propertyPath.add(new JSONPathElement("name"));
			mapping.addPathProperty(propertyPath, "folderName", "Folder Name", false, DashboardDataType.STRING1);
		}
		
		propertyPath = new ArrayList();
		propertyPath.add(new JSONPathElement("folder"));
		propertyPath.add(new JSONPathElement("type"));
		mapping.addPathProperty(propertyPath, "folderType", "Folder Type", false, DashboardDataType.STRING1);
	}
	
	/**
	 * Adds parent.id as parentId (NUMBER) and parent.type as parentType (STRING1), both read
	 * through two-step paths.
	 */
	private static void addParentFolderProperties(JSONPropertiesMapping mapping)
	{			
		ArrayList propertyPath = new ArrayList();
		propertyPath.add(new JSONPathElement("parent"));
		propertyPath.add(new JSONPathElement("id"));
		mapping.addPathProperty(propertyPath, "parentId", "Parent Id", false, DashboardDataType.NUMBER);
		
		propertyPath = new ArrayList();
		propertyPath.add(new JSONPathElement("parent"));
		propertyPath.add(new JSONPathElement("type"));
		mapping.addPathProperty(propertyPath, "parentType", "Parent Type", false, DashboardDataType.STRING1);
	}
	
	/**
	 * Raw map from a per-load UUID to the MarketoClient running that paged load. An entry lives
	 * from registration until the load's success or error callback removes it.
	 */
	private HashMap _runningRequests;
}
