/*
 * Connects the report data layer to Amazon S3: it downloads one stored object as a resource and
 * checks that a connection's credentials work, optionally against a configured account. Both
 * loadResource and verifyConnection first require a non-empty region on the data source. They then
 * get an S3 client through S3Utils and carry on inside the callback that receives it. Each call
 * keeps its inputs in a small per-call state object so the nested anonymous callbacks can reach
 * them and the HTTP request they start. Results and failures arrive only through the handler and
 * error handler the caller passed in.
 */
package com.lorvotor.reportplus.datalayer.providers.s3;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.FileDownloadedBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.S3Client;
import com.lorvotor.controls.StringBlock;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IResourceProvider;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderResourceInfoRequest;
import com.lorvotor.reportplus.datalayer.ProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyDataSourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseResourceMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceUtils;

public class S3ResourceProvider implements IResourceProvider {

	/**
	 * Shared by every instance; passed to WebResourceUtils when a download completes.
	 */
	private static ILogger _logger = LoggerFactory.getInstance().getLogger(S3ResourceProvider.class.getSimpleName());

	/**
	 * One static metadata provider serves all instances, so getMetadataProvider hands back the
	 * same object each time.
	 */
	private static S3MetadataProvider _metadataProvider = new S3MetadataProvider();

	public String getProviderKey() {
		return ProviderKeys.s3ProviderKey;
	}

	/**
	 * Nothing is cached here, so there is nothing to clear; clearDataSourceCache below is empty
	 * for the same reason.
	 */
	public void clearCache() {
	}

	public void clearDataSourceCache(BaseDataSource ds) {
	}

	public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context,
			IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem,
			final DataLayerStringSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		ProvidersHelper.getCacheKeyForDataSourceAuthentication(context, requestContext, ds, true, handler,
				errorHandler);
	}

	public IMetadataProvider getMetadataProvider() {
		return _metadataProvider;
	}

	public TaskHandle getResourceInfo(IDataLayerContext context, ProviderResourceInfoRequest request,
			final DataLayerResourceInfoSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		// Resource info is not supported: the error handler is called at once, before returning,
		// and the returned handle has nothing to cancel.
		errorHandler.invoke(new ReportPlusError("GetResourceInfo not implemented"));
		return new TaskHandle();
	}

	/**
	 * Carries the request's inputs into the nested callbacks; httpRequest and fileName are filled
	 * in only once the S3 client is available.
	 */
	class LoadResourceState {
		public Request httpRequest;
		public String fileName;
		public BaseDataSource ds;
		public IDataLayerContext context;
		public ProviderResourceRequest resourceRequest;
		public DataLayerResourceSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	public TaskHandle loadResource(IDataLayerContext context, ProviderResourceRequest resourceRequest,
			final DataLayerResourceSuccessBlock handler, final DataLayerErrorBlock errorHandler) {

		final LoadResourceState state = new LoadResourceState();

		state.context = context;
		state.resourceRequest = resourceRequest;
		state.handler = handler;
		state.errorHandler = errorHandler;

		state.ds = state.resourceRequest.getDataSource();

		// When the region is missing the error has already been reported, and the caller gets null
		// rather than a TaskHandle.
		if (!ensureConnectionParameters(state.ds, state.errorHandler)) {
			return null;
		}

		return S3Utils.s3Client(state.ds, state.context, state.resourceRequest.getRequestContext(),
				new DataLayerTaskObjectBlock() {
					public TaskHandle invoke(Object clientObject) {
						BaseDataSourceItem dsi = state.resourceRequest.getDataSourceItem();

						// Bucket and key are read from the data source item, not from the data
						// source itself.
						String bucketName = S3ProviderModel.bucketName(dsi);
						String key = S3ProviderModel.key(dsi);

						// The name taken from the key is used both to pick the content type and in
						// error messages.
						state.fileName = NativeFileUtility.extractFileName(key);

						state.httpRequest = ((S3Client) clientObject).getObject(bucketName, key,
								new FileDownloadedBlock() {
									public void invoke(String data) {
										ResourceInfo resourceInfo = new ResourceInfo();
										// The content type is looked up from the file name's
										// extension.
										resourceInfo.setContentType(BaseResourceMetadataProvider
												.getContentType(NativeDataLayerUtility.getFileExtension(state.fileName)));
										resourceInfo.setFileName(state.fileName);
										WebResourceUtils.invokeLoadResourceCallback(state.context,
												state.resourceRequest.getRequestContext(), _logger, state.handler,
												state.errorHandler, data, resourceInfo);
									}
								}, new CloudErrorBlock() {
									@Override
									public void invoke(CloudError cloudError) {
										// The error carries the file name and the data source id,
										// so the failure can be tied to one object.
										state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(
												cloudError, state.fileName, state.ds.getId()));
									}
								});

						// The size limit is set before execute so that it applies to this
						// download.
						state.httpRequest.setMaxDownloadSize(ProvidersHelper.getMaxDownloadSize(state.context,
								state.resourceRequest.getRequestContext()));

						// Started only after both callbacks and the size limit are attached.
						state.httpRequest.execute();

						// httpRequest is assigned before this handle exists, so cancelling it
						// always reaches the request that was started.
						return new TaskHandle(new DataLayerAsyncBlock() {
							public void invoke() {
								state.httpRequest.cancel();
							}
						});
					}
				}, state.errorHandler);
	}

	/**
	 * th is created up front so that verifyConnection can return it at once and later point it at
	 * whichever step is running.
	 */
	class VerifyConnectionState {
		public Request httpRequest;
		public BaseDataSource ds;
		public ProviderVerifyConnectionRequest request;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public TaskHandle th;
	}

	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request,
			final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {

		final VerifyConnectionState state = new VerifyConnectionState();

		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;

		state.th = new TaskHandle();
		state.ds = state.request.getDataSource();

		// As in loadResource, a missing region reports an error and returns null, and the handle
		// created above is never returned.
		if (!ensureConnectionParameters(state.request.getDataSource(), state.errorHandler)) {
			return null;
		}

		// Passes the request's own authentication info; when that is null, S3Utils resolves
		// authentication for the data source instead.
		state.th.setInternalTask(S3Utils.s3Client(state.ds, context, state.request.getContext(),
				state.request.getAuthenticationInfo(), new DataLayerTaskObjectBlock() {
					public TaskHandle invoke(Object clientObject) {
						// Listing buckets serves only as a credential check; the response itself
						// is ignored.
						state.httpRequest = ((S3Client) clientObject).listBuckets(new ObjectBlock() {
							public void invoke(Object response) {
								// After the credential check succeeds, the outer handle is
								// re-pointed at the account check, so cancelling it targets the
								// step now running.
								state.th.setInternalTask(checkAccountMatches(state.request, state.handler, state.errorHandler));
							}
						}, new CloudErrorBlock() {
							@Override
							public void invoke(CloudError cloudError) {
								state.errorHandler.invoke(
										WebBasedProvidersUtility.createReportPlusError(cloudError, state.ds.getId()));
							}
						});

						state.httpRequest.execute();

						return new TaskHandle(new DataLayerAsyncBlock() {
							public void invoke() {
								state.httpRequest.cancel();
							}
						});
					}
				}, state.errorHandler));

		return state.th;
	}

	public TaskHandle verifyDataSource(IDataLayerContext context, ProviderVerifyDataSourceRequest request,
			DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// This provider does not verify data sources; every call reports an error.
		errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to verify datasource"));
		return new TaskHandle();
	}

	/**
	 * Lets the account callback reach the expected account and both handlers.
	 */
	class CheckAccountMatchesState {
		public String expectedAccount;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	/**
	 * Succeeds at once when the data source sets no AWS account. Otherwise it asks for the account
	 * that belongs to the credentials and compares the two.
	 */
	private TaskHandle checkAccountMatches(ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		final CheckAccountMatchesState state = new CheckAccountMatchesState();

		state.handler = handler;
		state.errorHandler = errorHandler;

		state.expectedAccount = S3ProviderModel.awsAccount(request.getDataSource());
		if (state.expectedAccount == null) {
			// no expected account configured, nothing to compare against
			state.handler.invoke();
			return new TaskHandle();
		}

		return WebBasedProvidersUtility.getAccount(request.getAuthenticationInfo(), request.getDataSource(),
				new StringBlock() {
					public void invoke(String account) {
						// Exact, case-sensitive string match: an expected account of "123" passes
						// only when "123" comes back.
						if (account.equals(state.expectedAccount)) {
							state.handler.invoke();
						} else {
							// The message puts both accounts between dashes so the mismatch is
							// visible to the user.
							state.errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER,
									"The AWS account for the selected credentials -" + account
											+ "- do not match the expected one -" + state.expectedAccount + "-",
									null));
						}
					}
				}, state.errorHandler);

	}

	/**
	 * Overridable check. The region property must be a non-empty String: null and "" both fail. A
	 * non-String value would throw ClassCastException at the cast.
	 */
	protected boolean ensureConnectionParameters(BaseDataSource baseDataSource, DataLayerErrorBlock errorHandler) {
		Object region = baseDataSource.getProperties().getObjectValue(EngineConstants.regionPropertyName);
		if (StringHelper.isNullOrEmpty((String) region)) {
			errorHandler.invoke(new ReportPlusError("Invalid 'Region'. A value is required."));
			return false;
		}
		return true;
	}
}
