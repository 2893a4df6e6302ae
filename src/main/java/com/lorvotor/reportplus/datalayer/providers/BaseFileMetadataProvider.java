/*
 * Default metadata provider for file-based providers. Children, additional items and parameters
 * each resolve to an empty list on the context's task executor, while parameter values fail at
 * once. Provider and root metadata are built from fixed type and group identifiers. Subclasses
 * supply getProviderId and getFromResource, and the provider id also serves as the localization
 * key for the display name.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.GroupMetadata;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataIcon;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderAdditionalMetadataRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParameterValuesRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public abstract class BaseFileMetadataProvider implements IMetadataProvider
{

	/**
	 * Used both as the metadata id in getProviderMetadata and as the localization key in
	 * getProviderLocalizedName.
	 */
	protected abstract String getProviderId();

	@Override
	public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, final DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		// Completes on the context's task executor with an empty list, so file sources show no
		// children here; errorHandler is handed to the executor with the block.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke() 
			{
				handler.invoke(new ArrayList<MetadataItem>());
			}
		}, errorHandler);

		return new TaskHandle();
	}

	@Override
	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, final DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		// Same as getChildren: an empty list, delivered asynchronously.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke() 
			{
				handler.invoke(new ArrayList<MetadataItem>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	@Override
	public abstract MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, final DataLayerErrorBlock errorHandler);

	@Override
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) 
	{
		// No group information is available; callers get null for any groupId.
		return null;
	}

	@Override
	public MetadataIcon getIcon(IDataLayerContext context, String iconId) 
	{
		// iconId is ignored: every call builds a new icon with the same content type, colours and
		// vector path data.
		MetadataIcon getIcon = new MetadataIcon() ;
		getIcon.setContentType("text/xaml");
		getIcon.setBackgroundColor("#E02327");
		getIcon.setForegroundColor("#FFFFFF");
		getIcon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"20\" Height=\"21\"><Path  Data=\"M 15 5 L 17 5 L 17 6 L 15 6 L 15 7 L 17 7 L 17 8 L 15 8 L 15 9 L 17 9 L 17 10 L 15 10 L 15 11 L 17 11 L 17 12 L 15 12 L 15 13 L 17 13 L 17 14 L 15 14 L 15 17 L 20 17 L 20 0 L 6 0 L 6 3 L 15 3 L 17 3 L 17 4 L 15 4 L 15 5 ZM 3 17 L 11 17 L 11 18 L 3 18 L 3 17 ZM 3 15 L 11 15 L 11 16 L 3 16 L 3 15 ZM 3 13 L 11 13 L 11 14 L 3 14 L 3 13 ZM 3 11 L 11 11 L 11 12 L 3 12 L 3 11 ZM 3 9 L 11 9 L 11 10 L 3 10 L 3 9 ZM 3 7 L 11 7 L 11 8 L 3 8 L 3 7 ZM 0 4 L 0 21 L 14 21 L 14 4 L 0 4 Z\" Fill=\"#666666\"/></Grid>");
		return getIcon;
	}

	@Override
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, final DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		// Reports that there are no parameters, with an empty list delivered asynchronously.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke() {
				
				handler.invoke(new ArrayList<PropertyDescriptor>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	@Override
	public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, final DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) 
	{
		// Unlike the list methods above, this fails synchronously through errorHandler and never
		// calls handler.
		errorHandler.invoke(new ReportPlusError("not implemented"));
		return new TaskHandle();
	}

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) 
	{
		ProviderMetadata metadata = new ProviderMetadata();
		metadata.setDisplayName(getProviderLocalizedName());
		// The same group id is given to the root item in getRoot.
		metadata.setGroupId("GROUP-DATASTORES");
		metadata.setId(getProviderId());
		// Marked as a container and not resource based, which matches the root item also being a
		// container with no resource.
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(false);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		
		return metadata;
	}

	@Override
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) 
	{
		MetadataItem root = new MetadataItem();
		// The root stands for the data source itself: it has no data source item and no data, and
		// its id and display name come from the data source, so request.getDataSource() must not
		// be null.
		root.setDataSource(request.getDataSource());
		root.setDataSourceItem(null);
		root.setDisplayName(request.getDataSource().getDescription());
		root.setGroupId("GROUP-DATASTORES");
		root.setHasData(false);
		root.setHasResource(false);
		root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
		root.setId(request.getDataSource().getId());
		root.setIsContainer(true);
		root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
		return root;
	}

	protected String getMainProviderIcon() {
		// No main icon by default.
		return null;
	}

	protected String getProviderLocalizedName()
	{
		// Uses the provider id as the key and this instance as the context for localization.
		return NativeDataLayerLocalizeUtil.localizeWithContext(this,this.getProviderId());
	}

}
