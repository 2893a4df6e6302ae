/*
 * Describes a QuickBooks-style provider to the metadata browser under a key given at construction.
 * getChildren lists one item per entity name and answers synchronously. Additional items,
 * parameters and parameter values are answered with empty lists on the context's task executor.
 * Resource lookups report an error. getProviderMetadata advertises an OAuth-based container
 * provider with blending, machine learning and calculated fields enabled. Subclasses can change
 * the entity list or item construction through the protected hooks.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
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

public class QuickBooksBaseMetadataProvider implements IMetadataProvider {
	/**
	 * Serves both as the provider id and as the localization key for its display name.
	 */
	private String providerKey;

	public QuickBooksBaseMetadataProvider(String key) {
		providerKey = key;
	}

	/**
	 * The handler is invoked on the calling thread before the TaskHandle is returned, so the
	 * handle is not tied to any pending work. Items keep the order of getEntitiesName(), and an
	 * empty name list yields an empty result.
	 */
	public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request,
			DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		BaseDataSource ds = request.getDataSource();
		ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();

		ArrayList entityNames = getEntitiesName();

		// create metadata items
		for (int i = 0; i < entityNames.size(); i++) {
			// The list is raw, so every element must be a String or this cast throws.
			String entityName = (String) entityNames.get(i);
			MetadataItem mi = getMetadataItem(ds, entityName);
			result.add(mi);
		}
		handler.invoke(result);

		return new TaskHandle();
	}

	/**
	 * This is an override point; the default delegates to QuickBooksProviderModel with the data
	 * source and entity name.
	 */
	protected MetadataItem getMetadataItem(BaseDataSource ds, String entityName) {
		return QuickBooksProviderModel.metadataItem(ds, entityName);
	}

	/**
	 * This is an override point; the default takes the names from QuickBooksSchemeMan.
	 */
	protected ArrayList getEntitiesName() {
		return QuickBooksSchemeMan.entityNames();
	}

	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context,
			MetadataProviderAdditionalMetadataRequest request, DataLayerMetadataItemListSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		// Even the empty answer goes through the task executor, so the handler runs
		// asynchronously, and errorHandler is handed to the executor along with it.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			@Override
			public void invoke() {
				handler.invoke(new ArrayList<MetadataItem>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request,
			DataLayerErrorBlock errorHandler) {
		// The error is reported through errorHandler and null is also returned, so callers must
		// cope with both.
		errorHandler.invoke(new ReportPlusError("Not a resource provider"));
		return null;
	}

	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) {
		return null;
	}

	public MetadataIcon getIcon(IDataLayerContext context, String iconId) {
		return null;
	}

	@Override
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request,
			DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			@Override
			public void invoke() {
				handler.invoke(new ArrayList<PropertyDescriptor>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request,
			DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			@Override
			public void invoke() {
				handler.invoke(new ArrayList<>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
		ProviderMetadata metadata = new ProviderMetadata();
		// The display name is looked up by localizing providerKey, so each key needs a localized
		// entry.
		metadata.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, providerKey));
		metadata.setGroupId("GROUP-DATASTORES");
		metadata.setId(providerKey);
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(false);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		// An empty property list means the data source form asks for no extra fields.
		metadata.setDataSourceProperties(properties);
		// Marked OAuth based, with anonymous authentication disabled further down.
		metadata.setIsOAuthBased(true);
		metadata.setIsBlendingSupported(true);
		metadata.setIsMachineLearningIntegrationSupported(true);
		
		metadata.setPostCalculatedFieldsSupported(true);
		metadata.setPreCalculatedFieldsSupported(true);
		metadata.setSupportedPreCalculatedFunctions(null);
		metadata.setSupportedPostCalculatedFunctions(null);
		metadata.setIsAnonymousAuthenticationSupported(false);
		return metadata;
	}

	/**
	 * The root item comes from the request's data source alone; the context is unused.
	 */
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
		return QuickBooksProviderModel.metadataItemRoot(request.getDataSource());
	}

}
