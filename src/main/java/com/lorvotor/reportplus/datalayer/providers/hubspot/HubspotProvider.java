/*
 * Serves Hubspot data to the dashboard data layer by answering schema, row-loading and
 * connection-check requests, with each entity sent down one of three routes. The two
 * pipeline-stage entities are fetched with one direct request and flattened into a fixed
 * three-column table. Entities registered in the static entityToConnector map are handed to a
 * RestApiConnector built from bundled JSON resources. Every other entity goes through a
 * HubspotClient that needs a JSONPropertiesMapping first, built from property metadata that is
 * cached per entity and data source. Async steps pass small state objects between callbacks, and
 * one static HubspotRequestManager carries the requests of connectors, clients and pipeline-stage
 * loads.
 */
package com.lorvotor.reportplus.datalayer.providers.hubspot;

import static com.lorvotor.reportplus.datalayer.providers.hubspot.HubspotProviderModel.*;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPJSONObjectBlock;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.HubspotOAuthProvider;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderBaseRequest;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.CacheUtility;
import com.lorvotor.reportplus.datalayer.engine.IObjectCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.InMemoryCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ISO8601DateTimeValueConverter;
import com.lorvotor.reportplus.datalayer.providers.json.JSONClient;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPathElement;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPropertiesMapping;
import com.lorvotor.reportplus.datalayer.providers.json.JSONProperty;
import com.lorvotor.reportplus.datalayer.providers.json.UnixTimeValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConnector;

import java.util.ArrayList;
import java.util.HashMap;

public class HubspotProvider extends BaseDataProvider  
{		
	/**
	 * Maps a freshly generated UUID to the HubspotClient whose load is running. Every put and
	 * remove goes through NativeDataLayerUtility.lock on this map, because load callbacks may
	 * finish on different threads.
	 */
	private HashMap runningRequests = new HashMap();
	/**
	 * Per-instance store for entity property metadata, filled by getEntityProperties under a key
	 * built from the entity and the data source id, and emptied by clearCache.
	 */
	private IObjectCacheStorage cache = new InMemoryCacheStorage("Hubspot Metadata");
	private static ILogger logger = LoggerFactory.getInstance().getLogger("HubspotProvider");
	/**
	 * Filled once by the static block below. Membership of an entity key here sends schema,
	 * column-selection and load requests to the stored RestApiConnector instead of a
	 * HubspotClient.
	 */
	private static HashMap entityToConnector = new HashMap();
	/**
	 * One manager shared by every provider instance: connector request performers, each
	 * HubspotClient and the pipeline-stage requests all submit through it.
	 */
	private static HubspotRequestManager requestManager = new HubspotRequestManager();	
    
	/**
	 * Runs once at class load and builds every connector up front. For example, the association
	 * code "deal-contact" becomes the suffix "deal-contact-associations", which reads the resource
	 * "hubspot-deal-contact-associations.json".
	 */
	static
	{
		entityToConnector.put(hubspotEntityItemDealContactAssociations, createAssociationsConnector("deal-contact"));
		entityToConnector.put(hubspotEntityItemDealCompanyAssociations, createAssociationsConnector("deal-company"));
		
		entityToConnector.put(hubspotEntityItemCallAssociations, createAssociationsConnector("call"));
		entityToConnector.put(hubspotEntityItemTaskAssociations, createAssociationsConnector("task"));
		entityToConnector.put(hubspotEntityItemMeetingAssociations, createAssociationsConnector("meeting"));
		entityToConnector.put(hubspotEntityItemNoteAssociations, createAssociationsConnector("note"));
		entityToConnector.put(hubspotEntityItemSalesEmailAssociations, createAssociationsConnector("email"));
		entityToConnector.put(hubspotEntityItemQuoteAssociations, createAssociationsConnector("quote"));

		entityToConnector.put(hubspotEntityItemMarketingEmails, createConnector("marketing-emails"));
		entityToConnector.put(hubspotEntityItemBlogPosts, createConnector("blog-posts"));
		
		// Site and landing pages share one configuration; the @PATH@ placeholder selects the page kind
		RestApiConfiguration cfg = loadConfiguration("pages");
		cfg.setServiceUrl(NativeStringUtility.replace(cfg.getServiceUrl(), "@PATH@", "site-pages"));
		entityToConnector.put(hubspotEntityItemSitePages, new RestApiConnector(cfg));
		
		// The configuration is loaded again instead of being reused. The first replacement already
		// removed @PATH@ from the shared URL, so a second replace on that object would change
		// nothing, and both entities would point at site-pages.
		cfg = loadConfiguration("pages");
		cfg.setServiceUrl(NativeStringUtility.replace(cfg.getServiceUrl(), "@PATH@", "landing-pages"));
		entityToConnector.put(hubspotEntityItemLandingPages, new RestApiConnector(cfg));
	}
	
	/**
	 * Appends "-associations" to the code, so "call" resolves to the resource
	 * "hubspot-call-associations.json".
	 */
	private static RestApiConnector createAssociationsConnector(String entityFileCode)
	{
		return createConnector(entityFileCode + "-associations");
	}
	
	private static RestApiConnector createConnector(String fileSuffix)
	{
		RestApiConfiguration config = loadConfiguration(fileSuffix);
		RestApiConnector conn = new RestApiConnector(config);
		return conn;
	}
	
	/**
	 * Reads the shared commons JSON and the entity file, and merges the commons map into the
	 * entity map with JsonUtility.merge. Both resources are deserialized anew on each call, so no
	 * two configurations share a map. The OAuth provider starts with a null argument, and all
	 * requests are routed through the shared requestManager.
	 */
	private static RestApiConfiguration loadConfiguration(String fileSuffix)
	{
		HashMap commonsJson = NativeJSONUtility.deserialize(NativeConnectorsUtility.loadResource(HubspotProvider.class, "hubspot-commons.json"));
		String cfgJsonStr = NativeConnectorsUtility.loadResource(HubspotProvider.class, "hubspot-" + fileSuffix + ".json");
		HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
		JsonUtility.merge(cfgJson, commonsJson);

		RestApiConfiguration config = new RestApiConfiguration(cfgJson, new HubspotOAuthProvider(null));
		config.setRequestPerformer(new HubspotRestApiRequestPerformer(requestManager));
		return config;		
	}
		
	public String getProviderKey()
	{
		return ProviderKeys.hubSpotProviderKey;
	}

	public IMetadataProvider getMetadataProvider()
	{
		return new HubspotMetadataProvider();
	}

	public String getProviderId()
	{
		return HubspotMetadataProvider.providerId;
	}
	
	/**
	 * Only entities served by HubspotClient allow column selection. Pipeline-stage and connector
	 * entities return false. A missing (null) entity passes both checks, because the equals calls
	 * and HashMap.containsKey(null) both yield false, so it returns true.
	 */
	public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		String entity = (String) dsItem.getProperties().getObjectValue(EngineConstants.entityPropertyName);
		if (isPipelineStagesEntity(entity))
			return false;
		if (entityToConnector.containsKey(entity))
			return false;
		
		return true;
	}

	/**
	 * Distinct values are not supported for any data source, item or field.
	 */
	public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field)
	{
		return false;
	}

	public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		return false;
	}

	/**
	 * Filters are never supported here, whatever the field or filter.
	 */
	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
	{
		return false;
	}

	/**
	 * The success block is empty on purpose: clearing is fire-and-forget, and a failure is only
	 * logged, never reported to a caller.
	 */
	public void clearCache()
	{
		cache.clearCache(new DataLayerSuccessBlock()
		{
			public void invoke()
			{
			}
		}, 
		new DataLayerErrorBlock()
		{
			public void invoke(ReportPlusError message)
			{
				logger.error("Failed to clear cache: {}", message);
			}
		});
	}
	
	/**
	 * Carries the entity and both handlers into the anonymous callback of the metadata path in
	 * getSchema.
	 */
	class GetSchemaState
	{
		public String entity;
		public DataLayerSchemaSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Returns null only when the item names no entity. In the pipeline-stage and connector
	 * branches, the handler runs synchronously before the (unused) task handle is returned. Only
	 * the metadata path may complete later, through getPropertiesMapping.
	 */
	public TaskHandle getSchema(final IDataLayerContext context, final ProviderSchemaRequest request, 
		DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetSchemaState state = new GetSchemaState();
		state.handler = handler;
		state.errorHandler = errorHandler;

		BaseDataSourceItem dsItem = request.getDataSourceItem();
		state.entity = (String) dsItem.getProperties().getObjectValue(EngineConstants.entityPropertyName);
		if (state.entity == null)
		{
			state.errorHandler.invoke(new ReportPlusError("Hubspot entity not specified"));
			return null;
		}
		
		final TaskHandle mainTask = new TaskHandle();
		
		if (isPipelineStagesEntity(state.entity))
		{
			state.handler.invoke(getPipelineStagesSchema());
			return mainTask;
		}
		
		if (entityToConnector.containsKey(state.entity))
		{
			// A connector entity's schema comes straight from its configured fields, with no
			// network call.
			final ArrayList<TableSchemaColumn> columns = EngineUtility.tableSchemaColumnList(((RestApiConnector)entityToConnector.get(state.entity)).getAllFields());
			state.handler.invoke(columns);
			return mainTask;
		}

		// A null result means getPropertiesMapping recognized none of its entity groups. For
		// example, an entity string matching no constant and failing isV3Api ends in the "Invalid
		// Hubspot entity" error rather than an empty schema.
		getPropertiesMapping(context, state.entity, request, mainTask, 
			new DataLayerObjectSuccessBlock()
			{
				public void invoke(Object properties)
				{
					if (properties == null)
					{
						state.errorHandler.invoke(new ReportPlusError("Invalid Hubspot entity: " + state.entity));
						return;
					}

					// Turns every mapped property, in mapping order, into a column. For
					// metadata-backed entities that order is the label sort applied by
					// sortPropertiesByLabel.
					ArrayList<TableSchemaColumn> schema = JSONClient.getOutputSchema(((JSONPropertiesMapping)properties).getAllProperties());
					state.handler.invoke(schema);
				}
			}, 
			state.errorHandler);

		return mainTask;
	}

	/**
	 * Both comparisons call equals on the constants, so a null entity simply yields false.
	 */
	private static boolean isPipelineStagesEntity(String entity)
	{
		return HubspotProviderModel.hubspotEntityItemTicketPipelineStages.equals(entity)
		|| hubspotEntityItemDealPipelineStages.equals(entity);
	}
	
	/**
	 * The column order must match the indexes in loadDataFromPipelineStagesJson: 0 is the stage
	 * id, 1 the pipeline id and 2 the stage label. Reordering here without changing those
	 * setStringValue calls would put values under the wrong columns.
	 */
	private static ArrayList<TableSchemaColumn> getPipelineStagesSchema()
	{
		ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();
		schema.add(new TableSchemaColumn("stageId", "Stage Id", DashboardDataType.STRING1));
		schema.add(new TableSchemaColumn("pipelineId", "Pipeline Id", DashboardDataType.STRING1));
		schema.add(new TableSchemaColumn("stageLabel", "Stage Label", DashboardDataType.STRING1));
		return schema;	
	}
	
	/**
	 * Holds everything the nested loadData callbacks need, including the client, its registry key
	 * and the block that unregisters it.
	 */
	class LoadDataState
	{
		public BaseDataSourceItem dsItem;
		public TaskHandle task;
		public TokenState tokenState;
		public HubspotClient client;
		public String clientId;
		public DataLayerBlock removeClientBlock;

		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Always fetches the token state first and routes inside that callback. Only the HubspotClient
	 * route attaches its work to the returned task, through setInternalTask. The pipeline-stage
	 * and connector routes run without being linked to that handle.
	 */
	public TaskHandle loadData(final IDataLayerContext context, final ProviderDataRequest request, 
		final IDataLoader loader, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) 
	{
		final LoadDataState state = new LoadDataState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;

		BaseDataSource ds = state.request.getDataSource();
		state.dsItem = state.request.getDataSourceItem();
		state.task = new TaskHandle();

		WebBasedProvidersUtility.getTokenState(state.context, state.request.getRequestContext(), ds, getProviderId(), 
			new DataLayerObjectSuccessBlock() 
			{
				public void invoke(Object tokenStateObject)
				{
					state.tokenState = (TokenState) tokenStateObject;
					
					String entity = (String) state.dsItem.getProperties().getObjectValue(EngineConstants.entityPropertyName);
					if (isPipelineStagesEntity(entity))
					{
						loadDataFromPipelineStages(state.context, state.request, state.loader, state.handler, state.errorHandler, state.tokenState);
						return;
					}
					
					// The connector receives the raw handlers, so its completion is reported
					// directly to the caller.
					if (entityToConnector.containsKey(entity))
					{
						((RestApiConnector)entityToConnector.get(entity)).loadData(state.context, state.request, state.loader, state.handler, state.errorHandler);
						return;
					}

					getHubspotClient(state.context, state.request, state.task, 
						new DataLayerObjectSuccessBlock() 
						{
							public void invoke(Object o)
							{
								state.client = (HubspotClient) o;
								if (state.client == null)
									return;
								// Using a random key rather than the entity name keeps two
								// concurrent loads of the same entity from overwriting each
								// other's registry entry.
								state.clientId = NativeDataLayerUtility.newUuid(); 
								NativeDataLayerUtility.lock(runningRequests, 
									new DataLayerLockBlock() 
									{
										public void invoke()
										{
											runningRequests.put(state.clientId, state.client);
										};
									});
									
								// The client must hold the token state before loadDataForEntity is
								// called below, since it performs the requests.
								state.client.setTokenState(state.tokenState);
								// Called on both success and error, before the caller's handler,
								// so a finished client never stays in runningRequests.
								state.removeClientBlock = new DataLayerBlock()
								{
									public void invoke()
									{
										NativeDataLayerUtility.lock(runningRequests, 
											new DataLayerLockBlock()
											{
												public void invoke()
												{
													runningRequests.remove(state.clientId);
												}
											});
									}
								};
								
								// A missing row limit becomes 0; a wrapped 500 is unwrapped to
								// 500.
								int maxRows = NativeDataLayerUtility.isNullInt(state.request.getMaxRows()) ? 0 : NativeDataLayerUtility.unwrapInt(state.request.getMaxRows());
								// Only the names of the selected fields are passed on. The
								// client's own task becomes the internal task of the handle
								// returned by loadData.
								state.task.setInternalTask(state.client.loadDataForEntity(state.context, state.request.getRequestContext(), state.dsItem.getParameters(), 
									WebBasedProvidersUtility.getFieldNames(state.request.getSelectedFields()), state.loader, maxRows, 
									new DataLayerSuccessBlock() 
									{
										public void invoke() 
										{
											state.removeClientBlock.invoke();
											state.handler.invoke();
										}
									},
									new DataLayerErrorBlock() 
									{
										public void invoke(ReportPlusError message)
										{
											state.removeClientBlock.invoke();
											state.errorHandler.invoke(message);
										}
									}));
								
							}
						},
						state.errorHandler);
				}
			},
			state.errorHandler);

		return state.task;
	}
	
	/**
	 * Static, because loadDataFromPipelineStages is static and cannot create an inner-class
	 * instance.
	 */
	static class LoadDataFromPipelineStagesState
	{
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Only reached for the two pipeline-stage entities, so entity is non-null here. The deal
	 * variant maps to "deals" and anything else to "tickets". The built request goes through the
	 * shared requestManager with the token state instead of being executed by the builder.
	 */
	private static void loadDataFromPipelineStages(final IDataLayerContext context, final ProviderDataRequest request, 
		final IDataLoader loader, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler, TokenState tokenState)
	{
		final LoadDataFromPipelineStagesState state = new LoadDataFromPipelineStagesState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;

		String entity = (String) state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.entityPropertyName);
		String entityPath = entity.equals(hubspotEntityItemDealPipelineStages) ? "deals" : "tickets";
		
		Request httpRequest = HttpRequestBuilder.create(new HubspotOAuthProvider(state.request.getRequestContext().getApplicationContextId(), tokenState.getProviderKeys()), tokenState)
				.setHttpMethod(SessionHTTPMethod.GET)
				.setURL("https://api.hubapi.com/")
				.appendStringToURL("crm-pipelines/v1/pipelines/")
				.appendStringToURL(entityPath)
				.setJSONSuccessHandler(new CPJSONObjectBlock() 
				{
					public void invoke(CPJSONObject json)
					{
						loadDataFromPipelineStagesJson(state.context, state.loader, state.handler, state.errorHandler, json);
					}
				})
				.setRequestErrorBlock(new RequestErrorBlock() 
				{
					public void invoke(RequestBase r, CloudError e)
					{
						// HTTP failures are converted with the data source id, so the error names
						// the source that failed.
						state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(e, state.request.getDataSource().getId()));
					}
				})
				.setRetainRequest(true)
				.build();	
		
		requestManager.executeRequest(httpRequest, tokenState);	
	}
	
	/**
	 * Produces one row per stage, repeating the owning pipeline's id. For example, two pipelines
	 * with 3 and 4 stages yield 7 rows. The single row returned by prepare is reused, and its
	 * three values are overwritten before each appendRow.
	 */
	private static void loadDataFromPipelineStagesJson(IDataLayerContext context, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler,
		CPJSONObject json) 
	{
		ArrayList results = json.resolveListForKey("results");
		IDataRow loaderRow = loader.prepare(getPipelineStagesSchema(), context, errorHandler);
		// A null row means prepare did not accept the schema. The error handler was already handed
		// to prepare, so this stops without calling the success handler.
		if (loaderRow == null)
			return;

		for (int i = 0; i < results.size(); i++)
		{
			CPJSONObject pipeline = CPJSONObject.createFromJSONObject(results.get(i));
			ArrayList stages = pipeline.resolveListForKey("stages");
			for (int j = 0; j < stages.size(); j++)
			{
				CPJSONObject stage = CPJSONObject.createFromJSONObject(stages.get(j));
				loaderRow.setStringValue(0, stage.resolveStringForKey("stageId"));
				loaderRow.setStringValue(1, pipeline.resolveStringForKey("pipelineId"));
				loaderRow.setStringValue(2, stage.resolveStringForKey("label"));

				// A false result from appendRow ends both loops immediately, and finished and the
				// success handler are then skipped.
				if (!loader.appendRow(errorHandler))
					return;
			}
		}
		// The success handler runs only when the loader reports a successful finish.
		if (loader.finished(false, errorHandler))
			handler.invoke();
	}
	
	/**
	 * Every call reports an error through errorHandler and returns a new, unlinked task handle.
	 */
	public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, 
		IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		errorHandler.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}
	
	
	class VerifyConnectionState
	{
		public ProviderVerifyConnectionRequest request;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Succeeds when an authorized GET of the company properties endpoint returns any success
	 * response; the body is ignored. The token fetch is attached to the returned task. The probe
	 * request is run by the builder, not by requestManager.
	 */
	public TaskHandle verifyConnection(final IDataLayerContext context, ProviderVerifyConnectionRequest request, 
		DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		VerifyConnectionState state = new VerifyConnectionState();
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		TaskHandle task = new TaskHandle();
		task.addInternalTask(WebBasedProvidersUtility.getTokenState(context, state.request.getContext(), state.request.getDataSource(), getProviderId(), 
			new DataLayerObjectSuccessBlock() 
			{
				public void invoke(Object tokenStateObject)
				{
					String path = getEntityPropertiesPath(hubspotEntityItemCompany);
					TokenState tokenState = (TokenState) tokenStateObject;
					
					HttpRequestBuilder.create(new HubspotOAuthProvider(state.request.getContext().getApplicationContextId(), tokenState.getProviderKeys()), tokenState)
						.setHttpMethod(SessionHTTPMethod.GET)
						.setURL("https://api.hubapi.com/")
						.appendStringToURL(path)
						.setRequestSuccessBlock(new RequestSuccessBlock() 
						{
							public void invoke(RequestBase r, Object response) 
							{
								state.handler.invoke();
							}
						})
						.setRequestErrorBlock(new RequestErrorBlock() 
						{
							public void invoke(RequestBase r, CloudError error) 
							{
								// Only the CloudError message text is kept; no data source id is
								// attached, unlike the load paths.
								state.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
							}
						})
						.setRetainRequest(true)
						.buildAndExecute();	
				}
			}, 
			state.errorHandler));

		return task;
	}

	class GetHubspotClientState
	{
		public HubspotClient client;
		public DataLayerObjectSuccessBlock successHandler;
	}
	
	/**
	 * Configures a HubspotClient per entity: its API path, whether property selection is allowed,
	 * its iteration depth and, for contacts, a singular property query parameter. The client is
	 * delivered to successHandler only after its property mapping has been attached.
	 */
	private void getHubspotClient(final IDataLayerContext context, final ProviderDataRequest request, TaskHandle task, 
		final DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
	{
		final GetHubspotClientState state = new GetHubspotClientState();		
		state.successHandler = successHandler;
			
		String entity = (String) request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.entityPropertyName);
		if (entity == null)
		{
			errorHandler.invoke(new ReportPlusError("Hubspot entity not specified"));
			return;
		}
		
		state.client = new HubspotClient(entity, requestManager);
		
		if (entity.equals(hubspotEntityItemCompany))
		{
			state.client.setPath("companies/v2/companies/paged?");
			state.client.setSupportsPropertySelection(true);
		}
		else if (entity.equals(hubspotEntityItemOwners))
		{
			state.client.setPath("owners/v2/owners");
			state.client.setIterationDepth(0);
			state.client.setSupportsPropertySelection(false);
			state.client.setNextPageToken(null);
		}
		else if (entity.equals(hubspotEntityItemContacts))
		{
			state.client.setPath("contacts/v1/lists/all/contacts/all?formSubmissionMode=all");
			state.client.setSupportsPropertySelection(true);
			state.client.setPropertyQueryParamIsSingular(true);
		}
		else if (entity.equals(hubspotEntityItemDeals))
		{
			state.client.setPath("deals/v1/deal/paged?");
			state.client.setSupportsPropertySelection(true);
		}
		else if (entity.equals(hubspotEntityItemTickets))
		{
			state.client.setPath("crm-objects/v1/objects/tickets/paged?");
			state.client.setSupportsPropertySelection(true);
		}
		else if (entity.equals(hubspotEntityItemProducts))
		{
			state.client.setPath("crm-objects/v1/objects/products/paged?");
			state.client.setSupportsPropertySelection(true);
		}
		else if (entity.equals(hubspotEntityItemLineItems))
		{
			state.client.setPath("crm-objects/v1/objects/line_items/paged?");
			state.client.setSupportsPropertySelection(true);
		}
		else if (entity.equals(hubspotEntityItemDealPipeline))
		{
			state.client.setPath("crm-pipelines/v1/pipelines/deals");
			state.client.setSupportsPropertySelection(false);
			state.client.setIterationDepth(1);
		}
		else if (entity.equals(hubspotEntityItemTicketPipeline))
		{
			state.client.setPath("crm-pipelines/v1/pipelines/tickets");
			state.client.setSupportsPropertySelection(false);
			state.client.setIterationDepth(1);
		}		
		else if (entity.equals(hubspotEntityItemEngagements))
		{
			state.client.setPath("engagements/v1/engagements/paged");
			state.client.setSupportsPropertySelection(true);
			state.client.setIterationDepth(1);
		}
		else if (HubspotClient.isV3Api(entity))
		{
			state.client.setPath("crm/v3/objects/" + HubspotClient.v3ApiPathComponent(entity) + "?");
			state.client.setSupportsPropertySelection(true);
			state.client.setIterationDepth(1);
		}
		else
		{
			errorHandler.invoke(new ReportPlusError("Invalid Hubspot entity: " + entity));
			return;
		}

		getPropertiesMapping(context, entity, request, task,
			new DataLayerObjectSuccessBlock() 
			{
				public void invoke(Object properties)
				{
					state.client.setPropertiesMapping((JSONPropertiesMapping)properties);
					state.successHandler.invoke(state.client);
				}
			}, errorHandler);
	}
	
	/**
	 * Collects the arguments for the cache and token callbacks, including the completion block
	 * that publishes the fetched metadata.
	 */
	class GetEntityPropertiesState
	{
		public BaseDataSource ds;
		public IDataLayerContext context;
		public ProviderBaseRequest providerRequest;
		public String entity;
		public TaskHandle task;
		public DataLayerObjectSuccessBlock successHandler;
		public DataLayerErrorBlock errorHandler;
		public TEUniqueOperationCompletionBlock block;
	}

	/**
	 * Resolves the data source by request type. Schema requests look it up from the item in their
	 * list and fail if it is absent; every other request is cast to ProviderDataRequest. The cache
	 * key includes the data source id, so two connected accounts never share metadata. For
	 * example, entity "contacts" with source "ds1" gives "hubspot_contacts_properties_ds1".
	 */
	private void getEntityProperties(IDataLayerContext context, final ProviderBaseRequest providerRequest, String entity, final TaskHandle task, 
		DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
	{
		final GetEntityPropertiesState state = new GetEntityPropertiesState();
			
		state.context = context;			
		state.providerRequest = providerRequest;
		state.entity = entity;
		state.task = task;
		state.successHandler = successHandler;
		state.errorHandler = errorHandler;
		state.ds = null;
		
		if (state.providerRequest instanceof ProviderSchemaRequest)
		{
			ProviderSchemaRequest psr = (ProviderSchemaRequest) state.providerRequest;
			state.ds = DashboardModelUtils.getDataSourceFromList(psr.getDataSourceItem(), psr.getDataSources());
			if (state.ds == null)
			{
				state.errorHandler.invoke(new ReportPlusError("DataSource not found: " + psr.getDataSourceItem().getDataSourceId()));
				return;
			}
		}
		else
		{
			ProviderDataRequest pdr = (ProviderDataRequest) state.providerRequest;
			state.ds = pdr.getDataSource();
		}
		
		String key = "hubspot_" + state.entity + "_properties_" + state.ds.getId();
		// The operation block only fetches. It reports through the completion block with true and
		// the response, or false and an error, and the ObjectBlock then passes the resulting
		// object to successHandler.
		CacheUtility.getInstance().getCachedObject(cache, state.context.getTaskExecutor(), state.providerRequest.getCacheSettings(), key, 
			new TEUniqueOperationBlock() 
			{
				public void invoke(final TEUniqueOperationCompletionBlock block) 
				{
					state.block = block;
					
					// The token fetch is attached to the caller's task handle. A token failure
					// goes straight to errorHandler, not through the completion block.
					state.task.addInternalTask(WebBasedProvidersUtility.getTokenState(state.context, state.providerRequest.getRequestContext(), state.ds, getProviderId(), 
						new DataLayerObjectSuccessBlock() 
						{
							public void invoke(Object tokenStateObject)
							{
								String path = getEntityPropertiesPath(state.entity);
								TokenState tokenState = (TokenState) tokenStateObject;
								
								HttpRequestBuilder.create(new HubspotOAuthProvider(state.providerRequest.getRequestContext().getApplicationContextId(), tokenState.getProviderKeys()), tokenState)
									.setHttpMethod(SessionHTTPMethod.GET)
									.setURL("https://api.hubapi.com/")
									.appendStringToURL(path)
									.setRequestSuccessBlock(new RequestSuccessBlock() 
									{
										public void invoke(RequestBase r, Object response) 
										{
											// Sorting happens before the response is handed to the
											// completion block, so any stored copy is already in
											// label order.
											sortPropertiesByLabel(response);
											state.block.invoke(true, response);
										}
									})
									.setRequestErrorBlock(new RequestErrorBlock() 
									{
										public void invoke(RequestBase r, CloudError error) 
										{
											// A failed metadata request is reported with the data
											// source id through the completion block rather than
											// by calling errorHandler directly.
											state.block.invoke(false, WebBasedProvidersUtility.createReportPlusError(error, state.ds.getId()));
										}
									})
									.setRetainRequest(true)
									.buildAndExecute();	
							}
						}, 
						state.errorHandler));
				}
			}, 
			new ObjectBlock() 
			{
				public void invoke(Object o) 
				{
					state.successHandler.invoke(o);
				}
			}, 
			state.errorHandler);
	}

	/**
	 * Sorts the "results" list of the response in place, comparing labels case-insensitively. For
	 * example, "deal name", "Amount" and "close date" become "Amount", "close date", "deal name".
	 * Every element is cast to HashMap.
	 */
	private static void sortPropertiesByLabel(Object response)
	{
		ArrayList properties = ((CPJSONObject)response).resolveListForKey("results");
		NativeDataLayerUtility.sortList(properties, new DataLayerCompareBlock()
		{
			public int invoke(Object a, Object b)
			{
				HashMap propA = (HashMap) a;
				HashMap propB = (HashMap) b;
				return NativeDataLayerUtility.compareLiteralCaseInsensitive((String)propA.get("label"), (String)propB.get("label"));
			}
		});
	}
	
	/**
	 * Selects the metadata endpoint: v1 for contacts, deals and companies, v2 for tickets,
	 * products, line items and engagements, and the v3 properties route for v3 entities. Any other
	 * entity yields null. The callers in this file pass only the company entity or the set that
	 * getPropertiesMapping checks first.
	 */
	private String getEntityPropertiesPath(String entity)
	{
		if (entity.equals(hubspotEntityItemContacts)) 
			return "properties/v1/contacts/properties";
		else if (entity.equals(hubspotEntityItemDeals)) 
			return "properties/v1/deals/properties";
		else if (entity.equals(hubspotEntityItemCompany)) 
			return "properties/v1/companies/properties";
		else if (entity.equals(hubspotEntityItemTickets)) 
			return "properties/v2/tickets/properties";
		else if (entity.equals(hubspotEntityItemProducts)) 
			return "properties/v2/products/properties";
		else if (entity.equals(hubspotEntityItemLineItems)) 
			return "properties/v2/line_items/properties";
		else if (entity.equals(hubspotEntityItemEngagements)) 
			return "properties/v2/engagements/properties";
		else if (HubspotClient.isV3Api(entity))
			return "crm/v3/properties/" + HubspotClient.v3ApiPathComponent(entity);
		else 
			return null;
	}
	
	class GetPropertiesMappingState
	{
		public JSONPropertiesMapping mapping;
		public String entity;
		public DataLayerObjectSuccessBlock successHandler;
	}
	
	/**
	 * Has three outcomes. Metadata-backed entities complete asynchronously with a mapping built
	 * from the fetched properties. Owners and the two pipeline entities get a fixed mapping
	 * synchronously. Any other entity completes with null, which callers must treat as unknown.
	 */
	private void getPropertiesMapping(IDataLayerContext context, String entity, ProviderBaseRequest request, TaskHandle task, 
		DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
	{
		GetPropertiesMappingState state = new GetPropertiesMappingState();
		state.entity = entity;
		state.successHandler = successHandler;
		
		state.mapping = new JSONPropertiesMapping();
		if (state.entity.equals(hubspotEntityItemCompany) || state.entity.equals(hubspotEntityItemContacts) || state.entity.equals(hubspotEntityItemDeals)
			|| state.entity.equals(hubspotEntityItemTickets) || state.entity.equals(hubspotEntityItemProducts) || state.entity.equals(hubspotEntityItemLineItems)
			|| state.entity.equals(hubspotEntityItemEngagements) || HubspotClient.isV3Api(state.entity))
		{
			getEntityProperties(context, request, state.entity, task, 
				new DataLayerObjectSuccessBlock() {
					public void invoke(Object res)
					{
						ArrayList properties = ((CPJSONObject)res).resolveListForKey("results");
						for (int i = 0; i < properties.size(); i++)
						{
							HashMap prop = (HashMap) properties.get(i);
							String name = (String) prop.get("name");
							String type = (String) prop.get("type");
							String label = (String) prop.get("label");
							
							// Maps the metadata type: "number" becomes NUMBER, "datetime" or
							// "date" becomes DATE_TIME, and any other value, including a missing
							// one, stays STRING1. The constant-first equals calls make a null type
							// safe.
							DashboardDataType dashboardDataType = DashboardDataType.STRING1;
							if ("number".equals(type))
							{
								dashboardDataType = DashboardDataType.NUMBER;
							}
							else if ("datetime".equals(type) || "date".equals(type))
							{
								dashboardDataType = DashboardDataType.DATE_TIME;
							}
							
							// The JSON path depends on the response shape: the engagement object,
							// v3 flat properties, or v1/v2 properties wrapped in a value object.
							if (state.entity.equals(hubspotEntityItemEngagements))
								addEngagementProperty(state.mapping, name, label, dashboardDataType);
							else if (HubspotClient.isV3Api(state.entity))
								addV3Property(state.mapping, name, label, dashboardDataType);
							else
								addHubspotProperty(state.mapping, name, label, dashboardDataType);
						}
						
						state.successHandler.invoke(state.mapping);
					}
				}, 
				errorHandler);
			return;
		}

		// These entities have no metadata endpoint used here, so their columns are fixed. Their
		// timestamps are read as Unix time.
		if (state.entity.equals(hubspotEntityItemOwners))
		{
			state.mapping.addPropertyLabeled("ownerId", "Owner Id", DashboardDataType.STRING1);
			state.mapping.addPropertyLabeled("type", "Type", DashboardDataType.STRING1);
			state.mapping.addPropertyLabeled("firstName", "First Name", DashboardDataType.STRING1);
			state.mapping.addPropertyLabeled("lastName", "Last Name", DashboardDataType.STRING1);
			state.mapping.addPropertyLabeled("email", "Email", DashboardDataType.STRING1);
			addDateTimeProperty(state.mapping, "createdAt", "Created At");
			addDateTimeProperty(state.mapping, "updatedAt", "Updated At");
		}
		else if (state.entity.equals(hubspotEntityItemDealPipeline) || state.entity.equals(hubspotEntityItemTicketPipeline))
		{
			state.mapping.addPropertyLabeled("pipelineId", "Pipeline Id", DashboardDataType.STRING1);
			state.mapping.addPropertyLabeled("label", "Label", DashboardDataType.STRING1);
			state.mapping.addPropertyLabeled("active", "Is Active", DashboardDataType.STRING1);
			addDateTimeProperty(state.mapping, "createdAt", "Created At");
			addDateTimeProperty(state.mapping, "updatedAt", "Updated At");
		}		
		else
		{
			// Returning null instead of calling errorHandler lets each caller phrase the failure;
			// getSchema turns it into an "Invalid Hubspot entity" error.
			state.successHandler.invoke(null);
			return;
		}
		state.successHandler.invoke(state.mapping);
	}

	/**
	 * Adds a top-level DATE_TIME property whose raw value is converted from Unix time.
	 */
	public static void addDateTimeProperty(JSONPropertiesMapping mapping, String name, String label)
	{
		JSONProperty p = mapping.addPropertyLabeled(name, label, DashboardDataType.DATE_TIME);
		p.setValueConverter(UnixTimeValueConverter.instance);
	}
	
	/**
	 * Reads the nested value at properties, then the name, then value. For example, "amount" is
	 * read from properties.amount.value. DATE_TIME values get the Unix-time converter.
	 */
	public static void addHubspotProperty(JSONPropertiesMapping mapping, String name, String label, DashboardDataType type)
	{
		ArrayList path = new ArrayList();
		path.add(new JSONPathElement("properties"));
		path.add(new JSONPathElement(name));
		path.add(new JSONPathElement("value")); 
		
		JSONProperty prop = mapping.addPathProperty(path, name, label, true, type);
		if (type == DashboardDataType.DATE_TIME)
			prop.setValueConverter(UnixTimeValueConverter.instance);
	}
	
	/**
	 * Reads the value from engagement.<name>, and dates use the Unix-time converter like the v1/v2
	 * properties.
	 */
	private static void addEngagementProperty(JSONPropertiesMapping mapping, String name, String label, DashboardDataType type)
	{
		ArrayList path = new ArrayList();
		path.add(new JSONPathElement("engagement"));
		path.add(new JSONPathElement(name));
		
		JSONProperty prop = mapping.addPathProperty(path, name, label, true, type);
		if (type == DashboardDataType.DATE_TIME)
			prop.setValueConverter(UnixTimeValueConverter.instance);
	}
	
	/**
	 * Reads the value directly from properties.<name>, with no value wrapper. Dates use the ISO
	 * 8601 converter instead of the Unix-time converter used for v1/v2 and engagement properties.
	 */
	private static void addV3Property(JSONPropertiesMapping mapping, String name, String label, DashboardDataType type)
	{
		ArrayList path = new ArrayList();
		path.add(new JSONPathElement("properties"));
		path.add(new JSONPathElement(name));
		
		JSONProperty prop = mapping.addPathProperty(path, name, label, true, type);
		if (type == DashboardDataType.DATE_TIME)
			prop.setValueConverter(ISO8601DateTimeValueConverter.instance);
	}
}
