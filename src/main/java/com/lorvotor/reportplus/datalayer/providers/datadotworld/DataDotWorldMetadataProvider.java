/*
 * Builds the data.world browse tree. The root comes from DataDotWorldProviderModel, and children
 * are fetched on demand through DataDotWorldClient according to the parent's item type. List
 * requests that have nothing to return still answer through the context's task executor. Errors
 * are reported through errorHandler, and task-returning methods that do not hand off to the client
 * return a new TaskHandle.
 */
package com.lorvotor.reportplus.datalayer.providers.datadotworld;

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
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

/**
 * Browses the user's own data.world datasets and their tables through DataDotWorldClient.
 */
public class DataDotWorldMetadataProvider implements IMetadataProvider {

	@Override
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
		return DataDotWorldProviderModel.metadataItemRoot(request.getDataSource());
	}

	@Override
	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, final DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// The empty list is delivered through the executor, not inline, with errorHandler passed
		// along for failures there.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				handler.invoke(new ArrayList<MetadataItem>());
			}
		}, errorHandler);
		// A fresh handle, not tied to the task posted above.
		return new TaskHandle();
	}

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
		ProviderMetadata pm = new ProviderMetadata();
		// The provider key serves both as the localization key for the display name and as the id.
		pm.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, ProviderKeys.dataDotWorldProviderKey));
		// Same group id that metadataItemRoot gives the root item.
		pm.setGroupId("GROUP-DATASTORES");
		pm.setId(ProviderKeys.dataDotWorldProviderKey);
		pm.setIsContainer(true);
		pm.setIsResourceBased(false);
		pm.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		pm.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		// An empty list, so no data source properties are described.
		pm.setDataSourceProperties(new ArrayList<PropertyDescriptor>());
		pm.setIsOAuthBased(true);
		// The provider aggregates on the server, through DataDotWorldAggregationDatasetStorage.
		pm.setServerSideAggregationSupported(true);
		// Server-side aggregation cannot be turned off.
		pm.setServerSideAggregationOptional(false);
		return pm;
	}

	/**
	 * The data source lists the datasets, a dataset lists its tables.
	 */
	@Override
	public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		MetadataItem parent = request.getParentItem();
		String type = parent.getItemType();
		// The data source type is a literal and the dataset type is the model constant; table
		// items and any other type fall through to the error.
		if (type.equals("METADATA-ITEM-TYPE-DATASOURCE")) {
			return DataDotWorldClient.datasets(context, request.getContext(), request.getDataSource(), handler, errorHandler);
		} else if (type.equals(DataDotWorldProviderModel.METADATA_ITEM_TYPE_DATASET)) {
			// Owner and dataset id are read back from the properties that datasetMetadataItem
			// stored on the parent under the same keys.
			return DataDotWorldClient.tables(context, request.getContext(), request.getDataSource(),
					DataDotWorldProviderModel.metadataItemOwner(parent), DataDotWorldProviderModel.metadataItemDatasetId(parent), handler, errorHandler);
		}
		// Reported synchronously, before the handle is returned.
		errorHandler.invoke(new ReportPlusError("Unknown item type " + type));
		return new TaskHandle();
	}

	@Override
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler) {
		// Not resource-based, so a resource lookup is refused and null returned.
		errorHandler.invoke(new ReportPlusError("Not a resource provider"));
		return null;
	}

	@Override
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) {
		// No group info or icon is offered; both lookups return null.
		return null;
	}

	@Override
	public MetadataIcon getIcon(IDataLayerContext context, String iconId) {
		return null;
	}

	@Override
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, final DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// Same pattern as getAdditionalMetadataItems: no parameters, delivered as an empty list
		// through the executor.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				handler.invoke(new ArrayList<PropertyDescriptor>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	@Override
	public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, final DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// Likewise no parameter values; the empty list's element type is inferred from the
		// handler.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				handler.invoke(new ArrayList<>());
			}
		}, errorHandler);
		return new TaskHandle();
	}
}
