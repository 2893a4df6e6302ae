/*
 * Loads work items from a TFS server, either as a table schema (getSchema) or as rows streamed to
 * a loader (loadData), for a data source item that names a collection, project and stored query.
 * Both paths first check the four required properties in verifyProperties and resolve credentials
 * through ProvidersHelper.runWithAuthenticationInfo. They then call loadAllFields, which returns
 * every field definition keyed by reference name, looked up in the shared in-memory fieldsCache,
 * then the context's data cache, then over HTTP. getSchema then fetches the stored query and keeps
 * only the columns found in that field map. loadData instead runs the query through runQuery and
 * hands the resulting schema, work item ids and asOf stamp to a TFSClient that fetches the rows.
 * Each step adds its request's cancel handle to a shared TaskHandle, so cancelling the returned
 * handle reaches whichever request is in flight.
 */
package com.lorvotor.reportplus.datalayer.providers.tfs;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCachedDataSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerScheduledAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPathElement;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPropertiesMapping;
import com.lorvotor.reportplus.datalayer.providers.json.JSONProperty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Each public entry point builds a per-call state object and passes it into anonymous callbacks,
 * so concurrent calls never share state except fieldsCache.
 */
public class TFSProvider extends BaseDataProvider
{

	/// <summary>
	/// Gets the unique key of the provider
	/// </summary>
	public String getProviderKey()
	{
		// Registry key taken from ProviderKeys, distinct from the display id returned by
		// getProviderId.
		return ProviderKeys.tfsProviderKey;
	}

	//fields: a dictionary with fields indexed by their id
	private HashMap fieldsCache = new HashMap();

	/// <summary>
	/// The metadata provider, required to provide information related to the data provider content
	/// </summary>
	private TFSMetadataProvider metadataProvider = new TFSMetadataProvider();

	/**
	 * Returns the single TFSMetadataProvider created with this provider; verifyConnection uses the
	 * same instance to list collections as its connectivity check.
	 */
	public IMetadataProvider getMetadataProvider()
	{
		return this.metadataProvider;
	}

	/// <summary>
	/// User friendly provider name
	/// </summary>
	public String getProviderId()
	{
		return "TFS";
	}

	/// <summary>
	/// Determines whether column selection is supported.
	/// </summary>
	/// <param name="ds">Datasource.</param>
	/// <param name="dsItem">Datasource item.</param>
	/// <returns>
	/// <c>true</c> if column selection is supported; otherwise, <c>false</c>.
	/// </returns>
	public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		// Always true; loadData passes the request's selected field names through to
		// TFSClient.loadDataForEntity.
		return true;
	}

	public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field)
	{
		// Distinct values are never supported; loadDistinctValues reports an error if called
		// anyway.
		return false;
	}

	public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		// Always false, matching isDistinctSupported above.
		return false;
	}

	/// <summary>
	/// Determines whether filters can be applied for the specified field.
	/// </summary>
	/// <param name="ds">Datasource.</param>
	/// <param name="dsItem">Datasource item.</param>
	/// <param name="field">Field.</param>
	/// <param name="filter">DSFilter that can be applied.</param>
	/// <returns>
	/// <c>true</c> if the specified filter is supported for the specified field; otherwise, <c>false</c>.
	/// </returns>
	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
	{
		// Returns false for every field and filter, so no filter is handed to this provider for
		// evaluation.
		return false;
	}

	/// <summary>
	/// Gets schema for specified data source
	/// </summary>
	/// <param name="context">Context.</param>
	/// <param name="request">Request.</param>
	/// <param name="handler">Handler.</param>
	/// <param name="errorHandler">Error handler.</param>

	class GetSchemaState
	{
		/**
		 * Holds what the getSchema callbacks need; Java anonymous classes can only read final
		 * locals, so mutable values are written here instead. task is assigned later, inside the
		 * authentication callback.
		 */
		public BaseDataSource ds;
		public String collection;
		public String project;
		public String queryId;
		public String url;
		public TaskHandle task;
		public IDataLayerContext context;
		public ProviderSchemaRequest request;
		public DataLayerSchemaSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public AuthenticationInfo authenticationInfo;
	}


	/**
	 * Control runs: find the data source, validate properties, resolve credentials, load all
	 * fields, fetch the query, then call handler with the matched columns. Every early failure
	 * calls errorHandler and returns an empty TaskHandle that has nothing to cancel.
	 */
	public TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request, DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetSchemaState state = new GetSchemaState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		final BaseDataSourceItem dsItem = state.request.getDataSourceItem();
		// The data source is looked up in the request's list using the item's data source id; a
		// missing match is reported with that id in the message.
		state.ds = DashboardModelUtils.getDataSourceFromList(dsItem, state.request.getDataSources());
		if (state.ds == null)
		{
			state.errorHandler.invoke(new ReportPlusError("DataSource not found: " + dsItem.getDataSourceId()));
			return new TaskHandle();
		}

		// verifyProperties has already called errorHandler when it returns false, so only an empty
		// handle is returned here.
		if (!verifyProperties(state.ds, dsItem, state.errorHandler))
		{
			return new TaskHandle();
		}

		// These casts read values that verifyProperties has just confirmed are non-null.
		state.collection = (String)dsItem.getProperties().getObjectValue("Collection");
		state.project = (String)dsItem.getProperties().getObjectValue("Project");
		state.queryId = (String)dsItem.getProperties().getObjectValue("QueryId");
		state.url = (String)state.ds.getProperties().getObjectValue("Url");

		return ProvidersHelper.runWithAuthenticationInfo(state.context, state.request.getRequestContext(), state.ds, true, new DataLayerAuthenticatedSuccessBlock()
		{
			@SuppressWarnings("unchecked")
			public TaskHandle invoke(AuthenticationInfo authenticationInfo)
			{
				state.authenticationInfo = authenticationInfo;

				// instanceof is also false for null, so a missing credential is reported with the
				// same message.
				if (!(state.authenticationInfo instanceof AuthenticationCredentials))
				{
					state.errorHandler.invoke(new ReportPlusError("Invalid credentials type for TFS provider"));
					return new TaskHandle();
				}

				final RequestCacheSettings cacheSettings = state.request.getCacheSettings();
				// The handle is created here so both loadAllFields and the later getQuerySchema
				// can add their cancel handles to it.
				state.task = new TaskHandle();
				state.task.addInternalTask(loadAllFields(state.context, cacheSettings, state.url, (AuthenticationCredentials)state.authenticationInfo, state.collection, new DataLayerObjectSuccessBlock()
				{
					public void invoke(Object allFieldsObject)
					{
						final HashMap allFields = (HashMap)allFieldsObject;
						// Runs only after the field map arrives, because getResultSchema needs it
						// to turn query column names into typed columns.
						state.task.addInternalTask(getQuerySchema(state.context, state.url, state.ds.getId(), (AuthenticationCredentials)state.authenticationInfo, allFields, state.collection, state.project, state.queryId, state.handler, state.errorHandler));
					}
				}, state.errorHandler));

				return state.task;
			}
		}, state.errorHandler);
	}


	class LoadDataState
	{
		/**
		 * Per-call state for loadData; client and retainer are filled only once runQuery succeeds.
		 */
		public BaseDataSource ds;
		public BaseDataSourceItem dsItem;
		public String collection;
		public String project;
		public String queryId;
		public String url;
		public TaskHandle task;
		public AuthenticationCredentials credentials;
		public TFSClient client;
		public AsyncObjectRetainer retainer;
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}


	/**
	 * Same validation and credential steps as getSchema; then fields are loaded, the query is run,
	 * and a TFSClient is configured to fetch the listed work items and feed rows to loader.
	 */
	public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final LoadDataState state = new LoadDataState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.ds = state.request.getDataSource();
		state.dsItem = state.request.getDataSourceItem();

		if (!verifyProperties(state.ds, state.dsItem, state.errorHandler))
		{
			return new TaskHandle();
		}

		state.collection = (String)state.dsItem.getProperties().getObjectValue("Collection");
		state.project = (String)state.dsItem.getProperties().getObjectValue("Project");
		state.queryId = (String)state.dsItem.getProperties().getObjectValue("QueryId");
		// Only null was rejected by verifyProperties, so an empty string still passes as any of
		// these four values.
		state.url = (String)state.ds.getProperties().getObjectValue("Url");

		return ProvidersHelper.runWithAuthenticationInfo(state.context, state.request.getRequestContext(), state.ds, true, new DataLayerAuthenticatedSuccessBlock()
		{
			public TaskHandle invoke(AuthenticationInfo authenticationInfo)
			{
				if (!(authenticationInfo instanceof AuthenticationCredentials))
				{
					state.errorHandler.invoke(new ReportPlusError("Invalid credentials type for TFS provider"));
					return new TaskHandle();
				}

				state.task = new TaskHandle();
				state.credentials = (AuthenticationCredentials)authenticationInfo;
				state.task.addInternalTask(loadAllFields(state.context, state.request.getCacheSettings(), state.url, state.credentials, state.collection, new DataLayerObjectSuccessBlock()
				{
					public void invoke(Object allFieldsObject)
					{
						final HashMap allFields = (HashMap)allFieldsObject;
						state.task.addInternalTask(runQuery(state.context, state.url, state.ds.getId(), state.credentials, allFields, state.collection, state.project, state.queryId, new DataLayerObjectSuccessBlock()
						{
							public void invoke(Object resultObject)
							{
								HashMap resultMap = (HashMap)resultObject;
								// These three keys are the ones runQuery puts into its result map.
								ArrayList<TableSchemaColumn> schema = (ArrayList<TableSchemaColumn>)resultMap.get("Schema");
								ArrayList<String> ids = (ArrayList<String>)resultMap.get("WorkItems");
								String asOf = (String)resultMap.get("AsOf");
								// Falls back to -1 when the request carries no row limit.
								int maxRows = NativeDataLayerUtility.unwrapInt(state.request.getMaxRows(), -1);

								state.client = new TFSClient(state.url, state.credentials);
								// The property mapping, id list, asOf value and field names must
								// all be set on the client before loadDataForEntity is called.
								state.client.setPropertiesMapping(TFSProvider.getPropertiesMapping(schema));
								state.client.setWorkItemIds(ids);
								state.client.setAsOfParameter(asOf);
								state.client.setFieldNames(TFSProvider.getFieldNames(schema));

								// The slash rule matches loadAllFields: base "…/tfs" with
								// collection "C" gives "/C/_apis/wit/WorkItems", while base
								// "…/tfs/" gives "C/_apis/wit/WorkItems".
								String path = state.collection + "/_apis/wit/WorkItems";
								if (!state.url.endsWith("/"))
								{
									path = "/" + path;
								}

								state.client.setPath(path);
								// The retainer holds a reference to the client while its load runs
								// asynchronously; both completion callbacks release it before
								// calling the outer handler.
								state.retainer = AsyncObjectRetainer.createRetainer();
								state.retainer.retainObject(state.client);

								state.client.loadDataForEntity(state.context, state.request.getRequestContext(), state.dsItem.getParameters(), WebBasedProvidersUtility.getFieldNames(state.request.getSelectedFields()), state.loader, maxRows, new DataLayerSuccessBlock()
								{
									public void invoke()
									{	
										// Released before handler is called, so the client is no
										// longer held once the caller is notified.
										state.retainer.stopRetainingObject(state.client);
										state.handler.invoke();
									}
								}, new DataLayerErrorBlock()
								{
									public void invoke(ReportPlusError error)
									{
										//the client might still be retained
										state.retainer.stopRetainingObject(state.client);
										// Forwards the client's error unchanged.
										state.errorHandler.invoke(error);
									}
								});
							}
						}, state.errorHandler));
					}
				}, state.errorHandler));


				return state.task;
			}
		}, state.errorHandler);
	}


	/// <summary>
	/// Loads distinct values for a specific field.
	/// </summary>
	/// <param name="context">Context.</param>
	/// <param name="request">Request.</param>
	/// <param name="loader">Loader.</param>
	/// <param name="handler">Success handler.</param>
	/// <param name="errorHandler">Error handler.</param>
	public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{

		// Reports the error synchronously, before the empty handle is returned.
		errorHandler.invoke(new ReportPlusError("TFS.LoadDistinctValues Not implemented"));
		return new TaskHandle();
	}


	/**
	 * Checks Collection, Project and QueryId on the item, then Url on the data source, in that
	 * order; only the first missing one is reported. Only null is rejected.
	 */
	private boolean verifyProperties(BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerErrorBlock errorHandler)
	{
		String collection = (String)dsItem.getProperties().getObjectValue("Collection");
		if (collection == null)
		{
			errorHandler.invoke(new ReportPlusError("TFS collection not specified"));
			return false;
		}

		String project = (String)dsItem.getProperties().getObjectValue("Project");
		if (project == null)
		{
			errorHandler.invoke(new ReportPlusError("TFS project not specified"));
			return false;
		}

		String queryId = (String)dsItem.getProperties().getObjectValue("QueryId");
		if (queryId == null)
		{
			errorHandler.invoke(new ReportPlusError("TFS query id not specified"));
			return false;
		}

		String url = (String)ds.getProperties().getObjectValue("Url");
		if (url == null)
		{
			errorHandler.invoke(new ReportPlusError("No TFS Url specified in Data Source"));
			return false;
		}

		return true;
	}


	/// <summary>
	/// Verifies the connection
	/// </summary>
	/// <param name="context">Context.</param>
	/// <param name="request">Request.</param>
	/// <param name="handler">Success handler.</param>
	/// <param name="errorHandler">Error handler.</param>
	class VerifyConnectionState
	{
		/**
		 * Per-call state for verifyConnection's callbacks.
		 */
		public IDataLayerContext context;
		public ProviderVerifyConnectionRequest request;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}


	/**
	 * Connection counts as valid when the collection list can be fetched; the returned items are
	 * ignored. Credentials already on the request are used directly; otherwise they are resolved
	 * as in getSchema.
	 */
	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final VerifyConnectionState state = new VerifyConnectionState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;

		AuthenticationInfo authInfo = state.request.getAuthenticationInfo();
		if (authInfo != null && authInfo instanceof AuthenticationCredentials)
		{
			// Success here only means getCollections completed; handler takes no arguments.
			return metadataProvider.getCollections(state.context, state.request.getDataSource(), (AuthenticationCredentials)authInfo, null, new DataLayerMetadataItemListSuccessBlock()
			{
				public void invoke(ArrayList<MetadataItem> items)
				{
					state.handler.invoke();
				}
			}, state.errorHandler);
		}
		else
		{
			// Reached when the request carries no credentials, or credentials of another type.
			return ProvidersHelper.runWithAuthenticationInfo(state.context, state.request.getContext(), state.request.getDataSource(), true, new DataLayerAuthenticatedSuccessBlock()
			{
				public TaskHandle invoke(AuthenticationInfo authObject)
				{
					if (!(authObject instanceof AuthenticationCredentials))
					{
						// Any non-credential authentication object, including null, ends here.
						state.errorHandler.invoke(new ReportPlusError("Invalid credentials for TFS"));
						return new TaskHandle();
					}

					return metadataProvider.getCollections(state.context, state.request.getDataSource(), (AuthenticationCredentials)authObject, null, new DataLayerMetadataItemListSuccessBlock()
					{
						public void invoke(ArrayList<MetadataItem> items)
						{
							state.handler.invoke();
						}
					}, state.errorHandler);
				}
			}, state.errorHandler);
		}
	}

	class LoadAllFieldsState
	{
		/**
		 * Shared by the nested callbacks of one loadAllFields call. completionBlock comes from the
		 * task executor and must be invoked once the scheduled work ends.
		 */
		public String path;
		public String cacheKey;
		public TaskHandle task;
		public DataLayerErrorBlock wrappedErrorHandler;
		public HashMap cachedMap;
		public String strValue;
		public HashMap allFieldsMap;
		public Request request;
		public IDataLayerContext context;
		public RequestCacheSettings cacheSettings;
		public String baseUrl;
		public AuthenticationCredentials credentials;
		public DataLayerObjectSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public DataLayerBlock completionBlock;
	}

	/**
	 * Resolves the field map in three tiers: fieldsCache in memory, then the context's data cache,
	 * limited by cacheSettings' notOlderThan, then a GET to "<collection>/_apis/wit/fields".
	 * handler receives a HashMap of reference name to TableSchemaColumn.
	 */
	private TaskHandle loadAllFields(IDataLayerContext context, RequestCacheSettings cacheSettings, String baseUrl, AuthenticationCredentials credentials, String collection, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final LoadAllFieldsState state = new LoadAllFieldsState();
		state.context = context;
		state.cacheSettings = cacheSettings;
		state.baseUrl = baseUrl;
		state.credentials = credentials;
		state.handler = handler;
		state.errorHandler = errorHandler;
		//send the request to TFS, read the list of fields and cache them
		state.path = collection + "/_apis/wit/fields";
		// Adds a leading slash only when the base URL lacks a trailing one, so the two join with
		// one slash.
		if (!state.baseUrl.endsWith("/"))
		{
			state.path = "/" + state.path;
		}

		// The key is the full request URL, so fields are cached per server and collection;
		// credentials are not part of the key.
		state.cacheKey = state.baseUrl + state.path;

		state.task = new TaskHandle();
		// Scheduled through executeUniqueTask under the "TFS" group and the cache key; the block
		// receives the completion callback it must call when finished.
		state.task.addInternalTask(state.context.getTaskExecutor().executeUniqueTask("TFS", state.cacheKey, new DataLayerScheduledAsyncBlock()
		{
			public void invoke(DataLayerBlock completionBlock)
			{
				state.completionBlock = completionBlock;
				// Wraps the caller's error handler so the executor's completion block runs before
				// the error is reported.
				state.wrappedErrorHandler = new DataLayerErrorBlock()
				{
					public void invoke(ReportPlusError error)
					{
						state.completionBlock.invoke();
						state.errorHandler.invoke(error);
					}
				};

				state.cachedMap = null;
				// fieldsCache is shared by all calls on this provider, so every read and write of
				// it goes through this lock.
				NativeDataLayerUtility.lock(fieldsCache, new DataLayerLockBlock()
				{
					public void invoke()
					{
						state.cachedMap = fieldsCache.containsKey(state.cacheKey) ? (HashMap)fieldsCache.get(state.cacheKey) : null;
					}
				});

				// A memory hit skips both the data cache and the network.
				if (state.cachedMap != null)
				{
					//we found the results in the memory cache before doing anything;
					state.handler.invoke(state.cachedMap);
					state.completionBlock.invoke();
					return;
				}

				// The data cache stores the raw JSON text, not the parsed map, so a hit must be
				// parsed again before use.
				state.context.getCache().getDataCache().getCachedData(state.cacheKey, state.cacheSettings.getNotOlderThan(), new DataLayerCachedDataSuccessBlock()
				{
					public void invoke(String cachedData)
					{
						if (cachedData != null)
						{
							// Parsing uses the wrapped handler, so a bad cached document reports
							// through it and handler is not called.
							state.cachedMap = readAllFields(cachedData, state.wrappedErrorHandler);
							if (state.cachedMap == null)
							{
								//invalid
								return;
							}

							//caching the parsed fields in the memory cache
							NativeDataLayerUtility.lock(fieldsCache, new DataLayerLockBlock()
							{
								public void invoke()
								{
									fieldsCache.put(state.cacheKey, state.cachedMap);
								}
							});

							state.handler.invoke(state.cachedMap);
							state.completionBlock.invoke();
							return;
						}

						//send the request
						state.strValue = null;
						state.allFieldsMap = null;
						state.request = TFSRequestBuilder.createTFSRequestBuilder(state.baseUrl, state.path, null, state.credentials).setSuccessHandler(new ObjectBlock()
						{
							public void invoke(Object value)
							{
								state.strValue = (String)value;
								state.allFieldsMap = readAllFields(state.strValue, state.wrappedErrorHandler);
								if (state.allFieldsMap == null)
								{
									return;
								}

								//cache all fields before calling the handler
								state.context.getCache().getDataCache().addData(state.cacheKey, state.strValue, new DataLayerSuccessBlock()
								{
									public void invoke()
									{
										state.handler.invoke(state.allFieldsMap);
										state.completionBlock.invoke();
									}
								}, state.wrappedErrorHandler);
							}
						}).setErrorHandler(new CloudErrorBlock()
						{
							public void invoke(CloudError error)
							{
								// Uses only the CloudError message, unlike getQuerySchema and
								// runQuery, which build the error with WebBasedProvidersUtility
								// and the data source id.
								state.wrappedErrorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
							}
						}).buildAndExecute();

						// Adds a handle that cancels the HTTP request to the outer task, so
						// cancelling the handle returned by loadAllFields stops it.
						state.task.addInternalTask(new TaskHandle(new DataLayerAsyncBlock()
						{
							public void invoke()
							{
								state.request.cancel();
							}
						}));
					}
				}, state.wrappedErrorHandler);
			}
		}, state.errorHandler));


		return state.task;
	}

	class GetQuerySchemaState
	{
		/**
		 * Per-call state for getQuerySchema's callbacks.
		 */
		public String strValue;
		public HashMap json;
		public Request request;
		public String dsId;
		public HashMap allFields;
		public DataLayerSchemaSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	/**
	 * Requests the stored query definition and turns its columns into a schema through
	 * getResultSchema and allFields.
	 */
	private TaskHandle getQuerySchema(IDataLayerContext context, String baseUrl, String dsId, AuthenticationCredentials credentials, HashMap allFields, String collection, String project, String queryId, DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetQuerySchemaState state = new GetQuerySchemaState();
		state.dsId = dsId;
		state.allFields = allFields;
		state.handler = handler;
		state.errorHandler = errorHandler;

		//send the request to TFS, read the query schema
		String path = collection + "/" + project + "/_apis/wit/queries/" + queryId;
		if (!baseUrl.endsWith("/"))
		{
			path = "/" + path;
		}

		final TaskHandle task = new TaskHandle();
		HashMap parameters = new HashMap();
		// Adds "$expand=wiql" to the query definition request.
		parameters.put("$expand", "wiql");

		state.strValue = null;
		state.json = null;
		state.request = TFSRequestBuilder.createTFSRequestBuilder(baseUrl, path, parameters, credentials).setSuccessHandler(new ObjectBlock()
		{
			public void invoke(Object value)
			{
				state.strValue = (String)value;
				state.json = NativeDataLayerUtility.deserializeFromJson(state.strValue, state.errorHandler);
				// deserializeFromJson was given errorHandler, so this path calls nothing else.
				if (state.json == null)
				{
					return;
				}

				state.handler.invoke(getResultSchema(state.json, state.allFields));
			}
		}).setErrorHandler(new CloudErrorBlock()
		{
			public void invoke(CloudError error)
			{
				// Converted with the data source id attached.
				state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.dsId));
			}
		}).buildAndExecute();

		// The returned handle only cancels the HTTP request; there is no other work to stop.
		task.addInternalTask(new TaskHandle(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				state.request.cancel();
			}
		}));

		return task;
	}

	class RunQueryState
	{
		/**
		 * Per-call state for runQuery; result is the map passed to handler.
		 */
		public String strValue;
		public HashMap json;
		public String queryType;
		public String queryResultType;
		public ArrayList<TableSchemaColumn> schema;
		public ArrayList<String> workItems;
		public String asOfString;
		public Calendar asOf;
		public HashMap result;
		public Request request;
		public String dsId;
		public HashMap allFields;
		public DataLayerObjectSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	/**
	 * Runs the stored query through the wiql endpoint and passes handler a map with "Schema"
	 * (typed columns), "WorkItems" (ids as strings) and "AsOf" (a string timestamp).
	 */
	@SuppressWarnings("unchecked")
	private TaskHandle runQuery(IDataLayerContext context, String baseUrl, String dsId, AuthenticationCredentials credentials, HashMap allFields, String collection, String project, String queryId, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final RunQueryState state = new RunQueryState();
		state.dsId = dsId;
		state.allFields = allFields;
		state.handler = handler;
		state.errorHandler = errorHandler;

		//run the query
		String path = collection + "/" + project + "/_apis/wit/wiql/" + queryId;
		if (!baseUrl.endsWith("/"))
		{
			path = "/" + path;
		}

		final TaskHandle task = new TaskHandle();

		state.strValue = null;
		state.json = null;
		state.queryType = null;
		state.queryResultType = null;
		state.schema = null;
		state.workItems = null;
		state.asOfString = null;
		state.asOf = null;
		state.result = null;
		state.request = TFSRequestBuilder.createTFSRequestBuilder(baseUrl, path, null, credentials).setSuccessHandler(new ObjectBlock()
		{
			public void invoke(Object value)
			{
				state.strValue = (String)value;
				state.json = NativeDataLayerUtility.deserializeFromJson(state.strValue, state.errorHandler);
				if (state.json == null)
				{
					return;
				}

				state.queryType = JsonUtility.loadString(state.json, "queryType");
				state.queryResultType = JsonUtility.loadString(state.json, "queryResultType");
				// A missing queryType is rejected the same way as a non-flat one; the comparison
				// is case-sensitive.
				if (state.queryType == null || !state.queryType.equals("flat"))
				{
					state.errorHandler.invoke(new ReportPlusError("Only flat queries are supported"));
					return;
				}

				// Only results of type "workItem" are accepted; a missing value is rejected too.
				if (state.queryResultType == null || !state.queryResultType.equals("workItem"))
				{
					state.errorHandler.invoke(new ReportPlusError("Only WorkItem results are supported"));
					return;
				}

				state.schema = getResultSchema(state.json, state.allFields);
				state.workItems = getWorkItems(state.json);
				state.asOfString = null;
				// asOf is first read as a date; if that gives a null date, the raw string is kept
				// as is. A parsed date is written back out through serializeXmlDateTime, so the
				// client always receives a string.
				state.asOf = JsonUtility.loadDateTime(state.json, "asOf");
				if (NativeNullableUtility.isNullDateTime(state.asOf))
				{
					//try reading the value as string
					state.asOfString = JsonUtility.loadString(state.json, "asOf");
				}
				else
				{
					state.asOfString = NativeDataLayerUtility.serializeXmlDateTime(NativeNullableUtility.unwrapDateTime(state.asOf));
				}

				// A response with no readable asOf in either form is rejected.
				if (state.asOfString == null)
				{
					state.errorHandler.invoke(new ReportPlusError("asOf not included in the response"));
					return;
				}

				// Keys must match the ones loadData reads from this map.
				state.result = new HashMap();
				state.result.put("Schema", state.schema);
				state.result.put("WorkItems", state.workItems);
				state.result.put("AsOf", state.asOfString);

				state.handler.invoke(state.result);
			}
		}).setErrorHandler(new CloudErrorBlock()
		{
			public void invoke(CloudError error)
			{
				state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.dsId));
			}
		}).buildAndExecute();

		task.addInternalTask(new TaskHandle(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				state.request.cancel();
			}
		}));

		return task;
	}

	/// <summary>
	/// Creates the result schema from the returned query
	/// </summary>
	/// <returns>The result schema.</returns>
	/// <param name="json">The query response.</param>
	/// <param name="allFields">All fields.</param>
	private static ArrayList<TableSchemaColumn> getResultSchema(HashMap json, HashMap allFields)
	{
		// Columns keep the query's order. A column without a referenceName, or whose field is
		// absent from allFields (for example one typed "history", which readAllFields drops), is
		// skipped. The schema reuses the TableSchemaColumn objects held in the field map.
		ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();
		//iterate the fields
		Object[] columns = NativeDataLayerUtility.getJsonObjectArray(json, "columns");
		int columnCount = columns.length;
		for (int i = 0; i < columnCount; i++)
		{
			HashMap columnJson = NativeDataLayerUtility.getJsonObject(columns[i]);
			String columnId = JsonUtility.loadString(columnJson, "referenceName");
			if (columnId == null)
			{
				continue;
			}

			TableSchemaColumn schemaColumn = allFields.containsKey(columnId) ? (TableSchemaColumn)allFields.get(columnId) : null;
			if (schemaColumn != null)
			{
				schema.add(schemaColumn);
			}
		}

		return schema;
	}

	/// <summary>
	/// Gets the work item ids from the returned query results
	/// </summary>
	/// <returns>The work items.</returns>
	/// <param name="json">The query results.</param>
	private static ArrayList<String> getWorkItems(HashMap json)
	{
		// Ids are converted to strings. An entry without an id gets -1 and is skipped, while an id
		// of 0 is kept.
		Object[] workitems = NativeDataLayerUtility.getJsonObjectArray(json, "workItems");
		ArrayList<String> ids = new ArrayList<String>();

		int wiCount = workitems.length;
		for (int i = 0; i < wiCount; i++)
		{
			HashMap wiJson = NativeDataLayerUtility.getJsonObject(workitems[i]);
			int wiId = JsonUtility.loadInt(wiJson, "id", -1);
			if (wiId >= 0)
			{
				ids.add(NativeDataLayerUtility.intToString(wiId));
			}
		}

		return ids;
	}

	/// <summary>
	/// Read all fields to <see cref="TableSchemaColumn"/>
	/// </summary>
	/// <returns>Returns the fields indexed by their id</returns>
	/// <param name="jsonStr">JSON string.</param>
	private static HashMap readAllFields(String jsonStr, DataLayerErrorBlock errorHandler)
	{
		// Returns null when the JSON cannot be parsed, leaving the report to errorHandler.
		// Otherwise it reads the "value" array and keys each usable entry by its referenceName.
		HashMap json = NativeDataLayerUtility.deserializeFromJson(jsonStr, errorHandler);
		if (json == null)
		{
			return null;
		}

		HashMap fields = new HashMap();
		Object[] values = NativeDataLayerUtility.getJsonObjectArray(json, "value");
		int valueCount = values.length;
		for (int i = 0; i < valueCount; i++)
		{
			HashMap fieldJson = NativeDataLayerUtility.getJsonObject(values[i]);
			String fieldId = fieldJson.containsKey("referenceName") ? (String)fieldJson.get("referenceName") : null;
			String name = fieldJson.containsKey("name") ? (String)fieldJson.get("name") : null;
			String type = fieldJson.containsKey("type") ? (String)fieldJson.get("type") : null;

			// An entry missing referenceName, name or type, or with type "history", is left out
			// rather than failing the whole list.
			if (fieldId == null || name == null || type == null || !isSupportedType(type))
			{
				continue;
			}

			// A later entry with the same referenceName replaces the earlier one in the map.
			TableSchemaColumn field = new TableSchemaColumn(fieldId, name, getDashboardDataType(type));
			fields.put(fieldId, field);
		}

		return fields;
	}

	/// <summary>
	/// Gets the properties mapping based on the result schema
	/// </summary>
	/// <returns>The properties mapping.</returns>
	/// <param name="schema">The result schema.</param>
	private static JSONPropertiesMapping getPropertiesMapping(ArrayList<TableSchemaColumn> schema)
	{
		// For each column, adds a property whose path is "fields" followed by the column name, so
		// each row value is read from the item's "fields" object under that key. The column's
		// label is set on the property.
		JSONPropertiesMapping mapping = new JSONPropertiesMapping();

		for (TableSchemaColumn column : schema)
		{
			ArrayList path = new ArrayList();
			path.add(new JSONPathElement("fields"));
			path.add(new JSONPathElement(column.getName()));
			JSONProperty property = mapping.addPathProperty(path, column.getName(), true, column.getType());
			property.setLabel(column.getLabel());
		}

		return mapping;
	}

	/// <summary>
	/// Determines whether the specific field type is supported. 'history' is not supported.
	/// </summary>
	/// <returns><c>true</c> if the data type is supported, <c>false</c> otherwise.</returns>
	/// <param name="type">The field type.</param>
	private static boolean isSupportedType(String type)
	{
		// Only the exact, case-sensitive string "history" is rejected. readAllFields checks type
		// for null before calling this.
		if (type.equals("history"))
		{
			return false;
		}

		return true;
	}

	/// <summary>
	/// Gets the dashboard data type from a TFS field type
	/// </summary>
	/// <returns>The dashboard data type.</returns>
	/// <param name="tfsType">Tfs type.</param>
	private static DashboardDataType getDashboardDataType(String tfsType)
	{
		// "boolean", "integer" and "double" all map to NUMBER and "dateTime" to DATE_TIME. Every
		// other string, including a differently cased "DateTime", falls through to STRING1.
		if (tfsType.equals("boolean"))
		{
			return DashboardDataType.NUMBER;
		}

		if (tfsType.equals("integer"))
		{
			return DashboardDataType.NUMBER;
		}

		if (tfsType.equals("double"))
		{
			return DashboardDataType.NUMBER;
		}

		if (tfsType.equals("dateTime"))
		{
			return DashboardDataType.DATE_TIME;
		}

		//default to string
		return DashboardDataType.STRING1;
	}

	/**
	 * Joins base and path with exactly one slash. For example, "a/" with "/b" takes the path from
	 * index 1 and gives "a/b", "a/" with "b" gives "a/b", "a" with "/b" gives "a/b", and "a" with
	 * "b" gives "a/b".
	 */
	private static String createUrl(String baseUrl, String path)
	{
		if (baseUrl.endsWith("/"))
		{
			if (path.startsWith("/"))
			{
				return baseUrl + NativeDataLayerUtility.stringSubstring(path, 1);
			}

			return baseUrl + path;
		}
		else
		{
			if (path.startsWith("/"))
			{
				return baseUrl + path;
			}

			return baseUrl + "/" + path;
		}
	}

	/**
	 * Names keep the schema's order. loadData passes them to TFSClient.setFieldNames alongside the
	 * mapping built from the same schema.
	 */
	private static ArrayList<String> getFieldNames(ArrayList<TableSchemaColumn> schema)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (TableSchemaColumn c : schema)
		{
			names.add(c.getName());
		}

		return names;
	}
}
