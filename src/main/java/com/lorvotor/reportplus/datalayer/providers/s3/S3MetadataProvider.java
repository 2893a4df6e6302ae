/*
 * Lists the children of an S3 data source for a metadata browser: the buckets when the parent is
 * the data source itself, or else the objects under a bucket and key prefix. getChildren first
 * obtains an S3Client asynchronously, then starts a single list request and turns its raw result
 * into MetadataItem lists, with folders as containers and files as resource items. The request is
 * kept in a shared state object so that the returned TaskHandle can cancel it. The provider also
 * limits its account types to AWS and reports the resolved account as additional metadata.
 */
package com.lorvotor.reportplus.datalayer.providers.s3;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.S3Client;
import com.lorvotor.controls.StringBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.ISdkModelAware;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderAdditionalMetadataRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.BaseResourceMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class S3MetadataProvider extends BaseResourceMetadataProvider
		implements ISdkModelAware {

	private static ILogger _logger = LoggerFactory.getInstance()
			.getLogger("S3ResourceProvider");

	/**
	 * Passed to listObjects as the maximum object count, and compared against the result size in
	 * checkLimit.
	 */
	private static int OBJECTS_LIMIT = 10000;

	/**
	 * Holds the inputs and the in-flight request so that the nested anonymous callbacks and the
	 * cancel block all share one place; httpRequest is only filled once the client callback runs.
	 */
	class GetChildrenState {
		public BaseDataSource ds;
		public Request httpRequest;
		public String bucketName;
		public IDataLayerContext context;
		public MetadataProviderChildrenRequest request;
		public DataLayerMetadataItemListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	public TaskHandle getChildren(final IDataLayerContext context,
			MetadataProviderChildrenRequest request,
			final DataLayerMetadataItemListSuccessBlock handler,
			final DataLayerErrorBlock errorHandler) {
		GetChildrenState state = new GetChildrenState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.ds = state.request.getDataSource();

		// The block runs only after S3Utils has produced a client; failures to get one go straight
		// to errorHandler, and the TaskHandle it returns is what callers use for cancelling.
		return S3Utils.s3Client(state.ds, state.context,
				state.request.getContext(), new DataLayerTaskObjectBlock() {
					public TaskHandle invoke(Object clientO) {
						S3Client client = (S3Client) clientO;
						state.httpRequest = null;
						MetadataItem mi = state.request.getParentItem();
						// Only a data-source parent triggers bucket listing; any other parent is
						// taken to be a bucket or folder item whose properties carry a bucket name
						// and key.
						if (mi.getItemType()
								.equals("METADATA-ITEM-TYPE-DATASOURCE")) {
							// a root request
							state.httpRequest = client.listBuckets(
									new ObjectBlock() {
										public void invoke(Object buckets) {
											state.handler.invoke(bucktesAsMetadataItems(
													buckets, state.ds));
										}
									}, new CloudErrorBlock() {
										public void invoke(CloudError cloudError) {
											state.errorHandler.invoke(WebBasedProvidersUtility
													.createReportPlusError(
															cloudError,
															state.ds.getId()));
										}
									});
						} else {
							// Bucket and key come from the properties that setProperties2 wrote
							// onto the items returned by an earlier listing.
							state.bucketName = S3ProviderModel
									.bucketName2(mi);
							String key = S3ProviderModel.key2(mi);
							// Bucket items are stored with a null key, so an empty prefix lists
							// the bucket's top level.
							if (key == null)
								key = "";
							state.httpRequest = client.listObjects(
									state.bucketName, key,
									OBJECTS_LIMIT, new ObjectBlock() {
										public void invoke(Object os) {
											state.handler.invoke(checkLimit(objectsAsMetadataItems(
													os, state.ds,
													state.bucketName,
													state.context)));
										}
									}, new CloudErrorBlock() {
										public void invoke(CloudError cloudError) {
											state.errorHandler.invoke(WebBasedProvidersUtility
													.createReportPlusError(
															cloudError,
															state.ds.getId()));
										}
									});
						}
						// Both branches assign httpRequest before this point, so execute and the
						// later cancel always act on the same request.
						state.httpRequest.execute();
						return new TaskHandle(new DataLayerAsyncBlock() {
							public void invoke() {
								state.httpRequest.cancel();
							}
						});
					}

				}, state.errorHandler);
	}

	/**
	 * Only logs when the result exceeds OBJECTS_LIMIT and returns the list unchanged, so callers
	 * get every item the client returned.
	 */
	private static ArrayList<MetadataItem> checkLimit(ArrayList<MetadataItem> list) {
		if (list.size() > OBJECTS_LIMIT) {
			_logger.info("S3 objects query result was stopped after reading {} objects", list.size());
		}
		return list;
	}
	
	/**
	 * Each entry is a HashMap read through S3Client helpers; folders become container
	 * MetadataItems and every other object becomes a ResourceItemMetadata that wraps a
	 * DataSourceItem.
	 */
	private ArrayList<MetadataItem> objectsAsMetadataItems(Object os,
			BaseDataSource ds, String bucketName, IDataLayerContext context) {
		ArrayList<MetadataItem> miList = new ArrayList<MetadataItem>();
		ArrayList objects = (ArrayList) os;
		for (int i = 0; i < objects.size(); i++) {
			MetadataItem mi;
			HashMap o = (HashMap) objects.get(i);
			String fileName = S3Client.objectName(o);
			String key = S3Client.key(o);
			// The id joins bucket and key, e.g. bucket "sales" and key "q1/data.csv" give
			// "sales/q1/data.csv".
			String miId = bucketName + "/" + S3Client.key(o);
			if (S3Client.isFolder(o)) {
				MetadataItem folderItem = new MetadataItem();
				folderItem.setId(miId);
				folderItem.setDisplayName(fileName);
				folderItem.setGroupId("METADATA-ITEM-TYPE-FOLDER");
				folderItem.setIconId("METADATA-ITEM-TYPE-FOLDER");
				folderItem.setItemType("METADATA-ITEM-TYPE-FOLDER");
				folderItem.setDataSource(ds);
				folderItem.setIsContainer(true);
				// Bucket and key are stored so that a later getChildren on this folder can list
				// under its prefix.
				S3ProviderModel.setProperties2(folderItem, bucketName, key);
				mi = folderItem;
			} else {
				DataSourceItem dsItem = new DataSourceItem();
				dsItem.setDataSourceId(ds.getId());
				dsItem.setHasAsset(true);
				dsItem.setTitle(fileName);
				dsItem.setId(miId);
				S3ProviderModel.setProperties(dsItem, bucketName, key);
				
				// The content type is chosen from the file extension of the object name.
				ResourceItemMetadata fileItem = new ResourceItemMetadata();
				fileItem.setDataSourceItem(dsItem);
				fileItem.setId(dsItem.getId());
				fileItem.setDisplayName(dsItem.getTitle());
				fileItem.setHasResource(true);
				fileItem.setGroupId("METADATA-ITEM-TYPE-FILE");
				fileItem.setIconId("METADATA-ITEM-TYPE-FILE");
				fileItem.setItemType("METADATA-ITEM-TYPE-FILE");
				fileItem.setDataSource(ds);
				fileItem.setContentType(getContentType(NativeDataLayerUtility.getFileExtension(fileName)));
				// The item that processFileItem returns, not fileItem itself, is what goes into
				// the list.
				mi = processFileItem(context, null, fileItem, null);
			}
			miList.add(mi);
		}

		return miList;
	}

	/**
	 * Each bucket name becomes a folder item whose id and display name are the bare name.
	 */
	private ArrayList<MetadataItem> bucktesAsMetadataItems(Object bucketsO,
			BaseDataSource ds) {
		ArrayList<MetadataItem> miList = new ArrayList<MetadataItem>();
		ArrayList buckets = (ArrayList) bucketsO;
		for (int i = 0; i < buckets.size(); i++) {
			String bucketName = (String) buckets.get(i);
			MetadataItem folderItem = new MetadataItem();
			folderItem.setId(bucketName);
			folderItem.setDisplayName(bucketName);
			folderItem.setGroupId("METADATA-ITEM-TYPE-FOLDER");
			folderItem.setIconId("METADATA-ITEM-TYPE-FOLDER");
			folderItem.setItemType("METADATA-ITEM-TYPE-FOLDER");
			folderItem.setDataSource(ds);
			folderItem.setIsContainer(true);
			// The key is left null, which getChildren later treats as an empty prefix.
			S3ProviderModel.setProperties2(folderItem, bucketName, null);
			miList.add(folderItem);
		}
		return miList;
	}

	@Override
	protected String getMainProviderIcon() {
		return null;
	}

	@Override
	protected String getProviderId() {
		return ProviderKeys.s3ProviderKey;
	}

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
		// Starts from the base metadata and then allows only the AWS account type.
		ProviderMetadata m = super.getProviderMetadata(context);
		m.setAllowsAwsAccountType(true);
		m.setAllowsGenericAccountType(false);
		m.setAllowsOAuthAccountType(false);
		return m;
	}

	class GetAdditionalMetadataItemsState {
		public DataLayerMetadataItemListSuccessBlock handler;
	}

	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context,
			MetadataProviderAdditionalMetadataRequest request,
			final DataLayerMetadataItemListSuccessBlock handler,
			final DataLayerErrorBlock errorHandler) {
		// Only the success handler needs to reach the callback; errorHandler is passed on to
		// getAccount directly.
		final GetAdditionalMetadataItemsState state = new GetAdditionalMetadataItemsState();
		state.handler = handler;
		return WebBasedProvidersUtility.getAccount(
				request.getAuthenticationInfo(), request.getDataSource(),
				new StringBlock() {
					// Wraps the resolved account as the id of a single metadata item with no other
					// fields set.
					public void invoke(String account) {
						ArrayList<MetadataItem> list = new ArrayList<MetadataItem>();
						MetadataItem mi = new MetadataItem();
						mi.setId(account);
						list.add(mi);
						state.handler.invoke(list);
					}
				}, errorHandler);
	}

	@Override
	public void prepareForSdkModel(MetadataItem mi) {
	}

	@Override
	public void unprepareForSdkModel(MetadataItem mi) {
	}
}
