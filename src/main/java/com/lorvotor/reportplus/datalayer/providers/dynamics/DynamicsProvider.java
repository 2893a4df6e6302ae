package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.CPError;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.DoubleObjectBlock;
import com.lorvotor.controls.DynamicsNTLMCrmTicketRequest;
import com.lorvotor.controls.DynamicsNTLMFetchRequest;
import com.lorvotor.controls.DynamicsNTLMMetadataRequest;
import com.lorvotor.controls.DynamicsNTLMSoapBodies;
import com.lorvotor.controls.DynamicsSoapAuthorization;
import com.lorvotor.controls.DynamicsSoapAuthorizationRequest;
import com.lorvotor.controls.DynamicsSoapBodies;
import com.lorvotor.controls.DynamicsSoapFetchRequest;
import com.lorvotor.controls.DynamicsSoapMetadataRequest;
import com.lorvotor.controls.ErrorBlock;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.controls.NativeXmlPushParser;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionRequestBase;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.BaseRequestContext;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderBaseDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderBaseRequest;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicsProvider extends BaseDataProvider { 
    /**
     * Maps an entity name to its DynamicsEntityMetadata. It is created lazily and kept for the
     * life of the provider, so later requests see metadata stored by earlier ones. The metadata
     * parser and the special-column check in processSchemaResponse both use this shared map, and
     * the fetch path looks up the root entity here, expecting the metadata step to have stored it
     * first.
     */
    private HashMap _entityMetadata; 
	
	public String getProviderKey() { 
		return ProviderKeys.dynamicsCRMProviderKey; 
	} 
	 
	public String getProviderId() { 
		return "DYNAMICS_CRM"; 
	} 
	
	/**
	 * A new metadata provider is created on every call, and no instance is kept on this object.
	 */
	public IMetadataProvider getMetadataProvider() { 
		return new DynamicsMetadataProvider(); 
	} 
	
	public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem) { 
		 return true; 
	} 
	         
	/**
	 * Number filters whose rule ranks values or compares them to an average (top or bottom items
	 * or percent, above or below average) are reported as unsupported, so those rules are not
	 * passed to the fetch query. Every other number rule and every non-number filter returns true;
	 * for example, a DateTimeFilter always returns true here.
	 */
	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter) { 
		 if (filter instanceof NumberFilter) { 
			 switch (((NumberFilter)filter).getRuleType()) { 
			 case TOP_ITEMS: 
			 case TOP_PERCENT: 
			 case ABOVE_AVERAGE: 
			 case BELOW_AVERAGE: 
			 case BOTTOM_ITEMS: 
			 case BOTTOM_PERCENT: 
				 return false; 
			 } 
		 } 
		 return true; 
	 } 
	 
	/**
	 * Distinct values on a single field are supported, and loadDistinctValues narrows the schema
	 * to that one column. Distinct values across extra fields are refused by the next method.
	 */
	public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field) { 
		return true; 
	} 
	 
	public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem) { 
		return false; 
	} 
	
	/**
	 * Runs synchronously and calls handler with the same spec object it was given, so the returned
	 * TaskHandle is not tied to any pending work. When the spec has a field named "createdon" and
	 * its default filter is a DateTimeFilter, that field's filter is replaced with a month-to-date
	 * rule filter. Any other spec passes through unchanged.
	 */
	public TaskHandle loadDefaultsInDataSpec(final IDataLayerContext context, RequestContext requestContext, 
		TabularDataSpec spec,  
		DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) { 
		Field createdOnField = DashboardModelUtils.getField(spec.getFields(), "createdon"); 
		if (createdOnField != null) { 
			Filter filter = DashboardModelUtils.createDefaultFilter(createdOnField); 
			if (filter instanceof DateTimeFilter) { 
				filter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE); 
				((DateTimeFilter)filter).setRuleType(DashboardDateRuleType.MONTH_TO_DATE); 
				createdOnField.setFilter(filter); 
			} 
		} 
		handler.invoke(spec); 
		return new TaskHandle(); 
	} 
	
	/**
	 * Holds the error handler and handle that the error callback in getSchema reads after
	 * getSchema has returned.
	 */
	class GetSchemaState 
	{ 
		public TaskHandle taskHandle; 
		public DataLayerErrorBlock errorHandler; 
	} 
	public TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request,  
		DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler) { 
		// A missing data source is reported to the error handler right away, and an empty
		// TaskHandle is returned without sending any request.
		final GetSchemaState state = new GetSchemaState(); 
		state.errorHandler = errorHandler; 
		BaseDataSource ds = DashboardModelUtils.getDataSourceFromList(request.getDataSourceItem(), request.getDataSources()); 
		if (ds == null) { 
			state.errorHandler.invoke(new ReportPlusError("DataSource not found: " + request.getDataSourceItem().getDataSourceId())); 
			return new TaskHandle(); 
		} 
	 
		// Only the request context, data source, item and cache settings are carried over, because
		// the metadata path reads the URL, entity and organization from the data source and item
		// properties. The null arguments are fields that a schema load does not use.
		ProviderDataRequest dataRequest = new ProviderDataRequest(request.getRequestContext(), null, ds, request.getDataSourceItem(), request.getCacheSettings(), null, null, null, null); 
		 
		state.taskHandle = new TaskHandle();  
		// The handle that getEntityMetadataRequest returns becomes the internal task of the handle
		// given to the caller. The schema success handler is passed straight through, so it
		// receives the root schema that processSchemaResponse delivers.
		state.taskHandle.setInternalTask(getEntityMetadataRequest(context, dataRequest, handler,  
					new DataLayerErrorBlock() { 
						public void invoke(ReportPlusError error) { 
							DynamicsUtility.handleError(error, state.errorHandler, state.taskHandle); 
						} 
					}, state.taskHandle));
					 
		return state.taskHandle; 
	} 
	
	/**
	 * Carries the loadData arguments into the nested callbacks, which run after loadData has
	 * returned.
	 */
	class LoadDataState 
	{ 
		public TaskHandle taskHandle; 
		public IDataLayerContext context; 
		public ProviderDataRequest request; 
		public IDataLoader loader; 
		public DataLayerSuccessBlock handler; 
		public DataLayerErrorBlock errorHandler; 
	} 
	/**
	 * Works in two stages. The metadata chain first yields the schema. The loader then turns that
	 * schema into a reusable row, and the paged fetch fills it, starting with totalRows 0, page 1,
	 * an empty paging cookie and distinct off. The caller gets the handle created here, which is
	 * threaded through every later request; the handle that getEntityMetadataRequest returns is
	 * not kept.
	 */
	public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) { 
		final LoadDataState state = new LoadDataState(); 
		state.context = context; 
		state.request = request; 
		state.loader = loader; 
		state.handler = handler; 
		state.errorHandler = errorHandler; 
		 
		state.taskHandle = new TaskHandle(); 
		 
		getEntityMetadataRequest(state.context, state.request,  
					new DataLayerSchemaSuccessBlock() { 
						public void invoke(ArrayList<TableSchemaColumn> schema) { 
							// A null row ends the chain here without calling either handler.
							// prepare was given the error handler and is the place where any
							// failure is reported.
							IDataRow row = state.loader.prepare(schema, state.context, state.errorHandler); 
							if (row == null) { 
								return; 
							} 
							getEntityFetchRequest(state.context, state.request, state.loader, schema, row, 0,  
								new DataLayerSuccessBlock() { 
									public void invoke() { 
										// Once the last page has been parsed, the loader is told
										// the load finished without cancellation. A false result
										// stops the chain before the success handler runs.
										boolean result = state.loader.finished(false, state.errorHandler); 
										if (result == false) { 
											return; 
										} 
										state.handler.invoke(); 
									} 
								} 
								, 
								new DataLayerErrorBlock() { 
									public void invoke(ReportPlusError error) { 
										// Every failure in the fetch or metadata stages goes
										// through DynamicsUtility.handleError together with the
										// shared task handle.
										DynamicsUtility.handleError(error, state.errorHandler, state.taskHandle); 
									} 
								}, state.taskHandle, 1, "", false); 
						} 
					}, 
					new DataLayerErrorBlock() { 
						public void invoke(ReportPlusError error) { 
							DynamicsUtility.handleError(error, state.errorHandler, state.taskHandle); 
						} 
					}, state.taskHandle);					 
		return state.taskHandle; 
	} 
	
	class LoadDistinctValuesState 
	{ 
		public TaskHandle taskHandle; 
		public IDataLayerContext context; 
		public ProviderFieldDataRequest request; 
		public IDataLoader dataLoader; 
		public DataLayerSuccessBlock handler; 
		public DataLayerErrorBlock errorHandler; 
	} 
	/**
	 * Follows the same chain as loadData, with two differences: the schema is first narrowed to
	 * the single requested column, and the fetch runs with the distinct flag set to true.
	 */
	public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader dataLoader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) { 
		final LoadDistinctValuesState state = new LoadDistinctValuesState(); 
		state.context = context; 
		state.request = request; 
		state.dataLoader = dataLoader; 
		state.handler = handler; 
		state.errorHandler = errorHandler; 
		 
		state.taskHandle = new TaskHandle(); 
		 
		getEntityMetadataRequest(state.context, state.request,  
					new DataLayerSchemaSuccessBlock() { 
						public void invoke(ArrayList<TableSchemaColumn> schema) { 
							// filterSchema keeps only the first column whose name matches exactly.
							// For example, a schema with columns [name, createdon] and the field
							// "createdon" gives [createdon], while an unknown field name gives an
							// empty list.
							schema = filterSchema(schema, state.request.getFieldName()); 
							if (schema.size() == 0) { 
								// An empty list means the requested field is not part of the
								// entity's schema. The error is reported, and nothing is fetched.
								state.errorHandler.invoke(new ReportPlusError("Field not found: " + state.request.getFieldName())); 
								return; 
							} 
							 
							IDataRow row = state.dataLoader.prepare(schema, state.context, state.errorHandler); 
							if (row == null) { 
								return; 
							} 
							getEntityFetchRequest(state.context, state.request, state.dataLoader, schema, row, 0,  
								new DataLayerSuccessBlock() { 
									public void invoke() { 
										boolean result = state.dataLoader.finished(false, state.errorHandler); 
										if (result == false) { 
											return; 
										} 
										state.handler.invoke(); 
									} 
								} 
								, 
								new DataLayerErrorBlock() { 
									public void invoke(ReportPlusError error) { 
										DynamicsUtility.handleError(error, state.errorHandler, state.taskHandle); 
									} 
								}, state.taskHandle, 1, "", true); 
						} 
					}, 
					new DataLayerErrorBlock() { 
						public void invoke(ReportPlusError error) { 
							DynamicsUtility.handleError(error, state.errorHandler, state.taskHandle); 
						} 
					}, state.taskHandle);					 
		return state.taskHandle; 
	} 
	
	class VerifyConnectionState 
	{ 
		public IDataLayerContext context; 
		public ProviderVerifyConnectionRequest request; 
		public DataLayerSuccessBlock handler; 
		public DataLayerErrorBlock errorHandler; 
	} 
	/**
	 * Resolves credentials from the request's own authentication info, then hands them to
	 * verifyConnectionInternal. The handle returned to the caller is the one that the credentials
	 * step returns.
	 */
	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request,  
		DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) { 
		final VerifyConnectionState state = new VerifyConnectionState(); 
		state.context = context; 
		state.request = request; 
		state.handler = handler; 
		state.errorHandler = errorHandler; 
		 
		return DynamicsUtility.getTDLAuthenticationCredentials(state.context, state.request.getContext(), 
			state.request.getDataSource(), state.request.getAuthenticationInfo(), 
			new DataLayerAuthenticatedSuccessBlock() { 
				public TaskHandle invoke(AuthenticationInfo authenticationInfo) { 
					return verifyConnectionInternal(state.context, state.request.getContext(), 
						state.request.getDataSource(), (AuthenticationCredentials) authenticationInfo,  
						state.handler, state.errorHandler); 
				} 
			} 
			, state.errorHandler); 
	} 
	 
	class VerifyConnectionInternalState 
	{ 
		public TaskHandle mainTask; 
		public String baseUrl; 
		public SessionRequestBase verificationRequest; 
		public BaseDataSource dataSource; 
		public AuthenticationCredentials credentials; 
		public DataLayerSuccessBlock handler; 
		public DataLayerErrorBlock errorHandler; 
	} 
	/**
	 * The URL is read here through the literal property name "Url", while the metadata and fetch
	 * paths use EngineConstants.urlPropertyName. For an online URL, a SOAP authorization request
	 * is sent directly with the user and password. For any other URL, the first organization is
	 * looked up, and an NTLM CRM ticket request is sent for that organization with the domain as
	 * well. In both branches, a null response object is treated as rejected credentials.
	 */
	protected TaskHandle verifyConnectionInternal(final IDataLayerContext context, BaseRequestContext requestContext, BaseDataSource dataSource, AuthenticationCredentials credentials, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) { 
		final VerifyConnectionInternalState state = new VerifyConnectionInternalState(); 
		state.dataSource = dataSource; 
		state.credentials = credentials; 
		state.handler = handler; 
		state.errorHandler = errorHandler; 
		 
		// In the online branch this fresh handle is the one returned, and the request key from
		// executeReq is not stored on it. In the other branch it is replaced by the handle from
		// getFirstOrganizationRequest.
		state.mainTask = new TaskHandle(); 
		 
		state.baseUrl = (String)state.dataSource.getProperties().getObjectValue("Url"); 
		 
		state.verificationRequest = null; 
		if (DynamicsUtility.isOnlineRequest(state.baseUrl)) { 
			// The online URL is normalised before it is used in the request. isOnlineRequest was
			// checked on the raw value.
			state.baseUrl = DynamicsUtility.correctOnlineBaseUrl(state.baseUrl); 
			 
			state.verificationRequest = new DynamicsSoapAuthorizationRequest("authorization", state.baseUrl, state.credentials.getUser(), state.credentials.getPassword(), 
				new RequestSuccessBlock() { 
					public void invoke(RequestBase r, Object obj) { 
						// A successful HTTP call that yields no object counts as failed
						// authentication, so the caller gets an "Invalid Credentials" error rather
						// than success.
						if (obj == null) { 
							 
							state.errorHandler.invoke(new ReportPlusError("Invalid Credentials")); 
							 
						} else { 
							state.handler.invoke(); 
						} 
					} 
				},  
				new RequestErrorBlock() { 
					public void invoke(RequestBase r, CloudError error) { 
						WebBasedProvidersUtility.handleError(error, state.dataSource.getId(), state.errorHandler, state.mainTask); 
					} 
				}); 
	 
			executeReq(state.verificationRequest); 
		} else { 
			state.mainTask = DynamicsUtility.getFirstOrganizationRequest(context, requestContext, 
			state.dataSource, state.credentials, 
			new DataLayerStringSuccessBlock() { 
				public void invoke(String organization) { 
					state.verificationRequest = new DynamicsNTLMCrmTicketRequest(state.baseUrl, state.credentials.getUser(), state.credentials.getPassword(), state.credentials.getDomain(), 
						new RequestSuccessBlock() { 
							public void invoke(RequestBase r, Object obj) { 
								if (obj == null) { 
									 
									state.errorHandler.invoke(new ReportPlusError("Invalid Credentials")); 
									 
								} else { 
									state.handler.invoke(); 
								} 
							} 
						},  
						new RequestErrorBlock() { 
							public void invoke(RequestBase r, CloudError error) { 
								WebBasedProvidersUtility.handleError(error, state.dataSource.getId(), state.errorHandler, state.mainTask); 
							} 
						}); 
	 
					((DynamicsNTLMCrmTicketRequest)state.verificationRequest).setOrganization(organization); 
	 
					executeReq(state.verificationRequest); 
				} 
			}, 
			state.errorHandler, state.mainTask); 
		} 
		return state.mainTask; 
	} 
	 
	/**
	 * Decides the next step after one entity's metadata has been parsed: request another entity,
	 * request the root again, or deliver the schema. The walk moves through entityContextKeys
	 * using the position stored on requestObject, and each step calls
	 * getEntityMetadataRequestInternal, which sends a request whose response comes back here. The
	 * schema is only passed to the handler when the response being handled is for the root entity.
	 */
	private void processSchemaResponse(Object em, Object schema, ArrayList entityContextKeys, 
			String rootEntity, String entity, final DynamicsMetadataRequestObject requestObject, 
			final DataLayerSchemaSuccessBlock handler, final DataLayerErrorBlock errorHandler) { 
		TaskHandle internalTask = null; 
		DynamicsEntityMetadata emd = (DynamicsEntityMetadata)em; 
		 
		// No key list has been recorded yet. The entity-context keys from this response then
		// become the list of entities to walk, and they are stored on requestObject so later
		// responses continue from the same list.
		if (entityContextKeys == null) { 
			 
			requestObject.processSpecialPreColumns((ArrayList<TableSchemaColumn>)schema); 
			 
			HashMap entityContextDict = emd.getEntityContext(); 
			entityContextKeys = NativeDataLayerUtility.getKeysList(entityContextDict); 
			 
			requestObject.setEntityKeys(entityContextKeys); 
	 
			 
			 
				// A plain query with no special columns needs no related-entity metadata, so the
				// root schema is delivered at once and the walk never starts.
				if (!requestObject.getIsCustomQuery() && !requestObject.getHasSpecialColumns())  
				{ 
					handler.invoke((ArrayList<TableSchemaColumn>)schema); 
					return; 
				} 
				 
		} else if (!entity.equals(rootEntity)) { 
	 
			HashMap entityContextDict = emd.getEntityContext(); 
			ArrayList currentEntityContextKeys = NativeDataLayerUtility.getKeysList(entityContextDict); 
	 
			for (int i=0;i<currentEntityContextKeys.size();i++) 
			{ 
				String currentEntityContextKey = (String)currentEntityContextKeys.get(i); 
	 
				boolean entityExists = false; 
	 
				for (int j=0;j<entityContextKeys.size();j++) 
				{ 
					String existingEntityContextKey = (String)entityContextKeys.get(j); 
	 
					if (currentEntityContextKey.equals(existingEntityContextKey)) 
					{ 
						entityExists = true; 
					} 
				} 
	 
				if (!entityExists) 
				{ 
					entityContextKeys.add(currentEntityContextKey); 
				} 
			} 
	 
		} 
	 
		if (requestObject.getHasSpecialColumns()) { 
			 
			// postCount is the size of the post list before this response adds to it. The later
			// comparison therefore tests the list size from before these additions, not after
			// them.
			int postCount = requestObject.getSpecialColumnsPost().size(); 
	 
			// getLinkedFields maps a referencing attribute to its referenced entity, as filled in
			// by generateNavigationProperties. Each pre special column that names a linked
			// attribute has its referenced entity appended to the post list, at most once.
			ArrayList keys = NativeDataLayerUtility.getKeysList(emd.getLinkedFields()); 
	 
			for (int i=0; i<keys.size(); i++) { 
	 
				for (int j=0; j<requestObject.getSpecialColumnsPre().size(); j++) { 
	 
					if (((String)keys.get(i)).equals((String)requestObject.getSpecialColumnsPre().get(j))) { 
						 
						if (!requestObject.containsPostColumn((String)emd.getLinkedFields().get((String)keys.get(i)))) { 
							 
							requestObject.getSpecialColumnsPost().add(emd.getLinkedFields().get((String)keys.get(i))); 
						} 
					} 
				} 
			} 
	 
			// When every pre special column already had a post entity before this response and
			// each post entity has metadata in _entityMetadata, the position jumps to the end of
			// the key list. That stops the related-entity walk early and sends control to the
			// final branch below.
			if (requestObject.getSpecialColumnsPre().size() == postCount) { 
				 
				boolean allEntitiesLoaded = true; 
				for (int i=0; i < requestObject.getSpecialColumnsPost().size(); i++) { 
					 
					String postEntityName = (String)requestObject.getSpecialColumnsPost().get(i); 
	 
					if (!_entityMetadata.containsKey(postEntityName)) { 
						allEntitiesLoaded = false; 
						break; 
					} 
				} 
				 
				if (allEntitiesLoaded) 
				{ 
					requestObject.setPosition(entityContextKeys.size()); 
				} 
			} 
		} 
	 
		// Takes the next key and advances the position. If that key is the root entity and another
		// key follows, the following key is requested instead, without advancing the position a
		// second time. For example, with keys [root, x] at position 0, x is requested and the
		// position becomes 1.
		if (requestObject.getPosition() < entityContextKeys.size()) { 
		 
			String entityContextKey = (String)entityContextKeys.get(requestObject.getPosition()); 
			requestObject.setPosition(requestObject.getPosition() + 1); 
			 
			if (entityContextKey.equals(rootEntity) &&  
					(requestObject.getPosition() < entityContextKeys.size())) { 
				entityContextKey = (String)entityContextKeys.get(requestObject.getPosition()); 
			} 
	 
			requestObject.setEntityName(entityContextKey); 
	 
			internalTask =  
					getEntityMetadataRequestInternal(requestObject.getContext(), requestObject.getRequest(), requestObject.getTaskHandle(), 
					requestObject, handler, errorHandler); 
	 
		} else { 
	 
			// The walk is finished. If this response was for the root entity, its schema goes to
			// the handler.
			if (rootEntity.equals(entity)) { 
	 
				handler.invoke((ArrayList<TableSchemaColumn>)schema); 
	 
			} else { 
				 
				 
		// The walk ended on a related entity, so the root entity is requested once more. That
		// response reaches this method with entity equal to rootEntity and takes the delivery
		// branch above.
		requestObject.setEntityName(rootEntity); 
	 
		internalTask =  
				getEntityMetadataRequestInternal(requestObject.getContext(), requestObject.getRequest(), requestObject.getTaskHandle(), 
				requestObject, handler, errorHandler); 
			} 
		} 
	} 
	 
	/**
	 * onlineKey and ntlmKey hold the key returned by executeReq, so the cancel block of the
	 * returned handle can cancel the request that is in flight.
	 */
	class GetEntityMetadataRequestInternalState 
	{ 
		public String rootEntity; 
		public String entity; 
		public ArrayList entityContextKeys; 
		public String onlineKey; 
		public String ntlmKey; 
		public ProviderBaseDataRequest request; 
		public TaskHandle taskHandle; 
		public DynamicsMetadataRequestObject requestObject; 
		public DataLayerSchemaSuccessBlock handler; 
		public DataLayerErrorBlock errorHandler; 
	} 
	/**
	 * Sends one metadata request for a single entity and routes its parsed result to
	 * processSchemaResponse. The entity is the one named on requestObject, or the root entity when
	 * no name has been set. The returned TaskHandle can only cancel this one request. The shared
	 * handle stored on requestObject is the one later used for error reporting.
	 */
	private TaskHandle getEntityMetadataRequestInternal(final IDataLayerContext context, ProviderBaseDataRequest request, TaskHandle taskHandle, 
			DynamicsMetadataRequestObject requestObject, DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler) { 
		 
		final GetEntityMetadataRequestInternalState state = new GetEntityMetadataRequestInternalState(); 
		state.request = request; 
		state.taskHandle = taskHandle; 
		state.requestObject = requestObject; 
		state.handler = handler; 
		state.errorHandler = errorHandler; 
	 
		String baseUrl = (String)state.request.getDataSource().getProperties().getObjectValue(EngineConstants.urlPropertyName); 
	 
		state.rootEntity = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.entityPropertyName); 
	 
		String organization = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.orgPropertyName); 
	 
		state.entity = ((state.requestObject.getEntityName() == null) ? state.rootEntity : state.requestObject.getEntityName()); 
		// The key list is read now and passed with the response, so processSchemaResponse works on
		// the list as it was when this request started.
		state.entityContextKeys = state.requestObject.getEntityKeys(); 
		 
		 
 			// The custom-query flag is taken from whether the data source item parameters contain
 			// EngineConstants.rPCustomQuery. processSchemaResponse uses it to decide whether
 			// related entities must be loaded.
 			state.requestObject.setIsCustomQuery(state.request.getDataSourceItem().getParameters().containsKey(EngineConstants.rPCustomQuery)); 
 			 
		 
		// Storing the context, request and handle on requestObject lets processSchemaResponse send
		// the next request in the walk without those values being passed to it.
		state.requestObject.setContext(context); 
		state.requestObject.setRequest(state.request); 
		state.requestObject.setTaskHandle(state.taskHandle); 
	 
		if (DynamicsUtility.isOnlineRequest(baseUrl)) { 
	 
			baseUrl = DynamicsUtility.correctOnlineBaseUrl(baseUrl); 
	 
			SessionRequestBase entityMetadataRequest = new DynamicsSoapMetadataRequest("metadata", 
						state.requestObject.getAuthorization(), baseUrl, 
						new RequestSuccessBlock() { 
							public void invoke(RequestBase r, Object obj) { 
								// The raw XML response is parsed into entity metadata and a
								// schema. Both go to processSchemaResponse, and parse errors go to
								// handleCPError with the shared handle.
								DynamicsProvider.this.generateEntityMetadataAndLoadSchema((String)obj, state.entity, true, state.request, 
									new DoubleObjectBlock() { 
										public void invoke(Object em, Object schema) { 
											processSchemaResponse(em, schema, state.entityContextKeys, state.rootEntity, state.entity, state.requestObject, state.handler, state.errorHandler); 
										} 
									},  
									new ErrorBlock() { 
										public void invoke(CPError error) { 
											WebBasedProvidersUtility.handleCPError(error, state.errorHandler, state.taskHandle); 
										} 
									}); 
	 
							} 
						}, 
						new RequestErrorBlock() { 
							public void invoke(RequestBase r, CloudError error) { 
								WebBasedProvidersUtility.handleError(error, state.request.getDataSource().getId(), state.errorHandler, state.taskHandle); 
							} 
						}); 
	 
			 ((DynamicsSoapMetadataRequest)entityMetadataRequest).setEntity(state.entity); 
	 
			 state.onlineKey = executeReq(entityMetadataRequest); 
			 
				// The handle returned here is separate from state.taskHandle, and its only action
				// is to cancel this one request by its key.
				return new TaskHandle( 
						new DataLayerAsyncBlock () { 
							public void invoke() { 
								DynamicsProvider.this.cancelReq(state.onlineKey); 
							} 
						}); 
	 
		} else { 
	 
			// The NTLM branch sends the request with the user, password and domain from the
			// credentials on requestObject. Below, it also sets the entity, the organization and
			// the CRM ticket before sending.
			SessionRequestBase entityMetadataRequest = new DynamicsNTLMMetadataRequest(baseUrl, state.requestObject.getCredentials().getUser(), 
						state.requestObject.getCredentials().getPassword(), state.requestObject.getCredentials().getDomain(), 
						new RequestSuccessBlock() { 
							public void invoke(RequestBase r, Object obj) { 
								DynamicsProvider.this.generateEntityMetadataAndLoadSchema((String)obj, state.entity, false, state.request, 
									new DoubleObjectBlock() { 
										public void invoke(Object em, Object schema) { 
											processSchemaResponse(em, schema, state.entityContextKeys, state.rootEntity, state.entity, state.requestObject, state.handler, state.errorHandler); 
										} 
									},  
									new ErrorBlock() { 
										public void invoke(CPError error) { 
											WebBasedProvidersUtility.handleCPError(error, state.errorHandler, state.taskHandle); 
										} 
									}); 
							} 
						}, 
						new RequestErrorBlock() { 
							public void invoke(RequestBase r, CloudError error) { 
								WebBasedProvidersUtility.handleError(error, state.request.getDataSource().getId(), state.errorHandler, state.taskHandle); 
							} 
						}); 
	 
			 ((DynamicsNTLMMetadataRequest)entityMetadataRequest).setEntity(state.entity); 
			 ((DynamicsNTLMMetadataRequest)entityMetadataRequest).setOrganization(organization); 
			 ((DynamicsNTLMMetadataRequest)entityMetadataRequest).setCrmTicket(state.requestObject.getCrmTicket()); 
	 
			 state.ntlmKey = executeReq(entityMetadataRequest); 
	 
				return new TaskHandle( 
						new DataLayerAsyncBlock () { 
							public void invoke() { 
								DynamicsProvider.this.cancelReq(state.ntlmKey); 
							} 
						}); 
	 
		} 
	} 
	 
	class GetEntityMetadataRequestState 
	{ 
		public IDataLayerContext context; 
		public ProviderBaseDataRequest request; 
		public DataLayerSchemaSuccessBlock handler; 
		public DataLayerErrorBlock errorHandler; 
		public TaskHandle taskHandle; 
	 
		public AuthenticationInfo authenticationInfo;
	} 
	/**
	 * Resolves credentials and, when needed, an organization, then continues in
	 * getEntityMetadataRequestWithCredentials. The schema handler finally receives the root
	 * schema, and errors go to errorHandler.
	 */
	public TaskHandle getEntityMetadataRequest(IDataLayerContext context, ProviderBaseDataRequest request, 
		DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler, TaskHandle taskHandle) { 
		 
		final GetEntityMetadataRequestState state = new GetEntityMetadataRequestState(); 
		state.context = context; 
		state.request = request; 
		state.handler = handler; 
		state.errorHandler = errorHandler; 
		state.taskHandle = taskHandle; 
		 
		boolean usingExistingTask = (state.taskHandle != null); 
		// Returns without doing anything when the handle passed in is already cancelled and no
		// error handler was given. Calls made within this class always pass an error handler, so
		// they continue past this check.
		if (usingExistingTask && state.taskHandle.getIsCancelled() && state.errorHandler == null) { 
			return state.taskHandle; 
		} 
		 
		String organization = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.orgPropertyName); 
	 
		String url = (String)state.request.getDataSource().getProperties().getObjectValue(EngineConstants.urlPropertyName); 
		// A non-online source with no organization set on the item first needs its first
		// organization looked up. Online sources skip this lookup because they do not use the
		// organization.
		if (organization == null && !DynamicsUtility.isOnlineRequest(url)) { 
			return DynamicsUtility.getTDLAuthenticationCredentials(context, state.request.getRequestContext(), state.request.getDataSource(), null,  
				new DataLayerAuthenticatedSuccessBlock() { 
					public TaskHandle invoke(AuthenticationInfo authenticationInfo) { 
						state.authenticationInfo = authenticationInfo; 
						return DynamicsUtility.getFirstOrganizationRequest(state.context, 
							state.request.getRequestContext(), state.request.getDataSource(),  
							(AuthenticationCredentials)state.authenticationInfo, 
							new DataLayerStringSuccessBlock() { 
								public void invoke(String resolvedOrganization) { 
									// The resolved organization is written into the data source
									// item's properties. This changes the caller's item, and every
									// later step, including the paged fetch, reads the
									// organization from there.
									state.request.getDataSourceItem().getProperties().setObjectValue(EngineConstants.orgPropertyName, resolvedOrganization); 
	 
									getEntityMetadataRequestWithCredentials(state.context, state.request, (AuthenticationCredentials)state.authenticationInfo, state.handler, state.errorHandler, state.taskHandle); 
								} 
							}, state.errorHandler, state.taskHandle 
							); 
					} 
				}, 
				state.errorHandler); 
		} else { 
			return DynamicsUtility.getTDLAuthenticationCredentials(context, state.request.getRequestContext(), state.request.getDataSource(),  
				null,  
				new DataLayerAuthenticatedSuccessBlock() { 
					public TaskHandle invoke(AuthenticationInfo authenticationInfo) { 
	 
						return getEntityMetadataRequestWithCredentials(state.context, state.request, (AuthenticationCredentials)authenticationInfo, state.handler, state.errorHandler, state.taskHandle); 
					} 
				}, state.errorHandler); 
		} 
	} 
	 
	class GetEntityMetadataRequestWithCredentialsState 
	{ 
		public String entity; 
		public DynamicsMetadataRequestObject requestObject; 
		public IDataLayerContext context; 
		public ProviderBaseDataRequest request; 
		public AuthenticationCredentials credentials; 
		public DataLayerSchemaSuccessBlock handler; 
		public DataLayerErrorBlock errorHandler; 
		public TaskHandle taskHandle; 
	} 
	/**
	 * Builds the DynamicsMetadataRequestObject that carries state through the metadata walk,
	 * starting at position 0. For an online URL it holds the SOAP authorization. For any other URL
	 * it holds the credentials and the CRM ticket for the item's organization. The handle returned
	 * is the one from the authorization or ticket step, replacing the initial mainTask.
	 */
	private TaskHandle getEntityMetadataRequestWithCredentials(IDataLayerContext context, ProviderBaseDataRequest request,  
		AuthenticationCredentials credentials, DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler, TaskHandle taskHandle) { 
	 
		final GetEntityMetadataRequestWithCredentialsState state = new GetEntityMetadataRequestWithCredentialsState(); 
		state.context = context; 
		state.request = request; 
		state.credentials = credentials; 
		state.handler = handler; 
		state.errorHandler = errorHandler; 
		state.taskHandle = taskHandle; 
		 
		TaskHandle mainTask = (state.taskHandle == null) ? new TaskHandle() : state.taskHandle; 
		 
		// The shared map must exist before any metadata parser is given it and before
		// processSchemaResponse checks it.
		if (_entityMetadata == null) { 
			_entityMetadata = new HashMap(); 
		} 
		 
		String baseUrl = (String)state.request.getDataSource().getProperties().getObjectValue(EngineConstants.urlPropertyName); 
		state.entity = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.entityPropertyName); 
		String organization = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.orgPropertyName); 
		 
		state.requestObject = null; 
	 
		if (DynamicsUtility.isOnlineRequest(baseUrl)) { 
	 
			mainTask = DynamicsUtility.getCrmAuthorization(state.context, state.request.getRequestContext(), 
					state.request.getDataSource(), new DataLayerObjectSuccessBlock() { 
						public void invoke(Object authorizationObject) { 
							DynamicsSoapAuthorization authorization = (DynamicsSoapAuthorization)authorizationObject; 
		 
							state.requestObject = new DynamicsMetadataRequestObject(state.entity, 0, null, null, authorization); 
	 
							DynamicsProvider.this.getEntityMetadataRequestInternal(state.context, state.request, state.taskHandle, state.requestObject, state.handler, state.errorHandler); 
						} 
					}, state.errorHandler); 
	 
		} else { 
			 
			mainTask = DynamicsUtility.getCrmTicketRequest(state.context, state.request.getRequestContext(),state.request.getDataSource(), new DataLayerStringSuccessBlock() { 
		 
				public void invoke(String crmTicket) { 
		 
					state.requestObject = new DynamicsMetadataRequestObject(state.entity, 0, null, state.credentials, null); 
					state.requestObject.setCrmTicket(crmTicket); 
	 
					DynamicsProvider.this.getEntityMetadataRequestInternal(state.context, state.request, state.taskHandle, state.requestObject, state.handler, state.errorHandler); 
				} 
			}, state.errorHandler, mainTask, organization); 
	 
		} 
	 
		return mainTask; 
	} 
	 
	class GetEntityFetchRequestState 
	{ 
		public IDataLayerContext context; 
		public ProviderBaseDataRequest request; 
		public IDataLoader loader; 
		public ArrayList<TableSchemaColumn> schema; 
		public IDataRow row; 
		public int totalRows; 
		public DataLayerSuccessBlock handler; 
		public DataLayerErrorBlock errorHandler; 
		public TaskHandle taskHandle; 
		public int page; 
		public String pagingCookie; 
		public boolean distinctValues; 
	} 
	/**
	 * Entry point for each page of a fetch; the response handlers call it again for every later
	 * page. Credentials are resolved again for each page before
	 * getEntityFetchRequestWithCredentials builds and sends the query.
	 */
	public TaskHandle getEntityFetchRequest(IDataLayerContext context, ProviderBaseDataRequest request, IDataLoader loader,  
		ArrayList<TableSchemaColumn> schema, IDataRow row, int totalRows,  
		DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler, TaskHandle taskHandle,  
		int page, String pagingCookie, boolean distinctValues) { 
		 
		final GetEntityFetchRequestState state = new GetEntityFetchRequestState(); 
		state.context = context; 
		state.request = request; 
		state.loader = loader; 
		state.schema = schema; 
		state.row = row; 
		state.totalRows = totalRows; 
		state.handler = handler; 
		state.errorHandler = errorHandler; 
		state.taskHandle = taskHandle; 
		state.page = page; 
		state.pagingCookie = pagingCookie; 
		state.distinctValues = distinctValues; 
		 
		boolean usingExistingTask = (state.taskHandle != null); 
		// Same rule as in getEntityMetadataRequest: a cancelled handle stops the work only when no
		// error handler was given.
		if (usingExistingTask && state.taskHandle.getIsCancelled() && state.errorHandler == null) { 
			return state.taskHandle; 
		} 
		 
		return DynamicsUtility.getTDLAuthenticationCredentials(state.context, state.request.getRequestContext(), state.request.getDataSource(), null,  
			new DataLayerAuthenticatedSuccessBlock() { 
				public TaskHandle invoke(AuthenticationInfo authenticationInfo) { 
					return getEntityFetchRequestWithCredentials(state.context, state.request, (AuthenticationCredentials)authenticationInfo, 
						state.loader, state.schema, state.row, state.totalRows, state.handler, state.errorHandler,  
						state.taskHandle, state.page, state.pagingCookie, state.distinctValues); 
				} 
			}, state.errorHandler); 
	} 
	 
	/**
	 * totalRowsCount is updated after each page is parsed and is passed to the next page, so the
	 * row count keeps growing across pages. The event handler fields keep the parsers reachable
	 * from their completion callbacks.
	 */
	class GetEntityFetchRequestWithCredentialsState 
	{ 
		public TaskHandle mainTask; 
		public int totalRowsCount; 
		public String baseUrl; 
		public String entity; 
		public String organization; 
		public int maxRows; 
		public String fetchXmlString; 
		public SessionRequestBase fetchRequest; 
		public Dynamics365XmlEventHandler xml365EventHandler; 
		public DynamicsXmlWrapperEventHandler xmlWrapperHandler; 
		public DynamicsOnPremXmlEventHandler xmlOnPremEventHandler; 
		public IDataLayerContext context; 
		public ProviderBaseDataRequest request; 
		public AuthenticationCredentials credentials; 
		public IDataLoader loader; 
		public ArrayList<TableSchemaColumn> schema; 
		public IDataRow row; 
		public DataLayerSuccessBlock handler; 
		public DataLayerErrorBlock errorHandler; 
		public TaskHandle taskHandle; 
		public int page; 
		public String pagingCookie; 
		public boolean distinctValues;	 
	} 
	/**
	 * Builds fetch XML for the root entity from the filters, the selected fields and the cached
	 * metadata, then sends one page request. The online branch waits for authorization and sends a
	 * SOAP fetch; the other waits for a CRM ticket and sends an NTLM fetch. The response is pushed
	 * row by row into the loader. The next page is then requested, or the success handler runs
	 * when the parser reports no more records.
	 */
	private TaskHandle getEntityFetchRequestWithCredentials(IDataLayerContext context, ProviderBaseDataRequest request,  
		AuthenticationCredentials credentials, IDataLoader loader, ArrayList<TableSchemaColumn> schema, IDataRow row, int totalRows,  
		DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler, TaskHandle taskHandle, 
		int page, String pagingCookie, boolean distinctValues) { 
	 
		final GetEntityFetchRequestWithCredentialsState state = new GetEntityFetchRequestWithCredentialsState(); 
		state.context = context; 
		state.request = request; 
		state.credentials = credentials; 
		state.loader = loader; 
		state.schema = schema; 
		state.row = row; 
		state.handler = handler; 
		state.errorHandler = errorHandler; 
		state.taskHandle = taskHandle; 
		state.page = page; 
		state.pagingCookie = pagingCookie; 
		state.distinctValues = distinctValues; 
	 
		state.mainTask = (state.taskHandle == null) ? new TaskHandle() : state.taskHandle; 
		state.totalRowsCount = totalRows; 
	 
		state.baseUrl = (String)state.request.getDataSource().getProperties().getObjectValue(EngineConstants.urlPropertyName); 
		state.entity = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.entityPropertyName); 
		state.organization = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.orgPropertyName); 
	 
		// A null max-rows value on the request becomes -1 before it is passed to the response
		// parsers.
		state.maxRows =  
		NativeDataLayerUtility.isNullInt(state.request.getMaxRows()) ?   
			-1 :  
			NativeDataLayerUtility.unwrapInt(state.request.getMaxRows()); 
	 
		 
	   ArrayList<Field> filters; 
		ArrayList<Field> selectedFields; 
	 
		DynamicsEntityMetadata entityMetadataItem; 
		// Looked up by root entity name in the shared map. The metadata stage of loadData and
		// loadDistinctValues runs first and fills it.
		entityMetadataItem = (DynamicsEntityMetadata)_entityMetadata.get(state.entity); 
	 
		if (state.request instanceof ProviderFieldDataRequest) { 
			for (int i=0; i<state.schema.size(); i++) { 
	 
				TableSchemaColumn schemaColumn = state.schema.get(i); 
				 
				// A dotted column name refers to a field on a related entity. Each path segment is
				// looked up through the root entity's linked-field map, reused or created under
				// linkedEntitiesByAlias, and the last segment is added as an attribute of the
				// deepest linked entity. For example, "a.b", where a links to entity E, registers
				// E under the alias E with path component a and attribute b.
				if (NativeStringUtility.contains(schemaColumn.getName(),".")) { 
					String[] paths = NativeStringUtility.split(schemaColumn.getName(),"."); 
	 
					if (entityMetadataItem.getLinkedFields().containsKey(paths[0])) { 
	 
						String entityLinkedName = (String)entityMetadataItem.getLinkedFields().get(paths[0]); 
	 
						// The attribute is given the type string "NotUsed"; only its name is used.
						DynamicsAttributeMetadata entityFieldLinked = new DynamicsAttributeMetadata(paths[paths.length-1], "NotUsed"); 
	 
						DynamicsEntityMetadata linkedMetadataItem = entityMetadataItem; 
	 
						for (int j=0; j< paths.length -1; j++) { 
							String currentPath = paths[j]; 
							entityLinkedName = (String)entityMetadataItem.getLinkedFields().get(currentPath); 
	 
							DynamicsEntityMetadata linkedEntityMetadata; 
							if (linkedMetadataItem.getLinkedEntitiesByAlias().containsKey(entityLinkedName)) { 
								linkedEntityMetadata = (DynamicsEntityMetadata)linkedMetadataItem.getLinkedEntitiesByAlias().get(entityLinkedName); 
							} else { 
								linkedEntityMetadata = new DynamicsEntityMetadata(entityLinkedName); 
							} 
							 
							linkedEntityMetadata.setPathComponent(currentPath); 
							linkedMetadataItem.getLinkedEntitiesByAlias().put(entityLinkedName, linkedEntityMetadata); 
							linkedMetadataItem = linkedEntityMetadata; 
						} 
						linkedMetadataItem.getAttributes().add(entityFieldLinked); 
					} 
	 
				} 
			} 
			// A distinct-values request selects only its own field name. Any dotted column is
			// fetched through the linked-entity attributes registered above.
			ProviderFieldDataRequest fieldRequest = (ProviderFieldDataRequest)state.request; 
			filters = fieldRequest.getFilters(); 
			selectedFields = new ArrayList<Field>(); 
			Field field = new Field(); 
			field.setFieldName(fieldRequest.getFieldName()); 
			selectedFields.add(field); 
		} else { 
			ProviderDataRequest dataRequest = (ProviderDataRequest)state.request; 
	 
			filters = dataRequest.getFilters(); 
			selectedFields = new ArrayList<Field>(); 
	 
			for (int i=0; i<state.schema.size(); i++) { 
	 
				TableSchemaColumn schemaColumn = state.schema.get(i); 
				 
				// For a full data request, dotted columns are registered on the linked entities in
				// the same way as above. Plain columns become selected fields that keep their
				// schema name, label and type.
				if (NativeStringUtility.contains(schemaColumn.getName(),".")) { 
					String[] paths = NativeStringUtility.split(schemaColumn.getName(),"."); 
	 
					if (entityMetadataItem.getLinkedFields().containsKey(paths[0])) { 
	 
						String entityLinkedName = (String)entityMetadataItem.getLinkedFields().get(paths[0]); 
	 
						DynamicsAttributeMetadata entityFieldLinked = new DynamicsAttributeMetadata(paths[paths.length-1], "NotUsed"); 
	 
						DynamicsEntityMetadata linkedMetadataItem = entityMetadataItem; 
	 
						for (int j=0; j< paths.length -1; j++) { 
							String currentPath = paths[j]; 
							entityLinkedName = (String)entityMetadataItem.getLinkedFields().get(currentPath); 
	 
							DynamicsEntityMetadata linkedEntityMetadata; 
							if (linkedMetadataItem.getLinkedEntitiesByAlias().containsKey(entityLinkedName)) { 
								linkedEntityMetadata = (DynamicsEntityMetadata)linkedMetadataItem.getLinkedEntitiesByAlias().get(entityLinkedName); 
							} else { 
								linkedEntityMetadata = new DynamicsEntityMetadata(entityLinkedName); 
							} 
							 
							linkedEntityMetadata.setPathComponent(currentPath); 
							linkedMetadataItem.getLinkedEntitiesByAlias().put(entityLinkedName, linkedEntityMetadata); 
							linkedMetadataItem = linkedEntityMetadata; 
						} 
						linkedMetadataItem.getAttributes().add(entityFieldLinked); 
					} 
	 
				} else { 
					Field selectedField = new Field(); 
					selectedField.setFieldName(schemaColumn.getName()); 
					selectedField.setFieldLabel(schemaColumn.getLabel()); 
					selectedField.setFieldType(schemaColumn.getType()); 
					selectedFields.add(selectedField); 
				} 
			} 
	 
		} 
	 
		DynamicsFetchAttributesXmlBuilder xmlBuilder; 
		 
		xmlBuilder = new DynamicsFetchAttributesXmlBuilder(filters, selectedFields, entityMetadataItem, state.context, state.request.getRequestContext()); 
	 
		// Builds the fetch XML once per page. The page number and paging cookie are added later by
		// the SOAP body builders, not here.
		state.fetchXmlString = xmlBuilder.getXmlForFetchRequest(false); 
	 
		state.fetchRequest = null; 
	 
		if (DynamicsUtility.isOnlineRequest(state.baseUrl)) { 
	 
			state.baseUrl = DynamicsUtility.correctOnlineBaseUrl(state.baseUrl); 
	 
			state.mainTask = DynamicsUtility.getCrmAuthorization(state.context, state.request.getRequestContext(), 
					state.request.getDataSource(), new DataLayerObjectSuccessBlock() { 
						public void invoke(Object authorizationObject) { 
							DynamicsSoapAuthorization authorization = (DynamicsSoapAuthorization)authorizationObject; 
		 
							state.fetchRequest = new DynamicsSoapFetchRequest("fetch", authorization, state.baseUrl, new RequestSuccessBlock() { 
	 
								public void invoke(RequestBase r, Object obj) { 
	 
									// A new parser is created for each page. It receives the
									// running row total and maxRows, so it can continue the count
									// from previous pages.
									state.xml365EventHandler = new Dynamics365XmlEventHandler(state.loader, state.schema, state.row, state.maxRows, state.totalRowsCount, state.distinctValues); 
	 
									NativeXmlPushParser.parse((String)obj, state.xml365EventHandler, new ExecutionBlock() { 
	 
										public void invoke() { 
						 
											state.totalRowsCount = state.xml365EventHandler.getTotalRowsCount(); 
	 
											// An aborted parse reports its abort reason. Any rows
											// added before the abort stay in the loader.
											if (state.xml365EventHandler.getAborted()) { 
												state.errorHandler.invoke(state.xml365EventHandler.getAbortReason()); 
	 
											} else if (state.xml365EventHandler.getMoreRecords()) { 
												// When more records remain, the next page is
												// requested with an empty paging cookie and the
												// running total. For example, after page 1 the call
												// is made with page 2 and the count returned by the
												// parser.
												int nextPage = state.page + 1; 
												getEntityFetchRequest(state.context, state.request, state.loader, state.schema, state.row, state.totalRowsCount, 
																state.handler, state.errorHandler, state.taskHandle, 
																nextPage, "", state.distinctValues);
											} else { 
												state.handler.invoke(); 
											} 
						 
										} 
									}, 
									new ErrorBlock() { 
										public void invoke(CPError error) { 
											WebBasedProvidersUtility.handleCPError(error, state.errorHandler, state.mainTask); 
										} 
									}); 
	 
								} 
								}, 
								new RequestErrorBlock() { 
									public void invoke(RequestBase r, CloudError error) { 
										WebBasedProvidersUtility.handleError(error, state.request.getDataSource().getId(), state.errorHandler, state.mainTask); 
									} 
								}); 
	 
							((DynamicsSoapFetchRequest)state.fetchRequest).setQueryXml(
								DynamicsSoapBodies.getFetchXmlRequest(state.entity, state.fetchXmlString, 2000, state.page, state.pagingCookie, state.distinctValues));	
							 ((DynamicsSoapFetchRequest)state.fetchRequest).setUseQueryExpression(false); 
							 executeReq(state.fetchRequest); 
						} 
					}, state.errorHandler); 
	 
		} else { 
	 
			 state.mainTask = DynamicsUtility.getCrmTicketRequest(state.context, state.request.getRequestContext(), state.request.getDataSource(), 
			 new DataLayerStringSuccessBlock() { 
				 public void invoke(String crmTicket) { 
	 
					state.fetchRequest = new DynamicsNTLMFetchRequest(state.baseUrl, state.credentials.getUser(), state.credentials.getPassword(), 
						state.credentials.getDomain(), new RequestSuccessBlock() { 
	 
							public void invoke(RequestBase r, Object obj) { 
							 
								// The NTLM response is parsed twice. The wrapper parser first
								// extracts the inner XML, and the row parser then reads that inner
								// text.
								state.xmlWrapperHandler = new DynamicsXmlWrapperEventHandler(); 
								 
								NativeXmlPushParser.parse((String)obj, state.xmlWrapperHandler, new ExecutionBlock() { 
									 
									public void invoke() { 
							 
										state.xmlOnPremEventHandler = new DynamicsOnPremXmlEventHandler(state.loader, state.schema, state.row, state.maxRows, state.totalRowsCount, state.distinctValues); 
							 
										NativeXmlPushParser.parse(state.xmlWrapperHandler.getInnerXml(), state.xmlOnPremEventHandler, new ExecutionBlock() { 
							 
											public void invoke() { 
							 
												state.totalRowsCount = state.xmlOnPremEventHandler.getTotalRowsCount(); 
											 
												// More records lead to the next page, which carries
												// the paging cookie the on-premises parser found,
												// unlike the online path, which sends an empty
												// cookie.
												if (state.xmlOnPremEventHandler.getMoreRecords()) { 
													int nextPage = state.page + 1; 
													getEntityFetchRequest(state.context, state.request, state.loader, state.schema, state.row, state.totalRowsCount, 
																state.handler, state.errorHandler, state.taskHandle,
																nextPage, state.xmlOnPremEventHandler.getFetchPagingCookie(), state.distinctValues);
												} else { 
													state.handler.invoke(); 
												} 
							 
											} 
										}, 
										new ErrorBlock() { 
											public void invoke(CPError error) { 
												WebBasedProvidersUtility.handleCPError(error, state.errorHandler, state.mainTask); 
											} 
										}); 
							 
									} 
								}, 
								new ErrorBlock() { 
									public void invoke(CPError error) { 
										WebBasedProvidersUtility.handleCPError(error, state.errorHandler, state.mainTask); 
									} 
								}); 
							} 
						}, 
						new RequestErrorBlock() { 
							public void invoke(RequestBase r, CloudError error) { 
								WebBasedProvidersUtility.handleError(error, state.request.getDataSource().getId(), state.errorHandler, state.mainTask); 
							} 
						}); 
	 
					((DynamicsNTLMFetchRequest)state.fetchRequest).setOrganization(state.organization);				
					((DynamicsNTLMFetchRequest)state.fetchRequest).setCrmTicket(crmTicket); 
					((DynamicsNTLMFetchRequest)state.fetchRequest).setQueryXml( 
						DynamicsNTLMSoapBodies.getFetchXmlRequest(state.entity, state.fetchXmlString, 2000, state.page, state.pagingCookie, state.distinctValues)); 
					 ((DynamicsNTLMFetchRequest)state.fetchRequest).setUseQueryExpression(false);					 
					 executeReq(state.fetchRequest); 
				 } 
			 }, state.errorHandler, state.mainTask, state.organization); 
		} 
	 
		// Returns the handle from the authorization or ticket step. When a handle was passed in,
		// mainTask starts as that handle, and it is also given to getCrmTicketRequest in the NTLM
		// branch.
		return state.mainTask; 
	} 
	 
	private ArrayList<TableSchemaColumn> filterSchema(ArrayList<TableSchemaColumn> schema, String fieldName) { 
		// Stops at the first exact name match, so the result holds one column or none.
		ArrayList<TableSchemaColumn> filtered = new ArrayList<TableSchemaColumn>(); 
		for (TableSchemaColumn col: schema) { 
			if (col.getName().equals(fieldName)) { 
				filtered.add(col); 
				break; 
			} 
		} 
		return filtered; 
	} 
	 
	/** 
		* Gets existing DynamicsEntityMetadata item or generates a new one 
		* @returns {DynamicsEntityMetadata} the metadata object 
		*  
		* @method getEntityMetadataInstance 
		* @param {String} entityName Name of the entity 
		*/ 
	 
	private DynamicsEntityMetadata getEntityMetadataInstance(String entityName) { 
		// The map is created lazily here as well as in getEntityMetadataRequestWithCredentials, so
		// this method works whichever of the two runs first. A new entry is stored before it is
		// returned, and later callers with the same name get that same instance.
		if (_entityMetadata == null) { 
			_entityMetadata = new HashMap(); 
		} 
		if (_entityMetadata.containsKey(entityName)) { 
			return (DynamicsEntityMetadata)_entityMetadata.get(entityName); 
		} else { 
			_entityMetadata.put(entityName, new DynamicsEntityMetadata(entityName)); 
			return (DynamicsEntityMetadata)_entityMetadata.get(entityName); 
		} 
	} 
	 
	/** 
		* Processes values set of NativeXmlElementProxy and returnes HashMap containing key/value pairs 
		* @returns {HashMap} HashMap containing key/value pairs of attributes 
		*  
		* @method getO365Attributes 
		* @param {Array} metadata collection of NativeXmlElementProxy objects 
		*/ 
	 
	private HashMap getO365Attributes(ArrayList metadata) { 
		// For each element, the text of the first "key" child becomes the map key, and the
		// "i:type" attribute of the first "value" child becomes the value with its "b:" and "d:"
		// prefixes removed; for example, "d:string" becomes "string". Elements whose key text is
		// null are skipped. A repeated key keeps the last value.
		HashMap attributesLookup = new HashMap(); 
		 
		for (int i=0;i<metadata.size();i++) { 
	 
			NativeXmlElementProxy attribute = (NativeXmlElementProxy)metadata.get(i); 
			String key; 
			key = ((NativeXmlElementProxy)attribute.findElementsByName("key").get(0)).getElementText(); 
			if (key != null) {	 
				String valueType = ((NativeXmlElementProxy)attribute.findElementsByName("value").get(0)).getElementAttribute("i:type");	 
				valueType = NativeStringUtility.replace(valueType, "b:", ""); 
				valueType = NativeStringUtility.replace(valueType, "d:", ""); 
				attributesLookup.put(key,valueType); 
			} 
		} 
		return attributesLookup; 
	} 
	 
	/** 
		* Fetches linked objects from relationships attribute name 
		*  
		* @method generateLinkedEntitiesFromRelationships 
		* @param {TableSchemaColumn} schema An array containing TableSchemaColumn objects 
		* @param {DynamicsEntityMetadata} metadata Metadata object reference 
		*/ 
	 
	private void generateLinkedEntitiesFromRelationships(ArrayList<TableSchemaColumn> schema, DynamicsEntityMetadata metadata) { 
	 
		for (int i=0;i<schema.size();i++) { 
	 
			// Only columns containing both "@name" and a dot are handled. For example, "p.q@name"
			// becomes "p.q" and then the segments [p, q]. The first segment must name a
			// many-to-one relationship on the entity, or the column is ignored.
			if (schema.get(i).getName().contains("@name") && schema.get(i).getName().contains(".")) { 
				String names[] = NativeStringUtility.split(schema.get(i).getName().replace("@name", ""), "."); 
	 
				DynamicsManyToOneRelationship manyToOne = metadata.manyToOneRelationshipForAttribute(names[0]); 
							 
				if (manyToOne!=null) { 
	 
					DynamicsEntitiesQueryField queryField = DynamicsEntitiesQueryField.entitiesQueryFieldFromFieldRef(schema.get(i).getName()); 
					DynamicsEntityType root = (DynamicsEntityType)metadata.getEntityContext().get(metadata.getLogicalName()); 
					DynamicsEntityMetadata currentLinkedEntity = metadata; 
	 
					DynamicsEntityType currentLinkedEntityType = root; 
	 
	 
					// Walks the navigation properties from the root entity type. Each segment that
					// resolves adds a linked entity keyed by that segment, unless one already
					// exists. A new linked entity gets the query field's name as its only
					// attribute. Segments with no matching navigation property are skipped.
					for (int j=0;j<names.length;j++) { 
	 
						String pathComponent = names[j]; 
	 
						if (currentLinkedEntityType.getNativationPropertyWithName(pathComponent) != null) { 
	 
							currentLinkedEntityType = currentLinkedEntityType.getNativationPropertyWithName(pathComponent).getType(); 
	 
							if (currentLinkedEntity.getLinkedEntitiesByAlias().containsKey(pathComponent)) { 
								currentLinkedEntity = (DynamicsEntityMetadata)currentLinkedEntity.getLinkedEntitiesByAlias().get(pathComponent); 
							} else { 
								DynamicsEntityMetadata linked = new DynamicsEntityMetadata(currentLinkedEntityType.getName()); 
								linked.setPathComponent(pathComponent); 
	 
								ArrayList queryFields = new ArrayList(); 
								queryFields.add(queryField.getName()); 
								linked.setAttributes(queryFields); 
	 
								currentLinkedEntity.getLinkedEntitiesByAlias().put(pathComponent, linked); 
							} 
						} 
					} 
				} 
			} 
		} 
	} 
	 
	/** 
		* Generates DynamicsEntityMetadata linked objects 
		*  
		* @method generateLinkedEntities 
		* @param {ProviderBaseRequest} request The request object 
		* @param {DynamicsEntityMetadata} entityMetadata Metadata object reference 
		* @param {String} entityName Name of the entity  
		*/ 
	 
	private void generateLinkedEntities(ProviderBaseRequest request, DynamicsEntityMetadata entityMetadata, String entityName) { 
	 
		// The root entity type must already be in the entity context. generateNavigationProperties
		// runs first and makes sure of that.
		DynamicsEntityType root = (DynamicsEntityType)entityMetadata.getEntityContext().get(entityName); 
	 
		// Any request that is not a ProviderDataRequest is cast to ProviderFieldDataRequest. A
		// null filter list on either kind ends the method with nothing added.
		if (request instanceof ProviderDataRequest) { 
			if (((ProviderDataRequest)request).getFilters() == null) { 
				return; 
			} 
		} else { 
			if (((ProviderFieldDataRequest)request).getFilters() == null) { 
				return; 
			} 
		} 
	 
		int filterCount = (request instanceof ProviderDataRequest) ? ((ProviderDataRequest)request).getFilters().size() : ((ProviderFieldDataRequest)request).getFilters().size(); 
	 
		for (int i=0;i<filterCount;i++)  
		{ 
			Field field = (request instanceof ProviderDataRequest) ? ((ProviderDataRequest)request).getFilters().get(i) : ((ProviderFieldDataRequest)request).getFilters().get(i); 
	 
			DynamicsEntitiesQueryField fieldRef = DynamicsEntitiesQueryField.entitiesQueryFieldFromFieldRef(field.getFieldName()); 
	 
			entityMetadata.logicalNameForFieldId(fieldRef.getName()); 
	 
			// Filters on the entity's own fields have no path, and no linked entity is needed for
			// them.
			if (fieldRef.getPath() == null || (fieldRef.getPath().size() == 0)) { 
				continue; 
			} 
	 
			DynamicsEntityMetadata currentLinkedEntity = entityMetadata; 
			int j=0; 
	 
			DynamicsEntityType currentLinkedEntityType = root; 
														 
			// Each path segment that names a navigation property moves the walk to the target
			// type, and to the existing or new linked entity keyed by that segment, so nested
			// paths build a chain of linked entities. A segment with no navigation property leaves
			// the walk at the current type.
			for (j=0; j < fieldRef.getPath().size(); j++) 
			{ 
				String pathComponent = (String)fieldRef.getPath().get(j); 
	 
				DynamicsEntityNavigationProperty navProp = currentLinkedEntityType.getNativationPropertyWithName(pathComponent); 
	 
				if (navProp != null){ 
					currentLinkedEntityType = navProp.getType(); 
	 
					if (currentLinkedEntity.getLinkedEntitiesByAlias().containsKey(pathComponent)) 
					{ 
						currentLinkedEntity = (DynamicsEntityMetadata)currentLinkedEntity.getLinkedEntitiesByAlias().get(pathComponent); 
					} 
					else 
					{ 
						DynamicsEntityMetadata linked = new DynamicsEntityMetadata(currentLinkedEntityType.getName()); 
						linked.setPathComponent(pathComponent); 
	 
						currentLinkedEntity.getLinkedEntitiesByAlias().put(pathComponent, linked); 
						currentLinkedEntity = linked; 
					} 
				} 
			} 
		} 
	} 
	 
	/** 
		* Generates DynamicsEntityMetadata navigation properties 
		*  
		* @method generateNavigationProperties 
		* @param {DynamicsEntityMetadata} entityMetadata Metadata object reference 
		* @param {String} entityName Name of the entity 
		*/ 
	 
	private void generateNavigationProperties(DynamicsEntityMetadata entityMetadata, String entityName) { 
	 
		// Makes sure the entity context has a type for this entity. A missing type is created from
		// the metadata's logical name, so the methods that follow can always find the root type.
		DynamicsEntityType entityType = entityMetadata.getEntityContext().containsKey(entityName) ?  
																			(DynamicsEntityType)entityMetadata.getEntityContext().get(entityName) : null; 
	 
		if (entityType == null) { 
			entityType = new DynamicsEntityType(entityMetadata.getLogicalName(), entityMetadata.getLogicalName()); 
			entityMetadata.getEntityContext().put(entityName, entityType); 
		} 
		 
		entityType.setProviderObject(entityMetadata); 
	 
		ArrayList attributes = entityMetadata.getAttributes();	 
		int attributesCount = attributes.size(); 
	 
		for (int i=0;i<attributesCount;i++) { 
			 
			DynamicsAttributeMetadata attr = (DynamicsAttributeMetadata)attributes.get(i); 
	 
			// Only retrievable attributes become properties. A name-value attribute becomes two
			// properties, "<logical>@name" and "<logical>@value"; for example, attribute s gives
			// "s@name" and "s@value". Any other retrievable attribute becomes one property under
			// its logical name.
			if (attr.isRetrievable()) { 
				if (attr.isNameValue()) { 
					String name = attr.getLogicalName() + "@name"; 
					DynamicsEntityProperty entityProperty = new DynamicsEntityProperty(name, new DynamicsPrimitivePropertyType(name, attr.getMetadataTypeCode()), false); 
					entityProperty.setProviderObject(attr); 
					entityType.addProperty(entityProperty); 
					name = attr.getLogicalName() + "@value"; 
					entityProperty = new DynamicsEntityProperty(name, new DynamicsPrimitivePropertyType(name, attr.getMetadataTypeCode()), false); 
					entityProperty.setProviderObject(attr); 
					entityType.addProperty(entityProperty); 
				} else { 
					DynamicsEntityProperty entityProperty = new DynamicsEntityProperty(attr.getLogicalName(), new DynamicsPrimitivePropertyType(attr.getLogicalName(), attr.getMetadataTypeCode()), false); 
					entityProperty.setProviderObject(attr); 
					entityType.addProperty(entityProperty); 
				} 
			} 
		} 
	 
		ArrayList rels = entityMetadata.getManyToOneRelationships(); 
		int relsCount = rels.size(); 
	 
		for (int i=0;i<relsCount;i++) { 
			 
			DynamicsManyToOneRelationship rel = (DynamicsManyToOneRelationship)rels.get(i); 
	 
			DynamicsEntityType type = null; 
	 
			// A relationship with a referenced entity adds a navigation property named after the
			// referencing attribute. If the target type is not yet known, a placeholder type is
			// added to the context. The pair is also recorded in the linked fields, which
			// processSchemaResponse and the fetch path read to resolve linked columns.
			if (rel.referencedEntity != null) { 
	 
				type = entityMetadata.getEntityContext().containsKey(rel.referencedEntity) ?  
						(DynamicsEntityType)entityMetadata.getEntityContext().get(rel.referencedEntity) : null; 
	 
				if (type == null) { 
	 
					type = new DynamicsEntityType(rel.referencedEntity, rel.referencedEntity); 
					entityMetadata.getEntityContext().put(rel.referencedEntity, type); 
				} 
				DynamicsEntityNavigationProperty navProperty = 
												new DynamicsEntityNavigationProperty(rel.referencingAttribute, type, false); 
	 
				entityType.addNavigationProperty(navProperty); 
				entityMetadata.getLinkedFields().put(rel.referencingAttribute, rel.referencedEntity); 
			} 
		} 
	 
		//Let's mark this entity as loaded 
		entityType.isLoaded = true; 
	 
	} 
	 
	/**
	 * Keeps the parser and the arguments reachable from the parse completion block.
	 */
	class GenerateEntityMetadataState 
	{ 
		public DynamicsMetadataXmlEventHandler metadataEventHandler; 
		public String entityName; 
		public ProviderBaseRequest request; 
		public ObjectBlock successHandler; 
	} 
	 
	/**
	 * Parses metadata XML into the shared map, then adds navigation properties before linked
	 * entities. generateLinkedEntities needs the navigation properties, so swapping the two calls
	 * would leave filter paths unresolved. The success handler receives only the entity metadata.
	 */
	private void generateEntityMetadata(String xml, String entityName, boolean isOnline, ProviderBaseRequest request,  
											ObjectBlock successHandler, ErrorBlock errorHandler) { 
	 
		final GenerateEntityMetadataState state = new GenerateEntityMetadataState(); 
	 
		state.entityName = entityName; 
		state.request = request; 
		state.successHandler = successHandler; 
	 
		state.metadataEventHandler = new DynamicsMetadataXmlEventHandler(isOnline, state.entityName, _entityMetadata); 
	 
		NativeXmlPushParser.parse(xml, state.metadataEventHandler, new ExecutionBlock() { 
	 
			public void invoke() { 
				generateNavigationProperties(state.metadataEventHandler.getEntityMetadata(), state.entityName); 
				generateLinkedEntities(state.request, state.metadataEventHandler.getEntityMetadata(), state.entityName); 
	 
				state.successHandler.invoke(state.metadataEventHandler.getEntityMetadata()); 
			} 
		}, errorHandler); 
	} 
	 
	/**
	 * Keeps the parser and the arguments of generateEntityMetadataAndLoadSchema reachable from its
	 * completion block.
	 */
	class GenerateEntityMetadataAndLoadSchemaState 
	{ 
		public DynamicsMetadataXmlEventHandler metadataEventHandler; 
		public String entityName; 
		public ProviderBaseDataRequest request; 
		public DoubleObjectBlock successHandler; 
	} 
	 
	/**
	 * Works like generateEntityMetadata, and also passes a schema to the success handler as the
	 * second argument, which processSchemaResponse then reads. A preset schema from
	 * DynamicsUtility.getPresetSchema takes priority. The schema parsed from the XML is used only
	 * when no preset exists.
	 */
	private void generateEntityMetadataAndLoadSchema(String xml, String entityName, boolean isOnline, ProviderBaseDataRequest request,  
						DoubleObjectBlock successHandler, ErrorBlock errorHandler) { 
	 
		final GenerateEntityMetadataAndLoadSchemaState state = new GenerateEntityMetadataAndLoadSchemaState(); 
	 
		state.entityName = entityName; 
		state.request = request; 
		state.successHandler = successHandler; 
	 
		state.metadataEventHandler = new DynamicsMetadataXmlEventHandler(isOnline, state.entityName, _entityMetadata); 
	 
		NativeXmlPushParser.parse(xml, state.metadataEventHandler, new ExecutionBlock() { 
	 
			public void invoke() { 
				generateNavigationProperties(state.metadataEventHandler.getEntityMetadata(), state.entityName); 
		 
				generateLinkedEntities(state.request, state.metadataEventHandler.getEntityMetadata(), state.entityName); 
		 
				ArrayList<TableSchemaColumn> schema = DynamicsUtility.getPresetSchema( 
					 state.request, DynamicsProvider.this._entityMetadata, state.entityName); 
				 
				boolean loadSchema = schema == null; 
		 
				if (loadSchema) { 
					schema= state.metadataEventHandler.getSchema(); 
				} 
				 
				state.successHandler.invoke(state.metadataEventHandler.getEntityMetadata(), schema); 
			} 
		}, errorHandler); 
	} 
	 
}
