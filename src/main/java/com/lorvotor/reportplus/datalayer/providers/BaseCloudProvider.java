/*
 * Abstract base for cloud-storage resource providers. It finds a file either by a public link id
 * or by a path stored in a data source item property, gets a CloudFileManager from a lazily
 * created file-manager provider, turns file metadata into a ResourceInfo and downloads the content
 * into a streamable resource. Each asynchronous operation keeps its inputs and partial results in
 * a small state object that its anonymous callbacks share. Each returns a TaskHandle whose
 * internal task is set as later stages start, so cancelling reaches the request then in flight.
 * Subclasses supply the provider key, metadata provider, file-manager provider factory and path
 * property name.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.CloudAccountUserInfo;
import com.lorvotor.controls.CloudAccountUserInfoBlock;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.CloudFile;
import com.lorvotor.controls.CloudFileBlock;
import com.lorvotor.controls.CloudFileManager;
import com.lorvotor.controls.FileDownloadedBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectCreationBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLocation;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IResourceProvider;
import com.lorvotor.reportplus.datalayer.IUrlBindingProvider;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderResourceInfoRequest;
import com.lorvotor.reportplus.datalayer.ProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyDataSourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;

/**
 * 
 * Internal Report Plus Cloud provider base implementation.
 *
 */
public abstract class BaseCloudProvider implements IResourceProvider, IUrlBindingProvider
{
    /**
     * One request manager per provider instance, shared by every operation. executeReq returns the
     * key that cancelReq later needs to cancel that same request.
     */
    SimpleRequestManager _reqManager = new SimpleRequestManager();
    protected String executeReq(Request req) { return _reqManager.executeAndManage(req); }
    protected void cancelReq(String key) { _reqManager.cancelRequest(key); }
	
    private static ILogger logger = LoggerFactory.getInstance().getLogger("BaseCloudProvider");
		
    private BaseCloudFileManagerProvider fileManagerProvider;
    /**
     * Replaces any provider already in use, including one created lazily by the getter, and
     * returns the value it was given.
     */
    public BaseCloudFileManagerProvider setFileManagerProvider(BaseCloudFileManagerProvider value){
    	fileManagerProvider = value;
    	return value;
    }
    /**
     * Creates the provider through the subclass factory on first use and reuses it on later calls,
     * unless the setter replaces it.
     */
    public BaseCloudFileManagerProvider getFileManagerProvider(){
    	if (fileManagerProvider == null){
    		fileManagerProvider = createFileManagerProvider();
    	}
    	return fileManagerProvider;
    }
	
    public abstract String getProviderKey();
	
    public abstract IMetadataProvider getMetadataProvider();
	
    /**
     * Default is a no-op; providers that keep caches can override it.
     */
    public void clearCache()
    {
    	// Do nothing        		
    }
	
    public void clearDataSourceCache(BaseDataSource ds)
    {
    	// Do nothing        		
    }
    
    /**
     * Holds the method arguments so the anonymous authentication callbacks below can reach them.
     */
    class CacheKeyState{
    	public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public BaseDataSource ds;        		        
        public BaseDataSourceItem dsItem;
        public DataLayerStringSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
	
    /**
     * Resolves authentication for the data source and passes the handler a cache key built from
     * both contexts, the data source and the resolved authentication info. When authentication is
     * not configured but the item carries a public link id, the handler gets the current user id
     * as the key instead. Any other error goes to errorHandler unchanged.
     */
    public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
    	final CacheKeyState state = new CacheKeyState();    	
    	state.context = context;
        state.requestContext = requestContext;
        state.ds = ds;        		        
        state.dsItem = dsItem;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        ProvidersHelper.runWithAuthenticationInfo(state.context, 
                                                  state.requestContext, 
                                                  state.ds, 
                                                  false,
                                                  new DataLayerAuthenticatedSuccessBlock()
                                                  {
	
            public TaskHandle invoke(AuthenticationInfo authenticationInfo)
            {
                state.handler.invoke(ProvidersHelper.getCacheKey(state.context, state.requestContext, state.ds, authenticationInfo));                       
                // The key is computed synchronously inside this callback, so the returned handle
                // has nothing to cancel.
                return new TaskHandle();           
            }

        },
        new DataLayerErrorBlock()
        {

            public void invoke(ReportPlusError e)
            {
                // dsItem is only dereferenced on this error path, so a null item fails here rather
                // than earlier.
                if ((e.getErrorCode() == ReportPlusErrorCode.AUTHENTICATION_NOT_CONFIGURED) && state.dsItem.getProperties().containsKey(EngineConstants.publicLinkId))
                {
                    // not signed in, but has publicLinkId. Return user id based cache key
                    state.handler.invoke(state.context.getSecurityLayer().getUserId(state.context, state.requestContext));
                    return;
                }
                state.errorHandler.invoke(e);
            }
        });
    }
	
    /**
     * Reads the same item property as getFilePath but returns an empty string instead of null when
     * it is unset.
     */
    public String getDefaultUrlBindingExpression(DataLocation location)
    {
        String path = (String)location.getDataSourceItem().getProperties().getObjectValue(this.getDataSourceItemPropertyUrl());
        return (path == null) ? "" : path;
    }
	
    /**
     * Returns null when the property is missing; callers treat null or empty as "no path
     * configured". The context and data source are not read here, but overriding subclasses
     * receive them.
     */
    protected String getFilePath(IDataLayerContext context, BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        return (String)dsItem.getProperties().getObjectValue(this.getDataSourceItemPropertyUrl());
    }
    
    /**
     * Adds the token's additional identifier to the base error and, only when that identifier
     * exists, the manager's read-files scope joined by single spaces as the missing-scopes info.
     * For example, scope ["files.read", "user.read"] becomes "files.read user.read".
     */
    private ReportPlusError createReportPlusErrorWithManagerInfo(CloudError cloudError, String fileName, String dsId, CloudFileManager manager)
    {
    	ReportPlusError error = createReportPlusError(cloudError, fileName, dsId);
    	
    	TokenState tokenState = manager.getTokenState();
    	if (tokenState != null && tokenState.getAdditionalIdentifier() != null){
    		error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_CLOUD_PROVIDER_ID, tokenState.getAdditionalIdentifier());
    		ArrayList scope = manager.getReadFilesScope();
    		if (scope != null){
    			error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_CLOUD_PROVIDER_MISSING_SCOPES, ArrayUtility.join(scope, " "));
    		}
    	}    	
    	
    	return error;
    }
    
    protected ReportPlusError createReportPlusError(CloudError cloudError, String fileName, String dsId)
    {
        return WebBasedProvidersUtility.createReportPlusError(cloudError, fileName, dsId);
    }
    
    /**
     * Returns the item's publicLinkId property, or null when the item is null or the key is
     * absent. A non-null result switches loading to the public-link path.
     */
    private String getPublicLinkId(BaseDataSourceItem dsItem){
    	if (dsItem != null && dsItem.getProperties().containsKey(EngineConstants.publicLinkId)){
			return (String)dsItem.getProperties().getObjectValue(EngineConstants.publicLinkId);
		}
		
		return null;
    }
	
    /**
     * Shared state for getResourceInfo: the manager and retainer are filled in only after the
     * file-manager provider calls back.
     */
    class ResourceInfoState{
    	public DataLocation location;
        public String path;
        public TaskHandle task;
        public CloudFileBlock getMetadataSuccess;
        public CloudFileManager manager;
        public AsyncObjectRetainer retainer;
        public String key;
        public DataLayerResourceInfoSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    
    /**
     * Uses the public link id as the path when one exists, otherwise the configured file path.
     * With a public id and an available cloud file service, metadata comes straight from the
     * service. Otherwise a manager is obtained first and its metadata request is executed. Either
     * way the handler receives a ResourceInfo built by resourceInfoFromCloudFile.
     */
    public TaskHandle getResourceInfo(IDataLayerContext context, ProviderResourceInfoRequest request, DataLayerResourceInfoSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
    	final ResourceInfoState state = new ResourceInfoState();
    	state.handler = handler;
        state.errorHandler = errorHandler;
    	
        state.location = request.getLocation();
        
        NativeDataLayerUtility.assertTrue(state.location.getDataSourceItem() != null, "No data source item specified");
        
        String publicId = this.getPublicLinkId(state.location.getDataSourceItem());
        
        state.path = (publicId != null) ? publicId : 
        						  getFilePath(context, 
        								  	  state.location.getDataSource(), 
        								  	  state.location.getDataSourceItem());
        // An empty path fails synchronously, for example "No <property> specified for <provider>",
        // and returns a fresh handle with nothing to cancel.
        if (StringHelper.isNullOrEmpty(state.path))
        {
            state.errorHandler.invoke(new ReportPlusError("No " + this.getDataSourceItemPropertyUrl() + " specified for " + state.location.getDataSource().getProvider()));
            return new TaskHandle();
        }

        // The cast requires the subclass's metadata provider to extend BaseCloudMetadataProvider;
        // otherwise a ClassCastException is thrown before any request starts.
        final BaseCloudMetadataProvider metadataProvider = (BaseCloudMetadataProvider)(this.getMetadataProvider());
        
        state.task = new TaskHandle();
        
        // Shared by both branches below, so public-link and manager-based metadata produce the
        // ResourceInfo the same way.
        state.getMetadataSuccess = new CloudFileBlock(){
			@Override
			public void invoke(CloudFile cloudFile) {
		        ResourceInfo resourceInfo = resourceInfoFromCloudFile(cloudFile);
		        state.handler.invoke(resourceInfo);
			}
        };
                
        DataLayerObjectSuccessBlock managerSuccess =  new DataLayerObjectSuccessBlock(){
            public void invoke(Object managerObject)
            {
                state.manager = (CloudFileManager)managerObject;
 
                // The retainer holds a reference to the manager while its metadata request is
                // pending. Both callbacks release it before reporting, so the manager is released
                // on success and on failure alike.
                state.retainer = AsyncObjectRetainer.createRetainer();
                state.retainer.retainObject(state.manager);
                 
                Request metadataRequest = state.manager.getMetadata(state.path, new CloudFileBlock(){
					@Override
					public void invoke(CloudFile cloudFile) {
						state.retainer.stopRetainingObject(state.manager);
						state.getMetadataSuccess.invoke(cloudFile);
					}                	
                },
                new CloudErrorBlock() {
					@Override
					public void invoke(CloudError error) {
						state.retainer.stopRetainingObject(state.manager);
                        logger.info("(GetResourceInfo) GetMetadata failed: {}", error);
                        
                        state.errorHandler.invoke(createReportPlusErrorWithManagerInfo(error, state.location.getDataSourceItem().getTitle(), state.location.getDataSourceItem().getDataSourceId(), state.manager));
					}
                });
                
                // The key is kept in state so the cancel block below can cancel this exact
                // request.
                state.key = executeReq(metadataRequest);
                
                // Only from this point does cancelling the returned task cancel the metadata
                // request; while the manager is being obtained, state.task has no internal task.
                state.task.setInternalTask(new TaskHandle(new DataLayerAsyncBlock(){public void invoke(){ cancelReq(state.key);}}));
            }
        };   
      
        // The public-link branch goes through the cloud file service, not a manager, so its errors
        // lack the token and scope details that createReportPlusErrorWithManagerInfo adds.
        if (publicId != null && context.getCloudFileService() != null){
        	context.getCloudFileService().getMetadata(state.path, request.getContext(), state.getMetadataSuccess, new CloudErrorBlock() {
				@Override
				public void invoke(CloudError error) {
					logger.info("(GetResourceInfo) GetMetadata (PublicLink) failed: {}", error);
					state.errorHandler.invoke(createReportPlusError(error, state.location.getDataSourceItem().getTitle(), state.location.getDataSourceItem().getDataSourceId()));
				}
			});
        }else{
            getFileManagerProvider().getCloudFileManager(context, request.getContext(), state.location.getDataSource(), managerSuccess, state.errorHandler);
        }
         
        return state.task;
    }	
	
    /**
     * Shared state for loadResource. The callbacks are stored here so later stages can chain to
     * earlier-built ones, and failure keeps the public-link CloudError for use if the fallback
     * also fails.
     */
    class LoadResourceState{
		public String publicId;		
		public String path;
		public boolean forceUsePublicId;
		public DataLayerErrorBlock errorHandler_internal;
		public TaskHandle task;
		public ResourceInfo resourceInfo;
		public TaskHandle downloadTask;
		public FileDownloadedBlock fileDownloadedBlock;
		public DataLayerObjectCreationBlock createDownloadRequest;
		public CloudFileManager manager;
		public Request downloadRequest;
		public DataLayerObjectSuccessBlock downloadBlock;
		public DataLayerObjectSuccessBlock managerSuccess;
		public String key;
		public DataLayerObjectSuccessBlock tryDsConfiguredByUser;
		public IDataLayerContext context;
		public ProviderResourceRequest request;
		public DataLayerResourceSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public Object failure;
    }
    
	/**
	 * Loading always needs metadata before download, because the download request reads the
	 * content type from resourceInfo. Without a usable public link, the flow is manager, then
	 * metadata, then download. With one, public-link metadata comes first. If the current user
	 * owns the file, the user's own manager downloads it. Otherwise the public link downloads it,
	 * and a public-link failure falls back to the manager flow unless the public id is forced.
	 */
	public TaskHandle loadResource(IDataLayerContext context, ProviderResourceRequest request, DataLayerResourceSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final LoadResourceState state = new LoadResourceState();
        
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        NativeDataLayerUtility.assertTrue(state.request != null, "Null request");
        NativeDataLayerUtility.assertTrue(state.request.getDataSourceItem() != null, "No data source item specified");
        NativeDataLayerUtility.getCurrentTime();
     		
        state.publicId = this.getPublicLinkId(state.request.getDataSourceItem());
        state.path = getFilePath(state.context, state.request.getDataSource(), state.request.getDataSourceItem());
        
        // Data source ids starting with "__" force the public link: for example "__abc1" gives
        // true and "abc1" gives false. Only then may the configured path be empty.
        state.forceUsePublicId = NativeStringUtility.startsWith(state.request.getDataSourceItem().getDataSourceId(), "__");
        
        if (!state.forceUsePublicId && StringHelper.isNullOrEmpty(state.path))
        {
            state.errorHandler.invoke(new ReportPlusError("No " + this.getDataSourceItemPropertyUrl() + " specified for " + state.request.getDataSource().getProvider()));
            return new TaskHandle();
        }
        
        // Adds the data source id to errors before forwarding. Failures to open the downloaded
        // file, a missing current user and the forced-public-link failure call state.errorHandler
        // directly and do not get the id.
        state.errorHandler_internal = new DataLayerErrorBlock(){
			@Override
			public void invoke(ReportPlusError rpError) {
				rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, state.request.getDataSource().getId());
				state.errorHandler.invoke(rpError);
			}        	
        };

        final BaseCloudMetadataProvider metadataProvider = (BaseCloudMetadataProvider)(this.getMetadataProvider());
        
        state.task = new TaskHandle();
                
        // Set by whichever metadata call succeeds first. It must be non-null before
        // createDownloadRequest runs, since the download reads its content type.
        state.resourceInfo = null;        
        
        // Created up front so createDownloadRequest can attach the cancel block before
        // downloadBlock links it into state.task.
        state.downloadTask = new TaskHandle();
        
        
        // Opens the downloaded file as a streamable resource and records the file size as the
        // request's download size. The handler is called only when a non-null resource comes back.
        // Failures to open are reported through the error block given to create.
        state.fileDownloadedBlock = new FileDownloadedBlock() {
			@Override
			public void invoke(String filePath) {
                final NativeStreamableResource streamableResource = NativeStreamableResource.create(filePath, true, new DataLayerErrorBlock() {
					@Override
					public void invoke(ReportPlusError error) {
						logger.info("Open file to load resource failed: {}", error);
						state.errorHandler.invoke(error);
					}
                });
                
                if (streamableResource != null)
                {    
                    // report download size
                    state.request.getRequestContext().getExecutionInfo().setDownloadSize(NativeFileUtility.getFileSize(filePath));
                    
		            state.handler.invoke(state.resourceInfo, streamableResource);
                }
			}
        };
        
        
        // Builds the download from the configured path and the metadata's content type. The
        // request's cancel is bound to downloadTask, its callbacks run on the executor thread, and
        // the maximum download size comes from the request context.
        state.createDownloadRequest = new DataLayerObjectCreationBlock(){
			@Override
			public Object invoke(Object managerObject) {
                state.manager = (CloudFileManager)managerObject;	                
                
                state.downloadRequest = state.manager.downloadFile(state.path, state.resourceInfo.getContentType(), null, state.fileDownloadedBlock, new CloudErrorBlock(){
					@Override
					public void invoke(CloudError error) {
		                logger.info("DownloadFile failed: {}", error);
		
		                state.errorHandler_internal.invoke(createReportPlusErrorWithManagerInfo(error, state.request.getDataSourceItem().getTitle(), state.request.getDataSourceItem().getDataSourceId(), state.manager));
					}
                });
     
                state.downloadTask.setInternalTask(new TaskHandle(new DataLayerAsyncBlock(){public void invoke(){ state.downloadRequest.cancel();}}));
             
                state.downloadRequest.setExecuteCallbacksOnMainThread(false); // execute callbacks on executor thread
                
                state.downloadRequest.setMaxDownloadSize(ProvidersHelper.getMaxDownloadSize(state.context, state.request.getRequestContext()));
	                
				return state.downloadRequest;
			}	        	
        };

        // The key from executeReq is not kept here; this download is cancelled through
        // downloadRequest.cancel() via downloadTask instead of cancelReq.
        state.downloadBlock = new DataLayerObjectSuccessBlock(){
			@Override
			public void invoke(Object managerObject) {
                CloudFileManager manager = (CloudFileManager)managerObject;

                Request downloadRequest = (Request)state.createDownloadRequest.invoke(manager);
	                
        		executeReq(downloadRequest);
        		
        		// Cancelling state.task now cancels the download through downloadTask.
        		state.task.setInternalTask(state.downloadTask);
			}
        };
     
        
        // Used by the plain manager flow and as the fallback after a failed public link: it
        // fetches metadata with the manager, stores the ResourceInfo, and then hands the same
        // manager to downloadBlock.
        state.managerSuccess = new DataLayerObjectSuccessBlock(){
			@Override
			public void invoke(Object managerObject) {
			    state.manager = (CloudFileManager)managerObject;
			     
			    Request metadataRequest = state.manager.getMetadata(state.path, new CloudFileBlock(){
					@Override
					public void invoke(CloudFile cloudFile) {
						state.resourceInfo = resourceInfoFromCloudFile(cloudFile);
	
						state.downloadBlock.invoke(state.manager);
					}                	
			    },
			    new CloudErrorBlock()
			    {
					@Override
		            public void invoke(CloudError error)
		            {
		                logger.info("(LoadResource) GetMetadata failed: {}", error);

		                final ReportPlusError rpError = createReportPlusErrorWithManagerInfo(error, state.request.getDataSourceItem().getTitle(), state.request.getDataSourceItem().getDataSourceId(), state.manager);
		                // Only FILE_NOT_FOUND gets the account-match flag. It is TRUE when the
		                // data source's stored account id differs from the account behind the
		                // manager's token. It is FALSE when no account id is stored, since nothing
		                // can be compared.
		                if (rpError.getErrorCode() == ReportPlusErrorCode.FILE_NOT_FOUND)
		                {
		                	boolean accountsDoNotMatch = false;
		                			            
		                	final Object dsAccountId = state.request.getDataSource().getProperties().getObjectValue(EngineConstants.accountIdPropertyName);
		                    if (dsAccountId == null)
		                    {
		                        logger.info("The {} property was not found for datasource {}", EngineConstants.accountIdPropertyName, state.request.getDataSource().getId());
		                    }
				    		else
				    		{
				                // Calling equals on the stored id means a null manager account id
				                // counts as a mismatch. For example, stored "a1" against null or
				                // "b2" gives TRUE, and "a1" against "a1" gives FALSE.
				                final String managerAccountId = DataLayerUtility.getAccountIdForProviderTokenState(state.manager.getProviderType(), state.manager.getTokenState());
				                accountsDoNotMatch = !dsAccountId.equals(managerAccountId);
				    		}
		
	                        rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_NOT_MATCH_ACCOUNTS, accountsDoNotMatch ? EngineConstants.TRUE : EngineConstants.FALSE);
	                    }
	                    
	                    state.errorHandler_internal.invoke(rpError);
	                }
			    });
			    
			     
			    // The metadata request key replaces any earlier internal task; downloadBlock later
			    // swaps in downloadTask once the download starts.
			    state.key = executeReq(metadataRequest);
			     
			    state.task.setInternalTask(new TaskHandle(new DataLayerAsyncBlock(){public void invoke(){ cancelReq(state.key);}}));			        	
			}        	
        };


		// Only a public link id with an available cloud file service takes the public-link path;
		// otherwise the manager flow runs, even when a public id exists.
		if(state.publicId != null && state.context.getCloudFileService() != null)
		{
			// first get the metadata
			
			state.tryDsConfiguredByUser = new DataLayerObjectSuccessBlock(){
				@Override
				public void invoke(Object object) {
					state.failure = object;

			        if (state.forceUsePublicId)
			        {     
                        ReportPlusError rpError = new ReportPlusError(ReportPlusErrorCode.SHARED_FILE_ACCESS_FAILED, "Public link failed and there is no datasource to get cloud file " + state.request.getDataSourceItem().getTitle(), null);
		                rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_CLOUD_FILE_NAME, state.request.getDataSourceItem().getTitle());
						state.errorHandler.invoke(rpError);
			        }
			        else
			        {			
			            getFileManagerProvider().getCloudFileManager(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.managerSuccess, new DataLayerErrorBlock() {
							@Override
							public void invoke(ReportPlusError error) {
				                // The manager error itself is dropped: the reported error is built
				                // from the earlier public-link CloudError.
				                final ReportPlusError rpError = createReportPlusError((CloudError)state.failure, state.request.getDataSourceItem().getTitle(), state.request.getDataSourceItem().getDataSourceId());
				                state.errorHandler_internal.invoke(rpError);									
							}
                        });
			        }				
				}
			};

			// Metadata is requested by public id first, so resourceInfo is set before either
			// download branch below runs.
			state.context.getCloudFileService().getMetadata(state.publicId, state.request.getRequestContext(), new CloudFileBlock(){
				@Override
				public void invoke(CloudFile cloudFile) {
					state.resourceInfo = resourceInfoFromCloudFile(cloudFile);

					// A null user id stops loading here and skips both the owner shortcut and the
					// public download.
					final String currentUserId = state.context.getCloudFileService().getUserId(state.request.getRequestContext());
	                if (currentUserId == null)
	                {
						state.errorHandler.invoke(new ReportPlusError("Failed to get current user"));
	                }
	                else
	                {
	                	// When the current user owns the file, the user's own manager downloads it
	                	// by the configured path, skipping a second metadata call. For example,
	                	// owner "u1" with current user "u1" and data source "ds1" takes this
	                	// branch, while data source "__ds1" downloads by public link.
	                	if (!state.forceUsePublicId && currentUserId.equals(cloudFile.getUserId())) 
	    				{
	    					// metadata and content retrieved by publicId, same content can be retrieved as configured by user
							getFileManagerProvider().getCloudFileManager(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.downloadBlock, state.errorHandler_internal);
	    				}
						else
						{
							// A failed public-link download falls back through
							// tryDsConfiguredByUser, just as a failed public-link metadata call
							// does.
							state.context.getCloudFileService().downloadFile(state.publicId, state.request.getRequestContext(), state.fileDownloadedBlock, new CloudErrorBlock() {
								@Override
								public void invoke(CloudError error) {
									logger.info("DownloadFile (PublicLink) failed: {}", error);

                                    state.tryDsConfiguredByUser.invoke(error);										
								}
							});
						}
                    }
					
				}
			}, 
			new CloudErrorBlock()
	        {
				@Override
	            public void invoke(CloudError error)
	            {
	                logger.info("(LoadResource) GetMetadata (PublicLink) failed: {}", error);
	                
	                state.tryDsConfiguredByUser.invoke(error);
	            }
	        });						
		}
		else
		{
			getFileManagerProvider().getCloudFileManager(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.managerSuccess, state.errorHandler_internal);							
		}

        
        // Cancelling this handle reaches a request only after a manager-based request has linked
        // itself as the internal task; the public-link service calls are not linked to it.
        return state.task;
    }
	
	
    /**
     * Writes the URL under the same item property that getFilePath and
     * getDefaultUrlBindingExpression read.
     */
    public void setBindingUrl(BaseDataSourceItem dsItem, String url)
    {
        dsItem.getProperties().setObjectValue(this.getDataSourceItemPropertyUrl(), url);
    }
	
    class VerifyConnectionState{
    	public TaskHandle task;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
	
    /**
     * Treats a successful account-info request through the data source's manager as a working
     * connection. Manager errors go to errorHandler unchanged, and account-info errors are wrapped
     * with their message only.
     */
    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
    	final VerifyConnectionState state = new VerifyConnectionState();
    	state.handler = handler;
        state.errorHandler = errorHandler;
        
        state.task = new TaskHandle();
        
        this.getFileManagerProvider().getCloudFileManager(context, request.getContext(), request.getDataSource(), new DataLayerObjectSuccessBlock() {
			@Override
			public void invoke(Object managerObject) {
                CloudFileManager manager = (CloudFileManager)managerObject;
                
                Request accountInfoRequest = manager.getAccountInfo(new CloudAccountUserInfoBlock() {	
					@Override
					public void invoke(CloudAccountUserInfo info) {
                        state.handler.invoke();
					}
                }, new CloudErrorBlock(){					
					@Override
					public void invoke(CloudError error) {
                        state.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
					}
                });
				
				// This check is the only use of the task's cancellation state: a cancel before the
				// manager arrives skips the request, but once executed, the request is not tied to
				// state.task.
				if (!state.task.getIsCancelled())
                	executeReq(accountInfoRequest);
			}
		}, state.errorHandler);
        
        return state.task;
    }
	
    /**
     * Always reports an internal error to errorHandler and returns a fresh handle; handler is
     * never called.
     */
    public TaskHandle verifyDataSource(IDataLayerContext context, ProviderVerifyDataSourceRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
    	errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to verify datasource"));
    	
    	return new TaskHandle();
    }
	
    protected abstract BaseCloudFileManagerProvider createFileManagerProvider();
	
    protected abstract String getProviderId();
                
    /**
     * Names the item property that stores the file path or URL. The same name also appears in the
     * "No ... specified" error messages.
     */
    protected abstract String getDataSourceItemPropertyUrl();
    
	/**
	 * Uses the file's MIME type when it is non-empty; otherwise the content type is looked up from
	 * the extension of the file name, as for "sales.xlsx" with an empty MIME type. The
	 * last-modified time is set only when the file reports a modified date.
	 */
	private ResourceInfo resourceInfoFromCloudFile(CloudFile cloudFile)
    {
		ResourceInfo resourceInfo = new ResourceInfo();
		
        resourceInfo.setContentType(StringHelper.isNullOrEmpty(cloudFile.getMimeType()) ? BaseResourceMetadataProvider.getContentType(NativeDataLayerUtility.getFileExtension(cloudFile.getName())) : cloudFile.getMimeType());
        resourceInfo.setFileName(cloudFile.getName());
	        
        if (cloudFile.getModifiedDate() != null){
            resourceInfo.setLastModifiedOn(cloudFile.getModifiedDate().getRawDate());
        }

		return resourceInfo;
    }
}
