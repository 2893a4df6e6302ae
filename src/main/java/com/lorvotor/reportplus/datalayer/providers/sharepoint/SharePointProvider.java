/*
 * Serves SharePoint data to the report engine: it turns a data source item into either a file path
 * identifier or a tabular load, choosing a list, site or people load from the item's type
 * property. Each load first gets a SharePointFileManager from the file manager provider. It then
 * builds a SharePointRequestInfo and SharePointRequestProperties that describe the URL, HTTP
 * method, columns and value converters, and hands them to a SharePointClient that feeds rows into
 * the caller's IDataLoader. List loads first fetch the list's fields and views, cached per list
 * URL in the provider's in-memory cache, to resolve the active view and its paging fields. Running
 * clients are tracked in a lock-guarded map keyed by a fresh UUID and removed when the load
 * succeeds or fails, and the TaskHandle returned to the caller gets its internal task set once the
 * underlying request starts.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.CloudFilesBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.ItemsBlock;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeRequestUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.controls.NativeXmlProxy;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.ProvideCredentialsBlock;
import com.lorvotor.controls.RQCredentials;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.SharePointField;
import com.lorvotor.controls.SharePointFileBase;
import com.lorvotor.controls.SharePointFileManager;
import com.lorvotor.controls.SharePointListMetadata;
import com.lorvotor.controls.SharePointView;
import com.lorvotor.controls.StringForObjectBlock;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ITableDataProvider;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.CacheUtility;
import com.lorvotor.reportplus.datalayer.engine.IObjectCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.InMemoryCacheStorage;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudFileManagerProvider;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.SchemaDataLoader;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * SharePoint provider
 */
public class SharePointProvider extends BaseCloudProvider implements ITableDataProvider
{
	/**
	 * Static, so it is shared by all provider instances; in this class only clearCache writes to
	 * it, and only when clearing the cache fails.
	 */
	private static ILogger logger = LoggerFactory.getInstance().getLogger("SharePointProvider");
	
	/**
	 * Provider key
	 */
	@Override
	public String getProviderKey()
	{
		// Key under which this provider is identified; it is separate from the fixed SHAREPOINT id
		// returned by getProviderId for the file manager provider.
		return ProviderKeys.sharepointProviderKey;
	}
	
	/**
	 * Constructor
	 */
	public SharePointProvider()
	{
		// The metadata provider gets a back reference to this instance. Java runs field
		// initializers such as the cache before this body, so the cache already exists when the
		// metadata provider is built.
		this.metadataProvider = new SharePointMetadataProvider(this);
	}
	
	/**
	 * Gets dataSourceItem URL property.
	 */
    @Override
    protected String getDataSourceItemPropertyUrl()
	{
        // getFilePath reads the file URL from this same property name, so the two stay in step.
        return EngineConstants.listItemUrlPropertyName;
    }
    
    /**
     * Per-instance in-memory store for list metadata; getListMetadata keys entries as
     * sharepoint_list_metadata_ followed by the list URL, and clearCache empties it.
     */
    private IObjectCacheStorage cache = new InMemoryCacheStorage("SharePoint Metadata");
    private SharePointMetadataProvider metadataProvider;
    
    /**
     * Returns the metadata provider.
     * @return IMetadataProvider instance.
     */
    @Override
	public IMetadataProvider getMetadataProvider()
	{
    	return this.metadataProvider;
	}

    /**
     * Method called to load defaults in the specification.
     * @param dataSpec - the specification 
     * @param handler - the handler
     * @param errorHandler - the handler for errors
     * @return TaskHandle the task handle
     */
	public TaskHandle loadDefaultsInDataSpec(IDataLayerContext context, RequestContext requestContext, TabularDataSpec dataSpec, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
    	// Nothing is filled in: the spec goes back unchanged and synchronously, before the
    	// returned handle even exists.
    	handler.invoke(dataSpec);
		return new TaskHandle();
	}
	
    /**
     * Method called to clear the provider's cache.
     */
    @Override
    public void clearCache() {
    	// Clearing goes through the storage's asynchronous API; success needs no action, only
    	// failure is logged, and callers get no signal either way.
    	cache.clearCache(new DataLayerSuccessBlock(){
			@Override
			public void invoke() {
			}
    		
    	}, new DataLayerErrorBlock()
		{
			@Override
			public void invoke(ReportPlusError error) {
				logger.error("Failed to clear cache: {}", error);
			}
		});
    }
    
    @Override
	protected BaseCloudFileManagerProvider createFileManagerProvider()
    {
    	// The provider is built with the fixed SHAREPOINT id from getProviderId.
    	return new SharePointFileManagerProvider(getProviderId());
    }
	
	@Override
	protected String getProviderId() {
		return "SHAREPOINT";
	}
    
    @Override
	protected String getFilePath(IDataLayerContext context, BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		// An explicit identifier property takes precedence over everything below; no URL parsing,
		// encoding or decoding is applied to it.
		if(dsItem.getProperties().containsKey(EngineConstants.identifierPropertyName)) {
			//the item already carries its file identifier
			return (String) dsItem.getProperties().getObjectValue(EngineConstants.identifierPropertyName);
		}
		
    	// Falls back to the ListName property when no list id is stored; both may be null, and a
    	// null id is passed on to createPathIdentifier as is.
    	String listId = (String) (dsItem.getProperties().getObjectValue(EngineConstants.listIdPropertyName));
    	if(listId == null)
    		listId = (String)dsItem.getProperties().getObjectValue("ListName");
    	
    	String itemId = (String) (dsItem.getProperties().getObjectValue(EngineConstants.listItemIdPropertyName));

		// Both URLs are lower-cased first, so the .sharepoint.com search and the site prefix check
		// below ignore case, and createPathIdentifier receives the site URL in lower case.
		String siteUrl = StringHelper.toLowerCaseInvariant((String)dsItem.getProperties().getObjectValue(EngineConstants.webUrlPropertyName));
		String fileUrl = StringHelper.toLowerCaseInvariant((String)dsItem.getProperties().getObjectValue(EngineConstants.listItemUrlPropertyName));
		
		// Encode the fileUrl if it contains characters not allowed in URIs so we can find the sharepoint.com substring
		if(hasCharactersNotAllowedForURIs(fileUrl))
		{
			// The percent sign is in the allowed set, so an already-encoded URL is not encoded
			// twice; only a URL with a character such as a raw space gets encoded here.
			fileUrl = NativeStringUtility.encodeURIPath(fileUrl);
		}

		// The site URL is encoded unconditionally so its prefix can be compared against the
		// encoded form of the file URL.
		String siteUrlEncoded = NativeStringUtility.encodeURIPath(siteUrl);
		String siteToFind = ".sharepoint.com";
		int sharepointComIndex = NativeStringUtility.indexOf(fileUrl, siteToFind);
		String filePath;
		if(sharepointComIndex >= 0)
		{
			// The third argument is the count of characters after the cut point. For a file URL
			// whose host ends in .sharepoint.com followed by /sites/a/doc.xlsx, the path becomes
			// /sites/a/doc.xlsx; this host-based cut wins over the site prefix check.
			filePath = NativeStringUtility.substring(fileUrl, sharepointComIndex + siteToFind.length(), fileUrl.length() - sharepointComIndex - siteToFind.length());
		}
		else if(NativeStringUtility.startsWith(fileUrl, siteUrlEncoded))
		{
			// Strips the encoded site URL prefix: with site URL S and file URL S/lib/f.xlsx the
			// path is /lib/f.xlsx.
			filePath = NativeStringUtility.substring(fileUrl, siteUrlEncoded.length(), fileUrl.length() - siteUrlEncoded.length());
		}
		else
		{
			// Neither pattern matched, so the whole file URL, possibly encoded above, becomes the
			// path.
			filePath = fileUrl;
		}
		
		// Decoding undoes any encoding applied above, so the path handed to createPathIdentifier
		// carries plain characters such as spaces.
		filePath = NativeRequestUtility.utility().urlDecodeString(filePath);

		// True unless the data source's authentication method equals the Office 365 mode; a
		// missing property also yields true, because equals with a null argument returns false.
		boolean use2013FriendlyId = !EngineConstants.authenticationMode_OFFICE365.equals((String)ds.getProperties().getObjectValue(EngineConstants.authenticationMethodPropertyName)); 
		return SharePointFileBase.createPathIdentifier(siteUrl, listId, itemId, filePath, use2013FriendlyId);
	}
	
    /**
     * Scans character by character and returns true at the first character outside the allowed
     * set; an empty string returns false.
     */
    private boolean hasCharactersNotAllowedForURIs(String s)
	{
		String allAllowedChars = "%ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=";
		for(int i = 0; i < s.length(); i++)
		{
			if(!NativeStringUtility.contains(allAllowedChars, NativeStringUtility.charAt(s, i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
     * Method called when checking if filters are supported.
     * @param ds the datasource instance passed by ReportPlus.
     * @param dsItem the datasourceItem instance passed by ReportPlus.
     * @param field the field instance passed by ReportPlus.
     * @param filter the filter instance passed by ReportPlus.
     * @return true if filters are supported, otherwise returns false.
     */
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
    {
		return false;
    }

    /**
     * Method called when checking if sorting is supported.
     * @param ds the datasource instance passed by ReportPlus.
     * @param dsItem the datasourceItem instance passed by ReportPlus.
     * @return true if sorting is supported, otherwise returns false.
     */
    public boolean isSortingSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
		return false;
    }

    /**
     * Method called when checking if column selection (projection) is supported.
     * @param ds the datasource instance passed by ReportPlus.
     * @param dsItem the datasourceItem instance passed by ReportPlus.
     * @return true if column selection is supported, otherwise returns false.
     */
    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
    	// Projection is offered only for list, ListItem and People items, the loads that pass the
    	// selected field names into their request properties; site loads and any other type return
    	// false, and a missing type returns false rather than failing.
    	String itemType = (String)dsItem.getProperties().getObjectValue(EngineConstants.itemTypePropertyName);
		return itemType != null &&
				(itemType.equals(EngineConstants.sharepointListItemType) ||
						itemType.equals("ListItem") ||
						itemType.equals("People")); 
    }

    /**
     * Method called when checking if distinct values are supported.
     * @param ds the datasource instance passed by ReportPlus.
     * @param dsItem the datasourceItem instance passed by ReportPlus.
     * @param field the field for which distinct values should be checked.
     * @return true if distinct values are supported, otherwise returns false.
     */
    public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field)
    {
		return false;
    }

    /**
     * Method called when checking if distinct values with additional fields are supported.
     * @param ds the datasource instance passed by ReportPlus.
     * @param dsItem the datasourceItem instance passed by ReportPlus.
     * @return true if distinct values with additional fields are supported, otherwise returns false.
     */
    public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
		return false;
    }

    /**
     * Method called when checking if aggregation is supported.
     * @param ds the datasource instance passed by ReportPlus.
     * @param dsItem the datasourceItem instance passed by ReportPlus.
     * @param summarization the summarization specification.
     * @return true if aggregation is supported, otherwise returns false.
     */
    public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization)
	{
		return false;
	}

    /**
     * Method called when checking if totals are supported.
     * @param ds the datasource instance passed by ReportPlus.
     * @param dataSpec the specification passed by ReportPlus.
     * @param selectedFields the selected fields.
     * @param errorHandler the callback for handling errors.
     * @return true if totals are supported, otherwise returns false.
     */
    public boolean areTotalsSupported(BaseDataSource ds, TabularDataSpec dataSpec, ArrayList<Field> selectedFields,
    								  DataLayerErrorBlock errorHandler) 
    {
    	// Unlike the other capability checks, this ignores its arguments and reports totals as
    	// supported; errorHandler is never called.
    	return true;
    }
    
	/**
	 * Method called before loading data; invokes the success handler right away.
	 * @param context The {@link IDataLayerContext} that helps ReportPlus to communicate with datalayer.
	 * @param request The {@link ProviderDataRequest} instance passed by ReportPlus.
	 * @param loader The {@link IDataLoader} instance that does the actual data loading.
	 * @param handler {@link DataLayerSuccessBlock} success handler.
	 * @param errorHandler {@link DataLayerErrorBlock} error handler.
	 * @return TaskHandle object.
	 */
	public TaskHandle preLoadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader,
								  DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// There is nothing to prepare, so success is signaled synchronously before the handle is
		// returned.
		handler.invoke();
		return new TaskHandle();
	}

	/**
	 * Returns the cache key for the datasource.
	 * @param context The {@link IDataLayerContext} that helps ReportPlus to communicate with datalayer.
	 * @param requestContext {@link IDataLayerRequestContext} request context for this request
	 * @param ds The {@link BaseDataSource} instance passed by ReportPlus.
	 * @param dsItem The {@link BaseDataSourceItem} instance passed by ReportPlus.
	 * @param successHandler The handler for success.
	 * @param errorHandler The error handler.
	 */
	@Override
	public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerStringSuccessBlock successHandler, DataLayerErrorBlock errorHandler) {
		// Office 365 data sources use the base cloud provider's key, which also receives the item.
		// All others, including data sources without an authentication method property, go through
		// ProvidersHelper with only the data source.
		if(ds.getProperties().containsKey(EngineConstants.authenticationMethodPropertyName) && ((String)ds.getProperties().getObjectValue(EngineConstants.authenticationMethodPropertyName)).equals(EngineConstants.authenticationMode_OFFICE365))
		{
			super.getCacheKeyForDataSourceAuthentication(context, requestContext, ds, dsItem, successHandler, errorHandler);
		}
		else
		{
			ProvidersHelper.getCacheKeyForDataSourceAuthentication(context, requestContext, ds, true, successHandler, errorHandler);
		}
	}

	/**
	 * Holder for the values that the success callback in getSchema reads later; the other inner
	 * state classes in this file play the same role for their own callbacks.
	 */
	class GetSchemaState {
    	public SchemaDataLoader dataLoader;
    	public DataLayerSchemaSuccessBlock handler;
    }
    
    /**
     * Method called to get the schema of a datasourceItem.
     * @param context The {@link IDataLayerContext} that helps ReportPlus to communicate with datalayer.
     * @param request The {@link ProviderSchemaRequest} instance passed by ReportPlus.
     * @param handler success handler.
     * @param errorHandler error handler.
     */
    @Override
    public TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request,
    				 			DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
    	final GetSchemaState state = new GetSchemaState();
    	state.handler = handler;
    	
    	// The data source is resolved from the item and the request context through
    	// DashboardModelUtils rather than taken from the schema request.
    	BaseDataSource ds = DashboardModelUtils.getDataSource(request.getDataSourceItem(), request.getRequestContext());
    	
    	// Wraps the schema request in an ordinary data request, so schema loading runs through
    	// loadData with its type dispatch and the request's cache settings.
    	ProviderDataRequest dataRequest = new ProviderDataRequest(request.getRequestContext(), null, ds, request.getDataSourceItem(), request.getCacheSettings(), null, null, null, null);
    	// Only getRequiredRowsForSchema rows, which is one, are requested; the schema is read from
    	// the SchemaDataLoader once the load reports success.
    	dataRequest.setMaxRows(getRequiredRowsForSchema());
    	state.dataLoader = new SchemaDataLoader();
    	
    	return loadData(context, dataRequest, state.dataLoader, 
	    			new DataLayerSuccessBlock() {
	    	    	   @Override
	    	    	   public void invoke() {
	    	    		   // The schema is read only after loadData signals success; failures go
	    	    		   // straight to the caller's error handler.
	    	    		   state.handler.invoke(state.dataLoader.getSchema()); 	
	    	    	   }
    	    	    },
    	    		errorHandler);
    }

    /**
     * Distinct values are not loaded by this provider; returns an empty task.
     * @param context The {@link IDataLayerContext} that helps ReportPlus to communicate with datalayer.
     * @param request The {@link ProviderFieldDataRequest} instance passed by ReportPlus.
     * @param loader The {@link IDataLoader} instance that does the actual data loading.
     * @param handler success handler.
     * @param errorHandler error handler.
     */
    public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader,
    					  				 DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
		return new TaskHandle();
    }
    
    /**
     * Method called to load data for a datasourceItem
     * @param context The {@link IDataLayerContext} that helps ReportPlus to communicate with datalayer.
     * @param request The {@link ProviderDataRequest} instance passed by ReportPlus.
     * @param loader The {@link IDataLoader} instance that does the actual data loading.
     * @param handler {@link DataLayerSuccessBlock} success handler.
     * @param errorHandler {@link DataLayerErrorBlock} error handler.
     * @return TaskHandle object.
     */
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader,
    						   DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
		// This handle goes back to the caller right away; the list, site and people paths attach
		// their running request to it later through setInternalTask.
		TaskHandle task = new TaskHandle();
    	BaseDataSource ds = request.getDataSource();
    	BaseDataSourceItem dsItem = request.getDataSourceItem();
    	String itemType = (String)dsItem.getProperties().getObjectValue(EngineConstants.itemTypePropertyName);
    	// ListItem shares the list path; loadDataForList narrows such items to one row by their
    	// item ID unless they are folders.
    	if(itemType.equals(EngineConstants.sharepointListItemType) || itemType.equals("ListItem")) {
    		task = loadDataForList(context, request, loader, handler, errorHandler, task, ds, dsItem);
		} else if(itemType.equals(EngineConstants.sharepointSiteItemType)){
			task = loadDataForSite(context, request, loader, handler, errorHandler, task, ds, dsItem);
		} else if(itemType.equals("People")) {
			task = loadDataForPeople(context, request, loader, handler, errorHandler, task, ds, dsItem);
		} else {
			// Any other item type, such as a site item, fails immediately and returns a fresh
			// handle, not the prepared one.
			errorHandler.invoke(new ReportPlusError("Not Implemented"));
			return new TaskHandle();
		}

		return task;
    }
    
    /**
     * Values shared between verifyConnection and its nested file manager and file listing
     * callbacks.
     */
    class VerifyConnectionState
    {
    	public BaseDataSource dataSource;
		public String siteUrl;
		public BaseCloudFileManagerProvider fmProvider;
		public AsyncObjectRetainer retainer;
		public SharePointFileManager fm;
		public AuthenticationCredentials authenticationCredentials;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
    }

	/**
	 * Verifies the connection by listing the files at the data source URL: it succeeds only if
	 * that request completes without error, whatever the file list contains.
	 */
	@Override
	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler)
	{
		final VerifyConnectionState state = new VerifyConnectionState();
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.dataSource = request.getDataSource();
		// The site URL comes from the data source's URL property and serves both to build a
		// credential-based file manager and as the folder to list.
		state.siteUrl = (String)state.dataSource.getProperties().getObjectValue(EngineConstants.urlPropertyName);
		
		state.fmProvider = null;
		
		// The retainer keeps the file manager, and the provider when one was created, referenced
		// while the request runs; both callbacks release them before reporting the outcome.
		state.retainer = AsyncObjectRetainer.createRetainer();
		
		final DataLayerObjectSuccessBlock continueBlock = new DataLayerObjectSuccessBlock()
		{
			@Override
			public void invoke(Object fmObject)
			{
				state.fm = (SharePointFileManager)fmObject;
				state.retainer.retainObject(state.fm);
				// The returned file list is ignored; only whether the request completes matters.
				Request filesRequest = state.fm.getFilesInFolder(state.siteUrl, new CloudFilesBlock()
				{
					public void invoke(ArrayList files)
					{
						state.retainer.stopRetainingObject(state.fm);
						// fmProvider is set only on the path without explicit credentials, so this
						// check lets the credentials path skip it.
						if(state.fmProvider != null)
						{
							state.retainer.stopRetainingObject(state.fmProvider);
						}
						
						state.handler.invoke();
					}
				}, new CloudErrorBlock()
				{
					@Override
					public void invoke(CloudError cloudError)
					{
						state.retainer.stopRetainingObject(state.fm);
						if(state.fmProvider != null)
						{
							state.retainer.stopRetainingObject(state.fmProvider);
						}
						
						// The cloud error is converted with the data source id attached.
						state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(cloudError, state.dataSource.getId()));
					}
				});
				
				// The request is built with both callbacks attached first and only sent here.
				executeReq(filesRequest);
			}
		};
		
		AuthenticationInfo authInfo = request.getAuthenticationInfo();
		// Without explicit authentication info, the file manager provider resolves a manager from
		// the stored data source, and continueBlock runs once it arrives.
		if(authInfo == null)
		{
			state.fmProvider = createFileManagerProvider();
			state.retainer.retainObject(state.fmProvider);
			state.fmProvider.getCloudFileManager(context, request.getContext(), state.dataSource, continueBlock, state.errorHandler);
		}
		else if(authInfo instanceof AuthenticationCredentials)
		{
			state.authenticationCredentials = (AuthenticationCredentials)authInfo;
			// With explicit credentials a manager is built directly; its credentials block reads
			// user, password and domain from the captured credentials each time it is invoked, not
			// once here.
			SharePointFileManager fm = new SharePointFileManager(request.getContext().getApplicationContextId(), state.siteUrl, new ProvideCredentialsBlock()
			{
				public RQCredentials invoke()
				{
					return new RQCredentials(state.authenticationCredentials.getUser(), state.authenticationCredentials.getPassword(), state.authenticationCredentials.getDomain());
				}
			});
			// On this path the continuation runs synchronously, unlike the provider path.
			continueBlock.invoke(fm);
		}
		else
		{
			// Any other AuthenticationInfo subtype is rejected without a network call.
			state.errorHandler.invoke(new ReportPlusError("Invalid credentials type"));
		}
		// setInternalTask is not called on this handle, so it stays unlinked from the file listing
		// request.
		return new TaskHandle();
	}

    @Override
    protected ReportPlusError createReportPlusError(CloudError cloudError, String fileName, String dsId) {
    	// The callback lets the shared error builder pull a message out of a SharePoint JSON error
    	// body via getErrorMessage.
    	return WebBasedProvidersUtility.createReportPlusError(cloudError, fileName, dsId, new StringForObjectBlock() {
			@Override
			public String invoke(Object cloudErrorO)
			{
				return getErrorMessage((CloudError)cloudErrorO);
			}    		
    	});
    }
    
    /**
     * Returns null when the error has no message or it is not a recognizable JSON error. Example:
     * {"error":{"message":{"value":"List not found"}}} yields List not found, and
     * {"error":"denied"} yields denied.
     */
    private static String getErrorMessage(CloudError cloudError)
	{
		String str = cloudError.getErrorMessage();
		
		if(str == null)
			return null;
		
		// Trimming keeps surrounding whitespace from defeating the brace check below.
		str = NativeDataLayerUtility.trim(str);
		
		if(str.startsWith("{") && str.endsWith("}"))
		{
			// Parse failures are swallowed by the empty error block; a null result falls through
			// to the final return of null.
			HashMap json = NativeDataLayerUtility.deserializeFromJson(str, new DataLayerErrorBlock(){
				@Override
				public void invoke(ReportPlusError e) {	}
			});
			if(json != null)
			{
				// The odata.error key is tried first, then error.
				Object error = JsonUtility.loadObject(json, "odata.error");
				if(error == null)
				{
					error = JsonUtility.loadObject(json, "error");
				}
				
				if(error != null)
				{
					// A plain string error is taken as the message itself.
					if(error instanceof String)
					{
						return (String)error;
					}
					
					HashMap jsonError = NativeDataLayerUtility.getJsonObject(error);
					Object jsonMessageObject = JsonUtility.loadObject(jsonError, "message");
					if(jsonMessageObject != null)
					{
						HashMap jsonMessage = NativeDataLayerUtility.getJsonObject(jsonMessageObject);
						// The message entry must itself read as an object with a value entry;
						// otherwise message stays null and the method ends by returning null.
						String message = jsonMessage == null ? null : JsonUtility.loadString(jsonMessage, "value");
						if(message != null)
						{
							return message;
						}
					}
				}
			}
		}

		return null;
	}
	
    /**
     * Maps a per-load UUID to its SharePointClient from client creation until the load's success
     * or error callback; each put and remove in this class goes through
     * NativeDataLayerUtility.lock on this map.
     */
    private HashMap runningRequests = new HashMap();
    /**
     * Log entry added to the request's execution info right after the list views request is sent;
     * the fields constant below is used the same way for the fields request.
     */
    public static final String SHAREPOINT_LOAD_LIST_VIEWS_REQUESTED_TO_SERVER = "SHAREPOINT_LOAD_LIST_VIEWS_REQUESTED_TO_SERVER";
    
    public static final String SHAREPOINT_LOAD_LIST_FIELDS_REQUESTED_TO_SERVER = "SHAREPOINT_LOAD_LIST_FIELDS_REQUESTED_TO_SERVER";
    
    /**
     * Captured by loadDataForList's callbacks; isFilesView, folderPath, listUrl and manager are
     * filled inside the file manager callback and read by the metadata callback nested in it.
     */
    class LoadDataForListState {
    	public boolean isFolder;
		public boolean isFilesView;
		public String folderPath;
		public String listUrl;
		public SharePointFileManager manager;
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TaskHandle task;
		public BaseDataSourceItem dsItem;
    }
    
    private TaskHandle loadDataForList(final IDataLayerContext context, final ProviderDataRequest request,
		final IDataLoader loader, final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler, final TaskHandle task,
		BaseDataSource ds, final BaseDataSourceItem dsItem)
	{
		final LoadDataForListState state = new LoadDataForListState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.task = task;
		state.dsItem = dsItem;
		
    	// Runs once the file manager is available; everything below depends on it, so no list
    	// request is sent before it arrives.
    	DataLayerObjectSuccessBlock getFMHandler = new DataLayerObjectSuccessBlock() { 
        	@Override
        	public void invoke(Object managerObject) {
        		String webUrl = (String)state.dsItem.getProperties().getObjectValue(EngineConstants.webUrlPropertyName);
        		// Both flags default to false when their property is absent.
        		state.isFolder = state.dsItem.getProperties().containsKey(EngineConstants.isFolderPropertyName) && state.dsItem.getProperties().getBoolValue(EngineConstants.isFolderPropertyName);
        		boolean isLibrary = state.dsItem.getProperties().containsKey(EngineConstants.isLibraryPropertyName) && state.dsItem.getProperties().getBoolValue(EngineConstants.isLibraryPropertyName);
        		
        		// Folders and libraries both get the file-specific columns added in
        		// getRequestPropertiesForView.
        		state.isFilesView = state.isFolder || isLibrary;
        		
        		String listPath = SharePointUtility.getSharePointListPath(state.dsItem);
        		state.folderPath = null;
        		if(state.isFolder) {
        			String listItemUrl = (String)state.dsItem.getProperties().getObjectValue(EngineConstants.listItemUrlPropertyName);
        			// The folder path is the item URL with the web URL removed: web URL W and item
        			// URL W/lib/sub give /lib/sub. replace removes every occurrence, not only a
        			// leading one.
        			state.folderPath = listItemUrl.replace(webUrl, "");
        		} else {
        			state.folderPath = null;
        		}
        		// The list URL also ends the metadata cache key, so items of the same list share
        		// one cached metadata entry.
        		state.listUrl = webUrl + listPath;
        		state.manager = (SharePointFileManager) managerObject;
        		
        		// The item load starts only after the metadata arrives, from the cache or the
        		// server.
        		getListMetadata(state.context, state.request, state.listUrl, new ObjectBlock() {
					@Override
					public void invoke(Object listMetadataO) {   		
						SharePointListMetadata listMetadata = (SharePointListMetadata)listMetadataO;
			    		SharePointView spView = getActiveView(state.dsItem, listMetadata);
        	    		boolean verbose = state.manager.getIsOnPrem();
        	    		// Selected field names are passed so that paging fields can be appended to
        	    		// them; see getRequestPropertiesForView.
        	    		SharePointRequestProperties properties = getRequestPropertiesForView(listMetadata.getFields(), spView, state.isFilesView, WebBasedProvidersUtility.getFieldNames(state.request.getSelectedFields()));
        	    		
        	    		String itemType = (String)state.dsItem.getProperties().getObjectValue(EngineConstants.itemTypePropertyName);
        	    		boolean isListItem = itemType.equals("ListItem");
        	    		
        	    		// The single-item ID filter applies only to ListItem items that are not
        	    		// folders; list and folder loads use the view's own query.
        	    		String listItemId = isListItem && !state.isFolder ? (String)state.dsItem.getProperties().getObjectValue(EngineConstants.listItemIdPropertyName) : null;
        	    		SharePointRequestInfo info = getListItemsRequestInfo(state.listUrl, verbose, spView, state.folderPath, listItemId, properties); 
        	    		        			
        	    		// loadListItems asks the file manager provider for a manager again instead
        	    		// of reusing state.manager.
        	    		loadListItems(info, properties, state.context, state.request, state.loader, state.handler, state.errorHandler, state.task);
        	    	}},
        	    	state.errorHandler, state.task, state.manager);        		
        	}        	
        };
        // state.task is returned before any request runs; the later steps attach their requests to
        // it.
        getFileManagerProvider().getCloudFileManager(state.context, state.request.getRequestContext(), ds, getFMHandler, state.errorHandler);	
        return state.task;
	}

    /**
     * Values the cache operation block needs when it runs, plus the completion block it receives.
     */
    class GetListMetadataState {
		public ProviderDataRequest request;
		public String listUrl;
		public TaskHandle mainTaskHandle;
		public SharePointFileManager manager;
		public TEUniqueOperationCompletionBlock block;
    }
    
	private void getListMetadata(IDataLayerContext context, final ProviderDataRequest request,
			String listUrl, ObjectBlock successHandler, DataLayerErrorBlock errorHandler, TaskHandle mainTaskHandle, SharePointFileManager manager) {
		
		final GetListMetadataState state = new GetListMetadataState();
		state.request = request;
		state.listUrl = listUrl;
		state.mainTaskHandle = mainTaskHandle;
		state.manager = manager;
		
		// The key depends only on the list URL, so data sources that point at the same list URL
		// share one entry in this provider's cache.
		String key = "sharepoint_list_metadata_" + state.listUrl;
    	// The request's cache settings govern the lookup. When the operation block runs, it
    	// reports true with the metadata or false with the error through its completion block;
    	// successHandler and errorHandler are passed to the lookup to receive the outcome.
    	CacheUtility.getInstance().getCachedObject(cache, context.getTaskExecutor(), state.request.getCacheSettings(), key,
        		new TEUniqueOperationBlock()
        		{			
					public void invoke(final TEUniqueOperationCompletionBlock block)
					{
						state.block = block;
						
						// SharePointProvider.this is needed because a bare this inside the
						// anonymous block refers to the block itself.
						SharePointProvider.this.getListMetadataFromServer(state.request, state.listUrl, new ObjectBlock()
						{
							
							@Override
							public void invoke(Object listMetadata)
							{
								state.block.invoke(true, listMetadata);
							}
						}, new DataLayerErrorBlock()
						{
							
							@Override
							public void invoke(ReportPlusError e)
							{
								state.block.invoke(false, e);
								
							}
						}, state.mainTaskHandle, state.manager);
					}
				}, successHandler, errorHandler);
	}

	/**
	 * Holds the two chained requests and the fields result, since the views callback builds the
	 * metadata from both.
	 */
	class GetListMetadataFromServerState {
		public AsyncObjectRetainer retainer;
		public Request loadListFieldsRequest;
		public Request loadListViewsRequest;
		public ProviderDataRequest request;
		public String listUrl;
		public ObjectBlock successHandler;
		public DataLayerErrorBlock errorHandler;
		public TaskHandle mainTaskHandle;
		public SharePointFileManager manager;
		public ArrayList cloudItemsFields;
    }
	private void getListMetadataFromServer(final ProviderDataRequest request,
			String listUrl, final ObjectBlock successHandler, final DataLayerErrorBlock errorHandler, TaskHandle mainTaskHandle, SharePointFileManager manager) {
		
		final GetListMetadataFromServerState state = new GetListMetadataFromServerState();
		state.request = request;
		state.listUrl = listUrl;
		state.successHandler = successHandler;
		state.errorHandler = errorHandler;
		state.mainTaskHandle = mainTaskHandle;
		state.manager = manager;
		
		// The manager stays retained until the fields or views request ends in success or error.
		state.retainer = AsyncObjectRetainer.createRetainer();
		state.retainer.retainObject(state.manager);
		
		// Fields load first; the views request is only built and sent from the fields success
		// callback, so the two requests run one after the other.
		state.loadListFieldsRequest = state.manager.loadListFields(state.listUrl, new ItemsBlock() {
        		public void invoke(ArrayList cloudItemsFields) {  
        			state.cloudItemsFields = cloudItemsFields;
        			state.loadListViewsRequest = state.manager.loadListViews(state.listUrl, new ItemsBlock() {
        	        			public void invoke(ArrayList cloudItemsViews) {
        	        				// Fields and views are combined into one metadata object,
        	        				// which is what the cache block stores.
        	        				state.successHandler.invoke(new SharePointListMetadata(state.cloudItemsFields, cloudItemsViews));
        	        				state.retainer.stopRetainingObject(state.manager);
        	            		}

        	        		}, new CloudErrorBlock() {
        	        			@Override
        	        			public void invoke(CloudError error) {
        	        				state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.request.getDataSource().getId()));
        	        				state.retainer.stopRetainingObject(state.manager);
        	        			}	
        	        		});
        			
        			// Once the views request exists, the caller's handle is pointed at it,
        			// replacing the fields request set below.
        			state.mainTaskHandle.setInternalTask(new TaskHandle(new DataLayerAsyncBlock()
					{
						public void invoke()
						{
							state.loadListViewsRequest.cancel();
						}
					}));
        			executeReq(state.loadListViewsRequest);
        			state.request.getRequestContext().getExecutionInfo().addLogEntry(SHAREPOINT_LOAD_LIST_VIEWS_REQUESTED_TO_SERVER);
        		}

        	}, new CloudErrorBlock() {
        		@Override
        		public void invoke(CloudError error) {
        			state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, state.request.getDataSource().getId()));
        			state.retainer.stopRetainingObject(state.manager);
        		}	
        });
		
		executeReq(state.loadListFieldsRequest);
		state.request.getRequestContext().getExecutionInfo().addLogEntry(SHAREPOINT_LOAD_LIST_FIELDS_REQUESTED_TO_SERVER);
		// Set after the fields request is sent, so the caller's handle cancels that request until
		// the views request takes over.
		state.mainTaskHandle.setInternalTask(new TaskHandle(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				state.loadListFieldsRequest.cancel();
			}
		}));
	}
	
	/**
	 * State for loadDataForSite's callbacks; the client, its map key and its removal block outlive
	 * the method call.
	 */
	class LoadDataForSiteState {
		public String webUrl;
		public SharePointRequestProperties properties;
		public SharePointClient client;
		public String clientId;
		public DataLayerBlock removeClientBlock;
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TaskHandle task;
		public BaseDataSource ds;
	}
	
	private TaskHandle loadDataForSite(final IDataLayerContext context,
			final ProviderDataRequest request, final IDataLoader loader,
			final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler,
			final TaskHandle task,
			BaseDataSource ds, BaseDataSourceItem dsItem) {
		
		final LoadDataForSiteState state = new LoadDataForSiteState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.task = task;
		state.ds = ds;

    	state.webUrl = (String)dsItem.getProperties().getObjectValue(EngineConstants.webUrlPropertyName);
    	// Site columns are fixed and take no account of the selected fields.
    	state.properties = getRequestPropertiesForSite();
    	
        
    	DataLayerObjectSuccessBlock getFMHandler = new DataLayerObjectSuccessBlock() { 
        	@Override
        	public void invoke(Object managerObject) {
        		SharePointFileManager manager = (SharePointFileManager)managerObject;
        		boolean verbose = manager.getIsOnPrem();
        		// Builds a GET under the web URL's /_api endpoint with path /lists.
        		SharePointRequestInfo requestInfo = getSiteRequestInfo(state.webUrl, verbose, state.properties);
				// The second argument is false here and for list items, and true only for people
				// loads.
				state.client = new SharePointClient(requestInfo.getUrl(), false, manager, state.context.getTaskExecutor());
				
				// A new UUID per load keeps concurrent loads from overwriting each other's map
				// entries.
				state.clientId = NativeDataLayerUtility.newUuid();
				NativeDataLayerUtility.lock(runningRequests, new DataLayerLockBlock() {
					@Override
					public void invoke() {
						runningRequests.put(state.clientId, state.client);
					}
				});
				
				state.client.setInfo(requestInfo);
				state.client.setPropertiesMapping(state.properties.getMapping());
				
				String path = requestInfo.getPath();
				state.client.setPath(path);
				
				// Without a PageSize item parameter, no page size is set here for site loads.
				if(state.request.getDataSourceItem().getParameters().containsKey("PageSize"))
					state.client.setPageSize(state.request.getDataSourceItem().getParameters().getIntValue("PageSize"));
				
				state.removeClientBlock = new DataLayerBlock() {
					@Override
					public void invoke() {
						NativeDataLayerUtility.lock(runningRequests, new DataLayerLockBlock() {
							@Override
							public void invoke() {
								runningRequests.remove(state.clientId);
							}
						});
					}	
    			};

    			// A missing max rows value becomes 0 and is passed to the client as is.
    			int maxRows =  NativeDataLayerUtility.isNullInt(state.request.getMaxRows()) ? 0 : NativeDataLayerUtility.unwrapInt(state.request.getMaxRows());
    			// The client's load task becomes the internal task of the handle returned to the
    			// caller.
    			state.task.setInternalTask(state.client.loadDataForEntity(state.context, state.request.getRequestContext(), null, null, state.loader, maxRows, new DataLayerSuccessBlock() {
    				   @Override
    		    	   public void invoke() {
    	    		   	   // The client's map entry is removed before the caller is notified, on
    	    		   	   // success and on error alike.
    	    		   	   state.removeClientBlock.invoke();
    	    		   	   state.handler.invoke();
    		    	   }
		    	    },
		    	    new DataLayerErrorBlock() {
		    	    	@Override
		    	    	public void invoke(ReportPlusError error) {
	    	    		   state.removeClientBlock.invoke();
	    	    		   // Authentication failures and missing authentication get the data
	    	    		   // source id attached as additional info; other errors pass through
	    	    		   // unchanged.
	    	    		   if(error.getErrorCode() == ReportPlusErrorCode.AUTHENTICATION_FAILED ||
		    		    			error.getErrorCode() == ReportPlusErrorCode.AUTHENTICATION_NOT_CONFIGURED)
	        		   		{
	        					error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, state.ds.getId());
	        		   		}
		    	    	   state.errorHandler.invoke(error);
		    	    	}
		    	    }));
				}
			};
    	getFileManagerProvider().getCloudFileManager(state.context, state.request.getRequestContext(), state.ds, getFMHandler, state.errorHandler);	
		
    	return state.task;
	}

	/**
	 * Same layout as the site state, with the search URL in place of a web URL.
	 */
	class LoadDataForPeopleState {
		public String url;
		public SharePointClient client;
		public String clientId;
		public DataLayerLockBlock removeClientBlock;
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TaskHandle task;
		public BaseDataSource ds;
	}
	
	private TaskHandle loadDataForPeople(final IDataLayerContext context,
			final ProviderDataRequest request, final IDataLoader loader,
			final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler,
			final TaskHandle task,
			final BaseDataSource ds, BaseDataSourceItem dsItem) {
		
		final LoadDataForPeopleState state = new LoadDataForPeopleState();
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.task = task;
		state.ds = ds;
		
    	// The people search uses the data source's URL property, not the item's web URL.
    	state.url = (String)state.ds.getProperties().getObjectValue(EngineConstants.urlPropertyName);
    	
    	DataLayerObjectSuccessBlock getFMHandler = new DataLayerObjectSuccessBlock() { 
        	@Override
        	public void invoke(Object managerObject) {
        		SharePointFileManager manager = (SharePointFileManager)managerObject;
        		boolean verbose = manager.getIsOnPrem();
        		// Selected fields are passed to the people properties, and verbose is passed to
        		// each property as it is added.
        		SharePointRequestProperties properties = getRequestPropertiesForPeople(verbose, WebBasedProvidersUtility.getFieldNames(state.request.getSelectedFields()));
        		SharePointRequestInfo requestInfo = getPeopleRequestInfo(state.url, verbose, properties);
				state.client = new SharePointClient(requestInfo.getUrl(), true, manager, state.context.getTaskExecutor());
				
				state.clientId = NativeDataLayerUtility.newUuid();
				NativeDataLayerUtility.lock(runningRequests, new DataLayerLockBlock() {
					@Override
					public void invoke() {
						runningRequests.put(state.clientId, state.client);
					}
				});
								
				state.client.setInfo(requestInfo);
				state.client.setPropertiesMapping(properties.getMapping());
				String path = requestInfo.getPath();
				state.client.setPath(path);
				// The pattern expects seven fractional-second digits followed by a literal Z.
				state.client.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
				
				if(state.request.getDataSourceItem().getParameters().containsKey("PageSize"))
					state.client.setPageSize(state.request.getDataSourceItem().getParameters().getIntValue("PageSize"));
				else
					state.client.setPageSize(500);
				
				state.removeClientBlock = new DataLayerLockBlock() {
					@Override
					public void invoke() {
						NativeDataLayerUtility.lock(runningRequests, new DataLayerLockBlock() {
							@Override
							public void invoke() {
								runningRequests.remove(state.clientId);
							}
						});
					}	
    			};

    			int maxRows =  NativeDataLayerUtility.isNullInt(state.request.getMaxRows()) ? 0 : NativeDataLayerUtility.unwrapInt(state.request.getMaxRows());
    			state.task.setInternalTask(state.client.loadDataForEntity(state.context, state.request.getRequestContext(), null, null, state.loader, maxRows, new DataLayerSuccessBlock() {
    				   @Override
    		    	   public void invoke() {
    	    		   	   state.removeClientBlock.invoke();
    	    		   	   state.handler.invoke();
    		    	   }
		    	    },
		    	    new DataLayerErrorBlock() {
		    	    	@Override
		    	    	public void invoke(ReportPlusError error) {
	    	    		   state.removeClientBlock.invoke();
	    	    		   if(error.getErrorCode() == ReportPlusErrorCode.AUTHENTICATION_FAILED ||
		    		    			error.getErrorCode() == ReportPlusErrorCode.AUTHENTICATION_NOT_CONFIGURED)
	        		   		{
	        					error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, state.ds.getId());
	        		   		}
		    	    	   state.errorHandler.invoke(error);
		    	    	}
		    	    }));
				}
			};
    	
    	getFileManagerProvider().getCloudFileManager(state.context, state.request.getRequestContext(), state.ds, getFMHandler, state.errorHandler);	
		
    	return state.task;
	}
	
	/**
	 * State for loadListItems; the request info and properties were already built by
	 * loadDataForList.
	 */
	class LoadListItemsState {
		public BaseDataSource ds;
		public TaskHandle task;
		public SharePointClient client;
		public String clientId;
		public DataLayerBlock removeClientBlock;
		public SharePointRequestInfo requestInfo;
		public SharePointRequestProperties properties;
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	private void loadListItems(SharePointRequestInfo requestInfo, SharePointRequestProperties properties,
			IDataLayerContext context,
			ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler, TaskHandle task) {
		
		final LoadListItemsState state = new LoadListItemsState();
		state.requestInfo = requestInfo;
		state.properties = properties;
		state.context = context;
		state.request = request;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		// The data source is taken from the request and used here only to tag authentication
		// errors.
		state.ds = state.request.getDataSource();
		state.task = task;
		
    	DataLayerObjectSuccessBlock getFMHandler = new DataLayerObjectSuccessBlock() { 
        	@Override
        	public void invoke(Object managerObject) {
        		SharePointFileManager manager = (SharePointFileManager)managerObject;
		        // The URL is the list URL; the /getitems path and the POST body come from
		        // requestInfo.
		        state.client = new SharePointClient(state.requestInfo.getUrl(), false, manager, state.context.getTaskExecutor());
				
        		state.clientId = NativeDataLayerUtility.newUuid();
				NativeDataLayerUtility.lock(runningRequests, new DataLayerLockBlock() {
	    			@Override
	    			public void invoke() {
	    				runningRequests.put(state.clientId, state.client);
	    			}
	    		});
    		
				state.client.setInfo(state.requestInfo);
				state.client.setPropertiesMapping(state.properties.getMapping());
				String path = state.requestInfo.getPath();
				state.client.setPath(path);
				// Paging fields, the view's OrderBy fields plus ID, are handed to the client along
				// with the column mapping.
				state.client.setPagingFields(state.properties.getPagingFields());
				
				if(state.request.getDataSourceItem().getParameters().containsKey("PageSize"))
					state.client.setPageSize(state.request.getDataSourceItem().getParameters().getIntValue("PageSize"));
				
				state.removeClientBlock = new DataLayerBlock() {
					@Override
					public void invoke() {
						NativeDataLayerUtility.lock(runningRequests, new DataLayerLockBlock() {
							@Override
							public void invoke() {
								runningRequests.remove(state.clientId);
							}
						});
					}	
    			};

    			int maxRows =  NativeDataLayerUtility.isNullInt(state.request.getMaxRows()) ? 0 : NativeDataLayerUtility.unwrapInt(state.request.getMaxRows());

    			state.task.setInternalTask(state.client.loadDataForEntity(state.context, state.request.getRequestContext(), null, null, state.loader, maxRows, new DataLayerSuccessBlock() {
    				   @Override
    		    	   public void invoke() {
    	    		   	   state.removeClientBlock.invoke();
    	    		   	   state.handler.invoke();
    		    	   }
		    	    },
		    	    new DataLayerErrorBlock() {
		    	    	@Override
		    	    	public void invoke(ReportPlusError error) {
	    	    		   state.removeClientBlock.invoke();
	    	    		   if(error.getErrorCode() == ReportPlusErrorCode.AUTHENTICATION_FAILED ||
		    		    			error.getErrorCode() == ReportPlusErrorCode.AUTHENTICATION_NOT_CONFIGURED)
	        		   		{
	        					error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, state.ds.getId());
	        		   		}
		    	    	   state.errorHandler.invoke(error);
		    	    	}
		    	    }));
				}
			};

    	// Nothing is returned; the caller's task handle gets its internal task inside the callback
    	// above.
    	getFileManagerProvider().getCloudFileManager(state.context, state.request.getRequestContext(), state.ds, getFMHandler, state.errorHandler);	
	}
	
    /**
     * Builds a POST to the list URL with path /getitems; the body is a query object with ViewXml,
     * FolderServerRelativeUrl when a folder is given, and DatesInUtc.
     */
    private SharePointRequestInfo getListItemsRequestInfo(String url, boolean verbose, SharePointView spView, String folderPath, String itemId, SharePointRequestProperties properties)
    {
    	SharePointRequestInfo info = new SharePointRequestInfo();
    	info.setPath("/getitems");
    	info.getParameters().put("$select", properties.getSelectValue());
        info.getParameters().put("$expand", properties.getExpandValue());
        
        CPJSONObject postContent = new CPJSONObject();
        CPJSONObject queryJson = new CPJSONObject();
        postContent.setJSONForKey("query", queryJson);
        
        String viewQuery;
        // Without an item id, the view's own query is used, with its filter and OrderBy.
        if(itemId == null)
		{
			viewQuery = spView.getViewQuery();
		}
        else
		{
			// For itemId 7 the query becomes a Where clause matching ID equal to 7; it replaces
			// the view query, so the view's filter and ordering are not applied.
			viewQuery = "<Where><Eq><FieldRef Name='ID'/><Value Type='Number'>" + itemId + "</Value></Eq></Where>";
		}
		// {PAGE_SIZE} is written as literal text; nothing in this method substitutes it.
		queryJson.setValueForKey("ViewXml", "<View><Query>" + viewQuery + "</Query><RowLimit>{PAGE_SIZE}</RowLimit></View>");
        if(folderPath != null)
        {
        	if(folderPath.startsWith("/"))
        	{
        		// Strips one leading slash with a start of 1 and the remaining length:
        		// /sites/a/lib/sub becomes sites/a/lib/sub.
        		folderPath = NativeStringUtility.substring(folderPath, 1, folderPath.length() - 1);
        	}
        	queryJson.setValueForKey("FolderServerRelativeUrl", folderPath);
        }
        
        // The value is the string true, not a boolean.
        queryJson.setValueForKey("DatesInUtc", "true");
        
    	info.setPostContent(postContent);
    	info.setHttpMethod(SessionHTTPMethod.POST); 
        info.setUrl(url);
    	
    	return info;
    }
    
    private SharePointRequestInfo getSiteRequestInfo(String url, boolean verbose, SharePointRequestProperties properties)
    {
    	SharePointRequestInfo info = new SharePointRequestInfo();
		info.setPath("/lists");
		info.getParameters().put("$select", properties.getSelectValue());
		info.setHttpMethod(SessionHTTPMethod.GET);
		// Site loads query /lists under the web URL's /_api with the six site columns in $select.
		info.setUrl(url + "/_api");
    	
    	return info;
    }
    
    private SharePointRequestInfo getPeopleRequestInfo(String url, boolean verbose, SharePointRequestProperties properties)
    {
    	SharePointRequestInfo info = new SharePointRequestInfo();
		info.setPath("/search/query");
		// People loads run a search over every item ('*') against a fixed source id, sent as a GET
		// to /search/query under /_api.
		info.getParameters().put("querytext", "'*'");
		info.getParameters().put("sourceid", "'b09a7990-05ea-4af9-81ef-edfab16c4e31'");
		// The select list is wrapped in single quotes, like the other two parameters.
		info.getParameters().put("selectproperties", "'" + properties.getSelectValue() + "'");
		info.setHttpMethod(SessionHTTPMethod.GET);
		info.setUrl(url + "/_api");
    	
    	return info;
    }
    
	private SharePointView getActiveView(BaseDataSourceItem dsItem, SharePointListMetadata listMetadata)
    {
    	String viewParameter = "";
		// Reads the View parameter only when the item has parameters and the key exists; otherwise
		// the empty default selects the list's default view.
		if (dsItem.getParameters() != null && dsItem.getParameters().containsKey("View")) {
			viewParameter = (String)dsItem.getParameters().getObjectValue("View");
		}
		
		if(viewParameter.equals(""))
		{    		
			return listMetadata.getDefaultView();
		}
		else
		{
			// Braces are dropped and the id is lower-cased before lookup, so {AB12-CD} becomes
			// ab12-cd.
			viewParameter = StringHelper.toLowerCaseInvariant(viewParameter.replace("{", "").replace("}", ""));
			return listMetadata.getViewById(viewParameter);
		}

    }
    
    private SharePointRequestProperties getRequestPropertiesForSite()
	{
    	// No selected-field list is passed for site properties.
    	SharePointRequestProperties properties = new SharePointRequestProperties(null);
    	properties.addRegularProperty("Title", DashboardDataType.STRING1);
    	properties.addRegularProperty("Description", DashboardDataType.STRING1);
    	properties.addRegularProperty("ItemCount", DashboardDataType.NUMBER);
    	// With the three-argument form the first name is the server property and the second the
    	// column name, so LastItemModifiedDate appears as Modified and BaseTemplate as
    	// ServerTemplate.
    	properties.addRegularProperty("LastItemModifiedDate", "Modified", DashboardDataType.DATE_TIME);
    	properties.addRegularProperty("BaseTemplate", "ServerTemplate", DashboardDataType.NUMBER);
    	properties.addRegularProperty("Created", "Created", DashboardDataType.DATE_TIME);
		
    	return properties;
	}
    
    private SharePointRequestProperties getRequestPropertiesForPeople(boolean verbose, ArrayList<String> selectedFields)
	{
    	SharePointRequestProperties properties = new SharePointRequestProperties(selectedFields);
    	
    	// Builds the list inline through an anonymous object's invoke method; it holds 31
    	// lower-case search property names.
    	ArrayList fields = new Object() { public ArrayList invoke(){
    		ArrayList list = new ArrayList();
    		list.add("aboutme");
    		list.add("accountname");
    		list.add("baseofficelocation");
    		list.add("department");
    		list.add("description");
    		list.add("email");
    		list.add("firstname");
    		list.add("hierarchyurl");
    		list.add("jobtitle");
    		list.add("keywords");
    		list.add("lastmodifiedtime");
    		list.add("lastname");
    		list.add("location");
    		list.add("memberships");
    		list.add("mobilephone");
    		list.add("officenumber");
    		list.add("orgurls");
    		list.add("picturethumbnailurl");
    		list.add("pictureurl");
    		list.add("preferredname");
    		list.add("responsibilities");
    		list.add("sipaddress");
    		list.add("site");
    		list.add("sitetitle");
    		list.add("status");
    		list.add("title");
    		list.add("username");
    		list.add("userprofile_guid");
    		list.add("workemail");
    		list.add("workphone");
    		list.add("path"); 
	  		return list;
    	}}.invoke();
    	
    	for(int i =0; i < fields.size(); i++) {
    		DashboardDataType type = DashboardDataType.STRING1;
    		String propertyName = fields.get(i).toString();
    		// Only lastmodifiedtime is typed as date-time; the other 30 names stay strings.
    		if(propertyName.equals("lastmodifiedtime")) {
    			type = DashboardDataType.DATE_TIME;
    		}
    		properties.addPeopleRegularProperty(verbose, propertyName, type);
    	}
    	
    	return properties;
	}
	
    
	private SharePointRequestProperties getRequestPropertiesForView(ArrayList fields, SharePointView spView, boolean isFilesView, ArrayList<String> selectedFields)
	{
		// Paging fields are derived first so they can be added to the selection.
		ArrayList pagingFields = getPagingRequiredFields(fields, spView);
		if(selectedFields != null)
		{
			// When the caller selects columns, the paging field titles are appended to that
			// selection; a null selection stays null.
			selectedFields = addPagingFields(selectedFields, pagingFields);
		}
		
		SharePointRequestProperties properties = new SharePointRequestProperties(selectedFields);
		properties.setPagingFields(pagingFields);
		ArrayList viewFields = spView.getViewFields();
		int fieldsCount = fields.size();
		// Columns follow the view's field order; each view field matches the first list field with
		// the same static name, and view fields with no match are skipped.
		for(int viewFieldsIndex = 0; viewFieldsIndex < viewFields.size(); viewFieldsIndex++)
		{
			for(int fieldsIndex = 0; fieldsIndex < fieldsCount; fieldsIndex++)
			{
				SharePointField currentField = (SharePointField)fields.get(fieldsIndex);
				if(currentField.getStaticName().equals(viewFields.get(viewFieldsIndex).toString()))
				{
					String spTypeAsString = currentField.getTypeAsString();
					DashboardDataType columnType = getColumnType(currentField.getFieldTypeKind(), currentField.getFormat());
					String valuesProperty = "FieldValuesAsText";
		    		String pathElement = currentField.getEntityPropertyName();
		    		JSONProperty jsonProperty;
		    		// User and Lookup fields are read through the expanded FieldValuesAsText
		    		// property under the field's entity property name; other types are read
		    		// directly by that name.
		    		if(spTypeAsString != null && (spTypeAsString.equals("User") || spTypeAsString.equals("Lookup")))
		    		{
		    			jsonProperty = properties.addExpandedProperty(valuesProperty, pathElement, currentField.getTitle(), columnType);
		    		}
		    		else
		    		{
		    			jsonProperty = properties.addRegularProperty(pathElement, currentField.getTitle(), columnType);
		    		}
		    		
		    		// A null property skips the provider type and converter setup.
		    		if(jsonProperty != null)
		    		{
		    			jsonProperty.setProviderDataType(spTypeAsString);
		    			// Converters depend on the SharePoint type: Note and HTML share
		    			// HTMLFlattenerConverter, while MultiChoice, TaxonomyFieldTypeMulti and
		    			// URL each get their own; any other type gets no converter.
		    			if(spTypeAsString.equals("Note") || spTypeAsString.equals("HTML"))
		    			{
		    				jsonProperty.setValueConverter(HTMLFlattenerConverter.instance);
		    			}
		    			else if(spTypeAsString.equals("MultiChoice"))
		    			{
		    				jsonProperty.setValueConverter(MultiChoiceConverter.instance);
		    			}
		    			else if(spTypeAsString.equals("TaxonomyFieldTypeMulti"))
		    			{
		    				jsonProperty.setValueConverter(TaxonomyFieldTypeMultiValueConverter.instance);
		    			}
		    			else if(spTypeAsString.equals("URL"))
		    			{
		    				jsonProperty.setValueConverter(URLFieldValueConverter.instance);
		    			}
		    		}
		    		
					break;
				}
			}
		}
		
		
		// These columns come after the view's columns in every list load, whatever the view
		// contains.
		properties.addRegularProperty("ID", DashboardDataType.NUMBER);
	    properties.addRegularProperty("Created", DashboardDataType.DATE_TIME);
	    properties.addRegularProperty("Modified", DashboardDataType.DATE_TIME);
	    properties.addExpandedProperty("FieldValuesAsText", "Author", "Created By", DashboardDataType.STRING1);
	    properties.addExpandedProperty("FieldValuesAsText", "Editor", "Modified By", DashboardDataType.STRING1);
	    
	    // Folders and libraries additionally get file size, checkout user and approval status
	    // columns.
	    if(isFilesView)
	    {
	    	properties.addExpandedProperty("File", "Length", "File Size", DashboardDataType.NUMBER);
	    	properties.addExpandedProperty("FieldValuesAsText", "CheckoutUser", "Checked Out To", DashboardDataType.STRING1);
	    	properties.addExpandedProperty("FieldValuesAsText", "OData__x005f_ModerationStatus", "Approval Status", DashboardDataType.STRING1);
	    }
	    
	    return properties;
	}
	
	private int getRequiredRowsForSchema()
	{
		// One row is all getSchema requests.
		return 1;
	}
	
	private static ArrayList getPagingRequiredFields(ArrayList listFields, SharePointView view)
	{
		int listFieldCount = listFields.size();
        ArrayList fields = new ArrayList();
        HashSet addedFields = new HashSet();
        
        // The view query is wrapped in a Query root, so it parses as a single XML document even
        // when it has several top-level elements such as Where and OrderBy.
        NativeXmlProxy xmlProxy = new NativeXmlProxy("<Query>" + view.getViewQuery() + "</Query>");
        ArrayList orderByElements = xmlProxy.findElementsByName("OrderBy");
        // Only the first OrderBy element is used; without one, the result holds just the ID field.
        if(orderByElements.size() > 0)
        {
        	NativeXmlElementProxy orderBy = (NativeXmlElementProxy)orderByElements.get(0);
        	ArrayList fieldRefs = orderBy.findElementsByName("FieldRef");
        	int fieldRefCount = fieldRefs.size();
        	for(int i = 0; i < fieldRefCount; i++)
        	{
        		String fieldName = ((NativeXmlElementProxy)fieldRefs.get(i)).getElementAttribute("Name");
        		// FieldRef elements without a Name attribute are skipped.
        		if(fieldName == null)
        		{
        			continue;
        		}
        		
        		// Every list field with that static name is added, and its title is recorded for
        		// the ID check below.
        		for(int fieldsIndex = 0; fieldsIndex < listFieldCount; fieldsIndex++)
        		{
        			SharePointField currentField = (SharePointField)listFields.get(fieldsIndex);
        			if(currentField.getStaticName().equals(fieldName))
        			{
        				fields.add(currentField);
        				addedFields.add(currentField.getTitle());
        			}
        		}
        	}
        }
        
        // Unless a field titled ID already came from OrderBy, a minimal ID field is appended.
        // Example: ordering by Modified gives [Modified, ID], and no OrderBy gives [ID].
        if(!addedFields.contains("ID"))
		{
        	CPJSONObject idJson = new CPJSONObject();
        	idJson.setValueForKey("Title", "ID");
        	idJson.setValueForKey("StaticName", "ID");
        	SharePointField idField = new SharePointField(idJson);
        	fields.add(idField);
		}
        return fields;
	}
	
	/**
	 * Keeps the selection in order, including any duplicates it has, and appends paging field
	 * titles not yet present. Example: [Title, Status] with paging [Modified, ID] gives [Title,
	 * Status, Modified, ID]; [Title, ID] with [ID] stays [Title, ID].
	 */
	private static ArrayList<String> addPagingFields(ArrayList<String> fields, ArrayList pagingFields)
	{
		ArrayList<String> result = new ArrayList<String>();
		HashSet added = new HashSet();
		for(String f : fields)
		{
			result.add(f);
			added.add(f);
		}
		
		int pagingFieldCount = pagingFields.size();
		for(int p = 0; p < pagingFieldCount; p++)
		{
			SharePointField field = (SharePointField)pagingFields.get(p);
			if(!added.contains(field.getTitle()))
			{
				result.add(field.getTitle());
				added.add(field.getTitle());
			}
		}
		
		return result;
	}
    
    // Maps SharePoint field type kinds to dashboard column types
    private DashboardDataType getColumnType(int fieldTypeKind, String format) 
    {
    	// The listed kinds map to NUMBER; kind 4 maps to DATE when the format is DateOnly and to
    	// DATE_TIME otherwise, a null format included; every other kind becomes STRING1.
    	switch(fieldTypeKind)
    	{
    		case 1:
    		case 5:
    		case 8:
    		case 9:
    		case 10:
    		case 19:
    		case 21:
    		case 29:
    			return DashboardDataType.NUMBER;
    		case 4:
    			if(format != null && format.equals("DateOnly"))
    			{
    				return DashboardDataType.DATE;
    			}
    			else
    			{
    				return DashboardDataType.DATE_TIME;
    			}
    		default:
    			return DashboardDataType.STRING1;
    	}
	}
}
