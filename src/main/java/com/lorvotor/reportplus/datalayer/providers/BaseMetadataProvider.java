/*
 * Default metadata provider identified by a key given at construction. Children, additional items,
 * parameters and parameter values all resolve to empty lists on the context's task executor.
 * getFromResource, getGroupInfo and getIcon return null. getProviderMetadata describes the
 * provider from the key alone, with an empty data source property list and no group id. Subclasses
 * must supply getRoot.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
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

public abstract class BaseMetadataProvider implements IMetadataProvider
{

	/**
	 * Set only by the constructor and used in getProviderMetadata as both the id and the
	 * localization key.
	 */
	private String providerKey;

	public BaseMetadataProvider(String providerKey) 
	{
		this.providerKey = providerKey;
	}

	@Override
	abstract public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request);

	@Override
	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, final DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// Delivers an empty list asynchronously through the task executor, which also receives
		// errorHandler.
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
	public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, final DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{

			@Override
			public void invoke() {
				handler.invoke(new ArrayList<MetadataItem>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	@Override
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, final DataLayerErrorBlock errorHandler) {
		// Null by default, as with getGroupInfo and getIcon below; a subclass overrides these to
		// expose resources, groups or icons.
		return null;
	}

	@Override
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) {
		return null;
	}

	@Override
	public MetadataIcon getIcon(IDataLayerContext context, String iconId) {
		return null;
	}

	@Override
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, final DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// No parameters: an empty list, delivered asynchronously.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{

			@Override
			public void invoke() 
			{
				handler.invoke(new ArrayList<PropertyDescriptor>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	@Override
	public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, final DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// Unlike BaseFileMetadataProvider, which reports an error here, this answers with an empty
		// list on the executor.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{

			@Override
			public void invoke() {
				handler.invoke(new ArrayList<>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) 
	{
		ProviderMetadata pm = new ProviderMetadata();

		// The localized display name is looked up with providerKey as the key, so a null key
		// reaches the lookup unchanged.
		pm.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, providerKey));
		pm.setId(providerKey);
		pm.setIsContainer(true);
		pm.setIsResourceBased(false);
		pm.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		pm.setIconId("METADATA-ITEM-TYPE-PROVIDER");

		// An empty list rather than null is set as the data source properties; no group id is set,
		// unlike BaseFileMetadataProvider.
		ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();

		pm.setDataSourceProperties(properties);

		return pm;
	}

}
