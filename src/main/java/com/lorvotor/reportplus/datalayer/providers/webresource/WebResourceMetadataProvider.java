/*
 * Supplies the metadata tree for a data source backed by one web URL. The root is wrapped as a
 * single-item root. Asking for the children of the data-source node fetches resource info for the
 * URL through a WebResourceClient and, on success, answers with one non-container file item. That
 * item's content type comes from the data source's Result-Type property when present, otherwise
 * from the server-reported type, falling back to the file name's extension. A static helper maps
 * CloudError codes to ReportPlusError values. prepareForSdkModel and unprepareForSdkModel move the
 * display name and parameters between a MetadataItem and an attached DataSourceItem, in opposite
 * directions.
 */
package com.lorvotor.reportplus.datalayer.providers.webresource;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.api.DataSourceItemMetadataRoot;
import com.lorvotor.reportplus.datalayer.api.ISdkModelAware;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseResourceMetadataProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class WebResourceMetadataProvider extends BaseResourceMetadataProvider implements ISdkModelAware
{
	/**
	 * Treats both 401 and 403 as authentication failures, so forbidden responses are reported the
	 * same way as unauthorized ones.
	 */
	private static boolean isAuthenticationErrorCode(int errorCode)
	{
		return errorCode == 401 || errorCode == 403;
	}

	private static boolean isNotFoundErrorCode(int errorCode)
	{
		return errorCode == 404;
	}

	/**
	 * The message puts the numeric code first, e.g. code 404 with message "Gone" becomes
	 * "ErrorCode: 404. Message: Gone". Authentication and not-found errors carry the data source
	 * id, and not-found also records the url. The download-size check runs only when the code is
	 * neither of those. Any other code maps to OTHER and keeps the native error.
	 */
	public static ReportPlusError getRPErrorFromCloudError(CloudError error, String url, String dsId)
	{
		int errorCode = error.getErrorCode();
		String message = error.getErrorMessage();
		message = "ErrorCode: " + errorCode + ". Message: " + message;
		if (isAuthenticationErrorCode(errorCode))
		{
			ReportPlusError rpError = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, message, error.getNativeError());
			rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
			return rpError;
		}
		else if (isNotFoundErrorCode(errorCode))
		{
			// Not-found errors drop the native error, unlike the authentication and fallback
			// branches.
			ReportPlusError rpError = new ReportPlusError(ReportPlusErrorCode.FILE_NOT_FOUND, message, null);
			rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
			rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_NOT_FOUND, url);
			return rpError;
		}
		else if (errorCode == CloudError.errorMaxDownloadSize)
		{
			return ReportPlusError.createDownloadSizeLimitReachedError();
		}
		return new ReportPlusError(ReportPlusErrorCode.OTHER, message, error.getNativeError());
	}
	
	public static final String WebResourceProviderId = "WEBSERVICE";
	public static String dataSourcePropertyUrl = "Url";
	public static String dataSourcePropertyResultType = "Result-Type";
	/**
	 * Item type of the data-source node whose children getChildren expands; getChildren compares
	 * against the same text written literally.
	 */
	public static String webResourceItemType = "METADATA-ITEM-TYPE-DATASOURCE";
	public static String restApiItemType = "TYPE-REST";
	
	/**
	 * Client that does the network work for this provider instance.
	 */
	protected WebResourceClient _client = new WebResourceClient();

	public WebResourceMetadataProvider()
	{
	}

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context)
	{
		ProviderMetadata metadata = super.getProviderMetadata(context);
		// Web resources may be reached anonymously or with generic or OAuth accounts.
		metadata.setIsAnonymousAuthenticationSupported(true);
		metadata.setAllowsGenericAccountType(true);
		metadata.setAllowsOAuthAccountType(true);
		return metadata;
	}

	@Override
	public MetadataItem getRoot(final IDataLayerContext context, final MetadataProviderRootRequest request)
	{
		final MetadataItem root = super.getRoot(context, request);
		DataSourceItemMetadataRoot rootItem = new DataSourceItemMetadataRoot(root);
		// Marks the tree as holding a single item, matching the one file that getChildren returns.
		rootItem.setIsSingleItemProvider(true);
		return rootItem;
	}

	@Override
	public TaskHandle getChildren(final IDataLayerContext context, final MetadataProviderChildrenRequest request, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final MetadataItem parentItem = request.getParentItem();
		final BaseDataSource dataSource = request.getDataSource();
		// Only the data-source node has children; any other parent gets an empty list at once
		// through the else branch.
		if (parentItem.getItemType().equals("METADATA-ITEM-TYPE-DATASOURCE"))
		{
			final String url = (String)dataSource.getProperties().getObjectValue(dataSourcePropertyUrl);			
			// A missing URL fails synchronously through errorHandler and returns a new TaskHandle
			// without contacting the client.
			if (StringHelper.isNullOrEmpty(url))
			{
				errorHandler.invoke(new ReportPlusError("No Url specified for web resource"));
				return new TaskHandle();
			}
			// handler is invoked later from this callback, and client failures go straight to
			// errorHandler; the TaskHandle returned at the end is created separately from this
			// call.
			_client.getResourceInfo(context, request.getContext(), dataSource, url, null, new DataLayerResourceInfoSuccessBlock()
			{
				@Override
				public void invoke(final ResourceInfo resourceInfo)
				{
					// The data source item starts with an empty title and no parameters, then
					// takes the server-reported file name as its title.
					DataSourceItem dsItem = dataSourceItem(dataSource, "", null);
					String fileName;
					fileName = resourceInfo.getFileName();
					dsItem.setTitle(fileName);
					
					final ResourceItemMetadata fileItem = new ResourceItemMetadata();
					fileItem.setDataSource(dataSource);
					// An explicit Result-Type on the data source overrides what the server
					// reports; otherwise an empty server content type falls back to one derived
					// from the file name's extension.
					if ( dataSource.getProperties().containsKey(dataSourcePropertyResultType))
					{
						String resultType = (String)dataSource.getProperties().getObjectValue(dataSourcePropertyResultType);
						fileItem.setContentType(getContentType(resultType));
					}
					else
						fileItem.setContentType(StringHelper.isNullOrEmpty(resourceInfo.getContentType()) 
							? getContentType(NativeDataLayerUtility.getFileExtension(resourceInfo.getFileName())) 
							: resourceInfo.getContentType() );
					fileItem.setDisplayName(resourceInfo.getFileName());
					fileItem.setGroupId("Files");
					// The URL doubles as the item id, the same value dataSourceItem uses as the
					// data source item id.
					fileItem.setId(url);
					fileItem.setIsContainer(false);
					fileItem.setItemType("WebResourceFile");
					fileItem.setDataSourceItem(dsItem);
					
					ArrayList<MetadataItem> items = new ArrayList<>();
					// The list holds whatever processFileItem returns for the file item, given the
					// request's cache settings.
					items.add(processFileItem(context, request.getContext(), fileItem, request.getCacheSettings()));
					handler.invoke(items);
				}
			}, errorHandler);
		}
		else
			handler.invoke(new ArrayList<MetadataItem>());
		return new TaskHandle();
	}

	@Override
	protected String getMainProviderIcon()
	{
		return null;
	}

	@Override
	protected String getProviderId()
	{
		return WebResourceProviderId;
	}
	
	/**
	 * The data source's Url property becomes both the new item's Url property and its id, and the
	 * item is marked as having an asset but no tabular data. Parameters are copied only when a map
	 * is given.
	 */
	protected static DataSourceItem dataSourceItem(BaseDataSource dataSource, String title, HashMap parameters)
	{
		String url = (String)dataSource.getProperties().getObjectValue(dataSourcePropertyUrl);
		DataSourceItem dsItem = new DataSourceItem();
		dsItem.getProperties().setObjectValue(dataSourcePropertyUrl, url);
		if(parameters != null)
			WebResourceUtils.copyParameters(dsItem.getParameters(), parameters);

		dsItem.setDataSourceId(dataSource.getId());
		dsItem.setHasAsset(true);
		dsItem.setHasTabularData(false);
		dsItem.setId(url);
		dsItem.setTitle(title);
		
		return dsItem;
	}

	/**
	 * Any value that is not a HashMap, including null, yields null, so dataSourceItem then copies
	 * no parameters.
	 */
	protected static HashMap toCPDictionary(Object o)
	{
		if (o instanceof HashMap)
			return (HashMap)o;
		return null;
	}

	@Override
	public void prepareForSdkModel(MetadataItem mi) 
	{
		// Only web-resource and REST item types are converted; any other item is left unchanged.
		if (mi.getItemType().equals(webResourceItemType) || mi.getItemType().equals(restApiItemType))
		{
			mi.setDataSourceItem(dataSourceItem(mi.getDataSource(), mi.getDisplayName(), toCPDictionary(mi.getProperties().getObjectValue(EngineConstants.dsParametersPropertyName))));
		}
	}

	@Override
	public void unprepareForSdkModel(MetadataItem mi) 
	{		
		// Reverses prepareForSdkModel for the same two types: the title and parameter values move
		// back onto the item, and the attached data source item is cleared. A matching item must
		// have a data source item attached, since its title is read without a null check.
		if (mi.getItemType().equals(webResourceItemType) || mi.getItemType().equals(restApiItemType))
		{
			BaseDataSourceItem dsi = mi.getDataSourceItem();			
			mi.setDisplayName(dsi.getTitle());
			mi.getProperties().setObjectValue(EngineConstants.dsParametersPropertyName, dsi.getParameters().getValuesDictionary());			
			mi.setDataSourceItem(null);
		}
	}	
}
