/*
 * Provides a base for resource-based metadata providers with default IMetadataProvider behaviour.
 * Additional items, parameters and parameter values complete asynchronously with empty lists, and
 * getFromResource reports "Not supported". Provider, root and group metadata are fixed, and icons
 * are chosen by item type. Subclasses supply getChildren, getProviderId and getMainProviderIcon,
 * and issue requests through executeReq and cancelReq, which share one request manager per
 * instance. The static helpers map file extensions to content types, and turn a file item into a
 * data item by asking the provider registered for its content type.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IProviderBase;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.api.GroupMetadata;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataIcon;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderAdditionalMetadataRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParameterValuesRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRequestContext;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.asset.AssetProvider;

import java.util.ArrayList;

public abstract class BaseResourceMetadataProvider implements IMetadataProvider
{
	/**
	 * Static, so every provider instance and the static processFileItem log through this one
	 * logger.
	 */
	private static ILogger logger = LoggerFactory.getInstance().getLogger("BaseResourceMetadataProvider");

	/**
	 * getGroupInfo matches this id and FilesGroupId to choose a localized label.
	 */
	public static final String FoldersGroupId = "GROUP-FOLDERS";

	public static final String FilesGroupId = "GROUP-FILES";

	/**
	 * One manager per provider instance, shared by executeReq and cancelReq, so a request must be
	 * cancelled through the same instance that started it.
	 */
	SimpleRequestManager _reqManager = new SimpleRequestManager();

	protected String executeReq(Request req)
	{
		return _reqManager.executeAndManage(req);
	}

	protected void cancelReq(String key)
	{
		_reqManager.cancelRequest(key);
	}

	/**
	 * Used both as the metadata id in getProviderMetadata and as the localization key for the
	 * provider's display name.
	 */
	protected abstract String getProviderId();

	

	/**
	 * Becomes the icon data for every icon id that is neither the folder nor the file item type.
	 */
	protected abstract String getMainProviderIcon();

	

	
	// #region IMetadataProvider Members

	public abstract TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, final DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler);

	

	

	/**
	 * Schedules the handler on the context's task executor with an empty list, so callers always
	 * get the callback asynchronously. The returned TaskHandle is created separately and is not
	 * attached to the scheduled block.
	 */
	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, final DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerMetadataItemListSuccessBlock closureHandler = handler;
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
		    public void invoke()
		    {
		        closureHandler.invoke(new ArrayList<MetadataItem>());
		    }
		}, errorHandler);

		return new TaskHandle();
	}

	/**
	 * Any group id other than the two constants gets an id and icon but no display name. A null
	 * groupId fails inside getIcon, before the comparisons here.
	 */
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId)
	{
		GroupMetadata metadata = new GroupMetadata();
		metadata.setId(groupId);
		metadata.setIcon(getIcon(context, groupId));

		if (groupId.equals(FoldersGroupId))
		{
			metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("FoldersGroupLabel"));
		}
		else if (groupId.equals(FilesGroupId))
		{
			metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("FilesGroupLabel"));
		}

		return metadata;
	}

	/**
	 * Every icon shares the same content type and colours, and only the data differs. Group ids
	 * passed in from getGroupInfo match neither item type, so getGroupInfo(context,
	 * "GROUP-FOLDERS") ends up with the provider icon from getMainProviderIcon.
	 */
	public MetadataIcon getIcon(IDataLayerContext context, String iconId)
	{
		MetadataIcon icon = new MetadataIcon();
		icon.setContentType("text/xaml");
		icon.setBackgroundColor("#E02327");
		icon.setForegroundColor("#FFFFFF");

		if (iconId.equals("METADATA-ITEM-TYPE-FOLDER"))
		{
			icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"20\" Height=\"15\"><Path  Data=\"M 2 2 L 7 2 L 7 4 L 14 4 L 14 6 L 5 6 L 2 12 L 2 2 ZM 0 0 L 0 15 L 15 15 L 20 6 L 16 6 L 16 2 L 9 2 L 9 0 L 0 0 Z\" Fill=\"#666666\"/></Grid>");
		}
		else if (iconId.equals("METADATA-ITEM-TYPE-FILE"))
		{
			icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"20\" Height=\"21\"><Path  Data=\"M 15 5 L 17 5 L 17 6 L 15 6 L 15 7 L 17 7 L 17 8 L 15 8 L 15 9 L 17 9 L 17 10 L 15 10 L 15 11 L 17 11 L 17 12 L 15 12 L 15 13 L 17 13 L 17 14 L 15 14 L 15 17 L 20 17 L 20 0 L 6 0 L 6 3 L 15 3 L 17 3 L 17 4 L 15 4 L 15 5 ZM 3 17 L 11 17 L 11 18 L 3 18 L 3 17 ZM 3 15 L 11 15 L 11 16 L 3 16 L 3 15 ZM 3 13 L 11 13 L 11 14 L 3 14 L 3 13 ZM 3 11 L 11 11 L 11 12 L 3 12 L 3 11 ZM 3 9 L 11 9 L 11 10 L 3 10 L 3 9 ZM 3 7 L 11 7 L 11 8 L 3 8 L 3 7 ZM 0 4 L 0 21 L 14 21 L 14 4 L 0 4 Z\" Fill=\"#666666\"/></Grid>");
		}
		else
		{
			icon.setData(getMainProviderIcon());
		}

		return icon;
	}

	

	/**
	 * Reports the error synchronously and returns null. processFileItem treats that null as "keep
	 * the original file item".
	 */
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not supported"));
		return null;
	}

	/**
	 * Follows the same pattern as getAdditionalMetadataItems: an empty descriptor list is
	 * delivered later on the task executor.
	 */
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, final DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerPropertyDescriptorListSuccessBlock closureHandler = handler;
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
	    public void invoke()
	    {
	        closureHandler.invoke(new ArrayList<>());
	    }
		}, errorHandler);

		return new TaskHandle();
	}

	/**
	 * Also completes with an empty list on the task executor, whatever the request asks for.
	 */
	public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, final DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerValueDescriptorListSuccessBlock closureHandler = handler;
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
	    public void invoke()
	    {
	        closureHandler.invoke(new ArrayList<>());
	    }
		}, errorHandler);

		return new TaskHandle();
	}

	/**
	 * Every subclass is listed in the datastores group as a resource-based container, and only the
	 * id and localized name vary.
	 */
	public ProviderMetadata getProviderMetadata(IDataLayerContext context)
	{
		ProviderMetadata metadata = new ProviderMetadata();
		metadata.setDisplayName(getProviderLocalizedName());
		metadata.setGroupId("GROUP-DATASTORES");
		metadata.setId(getProviderId());
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(true);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		return metadata;
	}

	protected String getProviderLocalizedName()
	{
		// Passes this as the context, so the lookup for the key from getProviderId can depend on
		// the concrete subclass.
		return NativeDataLayerLocalizeUtil.localizeWithContext(this, getProviderId());
	}

	/**
	 * Builds the root node entirely from the request's data source, so getDataSource() must not be
	 * null. The root is a container with neither data nor a resource.
	 */
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
	{
		MetadataItem root = new MetadataItem();
		root.setDataSource(request.getDataSource());
		root.setDataSourceItem(null);
		root.setDisplayName(request.getDataSource().getDescription());
		root.setGroupId("GROUP-CONTENT-MANAGERS");
		root.setHasData(false);
		root.setHasResource(false);
		root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
		root.setId(request.getDataSource().getId());
		root.setIsContainer(true);
		root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
		return root;
	}

	// #endregion

	public static MetadataItem processFileItem(IDataLayerContext context, MetadataProviderRequestContext requestContext, ResourceItemMetadata fileItem, RequestCacheSettings cacheConfig)
	{
		// Without a content type there is no provider to ask, so the file item itself is returned.
		if (fileItem.getContentType() == null)
		{
			return fileItem;
		}
		
		IProviderBase dataProvider = context.getDataProviderForContentType(fileItem.getContentType());
		
		// Content types with no registered provider fall back to AssetProvider.
		if (dataProvider == null)
		{
			dataProvider = new AssetProvider();			
		}
		
		// Errors are only logged. A provider that reports an error and returns null, as this base
		// class does, leaves the caller with the unchanged file item.
		MetadataItem dataItem = dataProvider.getMetadataProvider().getFromResource(context, 
						new MetadataProviderResourceRequest(fileItem), 
						new DataLayerErrorBlock(){
							public void invoke(ReportPlusError error) {
								logger.error("Error getting metadata from resource. {}", error);
							}
					});
		
		if (dataItem == null)
		{
			return fileItem;
		}
		
		if (fileItem.getContentType() != null)
		{
			// Copies the content type into the returned item's properties, so it is still
			// available after the file item has been replaced by the provider's item.
			dataItem.getProperties().setObjectValue(EngineConstants.contentTypePropertyName, fileItem.getContentType());												
		}
		
		return dataItem;
	}

	/**
	 * Matches case-insensitively and accepts an optional leading dot, so ".XLSX" becomes "xlsx"
	 * and maps to the spreadsheet type. A null input gives null, and any unrecognised extension,
	 * including "", gives "text/plain".
	 */
	public static String getContentType(String extension)
	{
		if (extension == null)
		{
			return null;
		}
		
		extension = StringHelper.toLowerCaseInvariant(extension);
		
		// Only one dot is removed, so "..csv" becomes ".csv", matches nothing and falls through to
		// "text/plain".
		if (extension.startsWith("."))
		{
			extension = NativeDataLayerUtility.stringSubstring(extension, 1);
		}
		
		if (extension.equals("csv"))
		{
			return "text/csv";
		}
		else if (extension.equals("txt"))
		{
			return "text/plain";
		}
		else if (extension.equals("html") || extension.equals("htm"))
		{
			return "text/html";
		}
		else if (extension.equals("pdf"))
		{
			return "application/pdf";
		}
		else if (extension.equals("xlsx"))
		{
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		}
		else if (extension.equals("xls"))
		{
			return "application/vnd.ms-excel";
		}
		else if (extension.equals("xlsm"))
		{
			return "application/vnd.ms-excel.sheet.macroEnabled.12";
		}
		else if (extension.equals("doc"))
		{
			return "application/msword";
		}
		else if (extension.equals("docx"))
		{
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		}
		else if (extension.equals("gif"))
		{
			return "image/gif";
		}
		else if (extension.equals("jpg") || extension.equals("jpeg"))
		{
			return "image/jpeg";
		}
		else if (extension.equals("png"))
		{
			return "image/png";
		}
		else if (extension.equals("bmp"))
		{
			return "image/bmp";
		}
		else if (extension.equals("tiff"))
		{
			return "image/tiff";
		}
		else if (extension.equals("tsv"))
		{
			return "text/tab-separated-values";
		}
		else if (extension.equals("json"))
		{
			return "application/json";
		}
		else
		{
			return "text/plain";
		}
	}
}
