package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;

/**
 * @interface
 * @hideconstructor
 * @description
 * This interface must be implemented by consumers of the metadata provider model.
*/
public interface IMetadataProvider
{
	 /** Returns information about the metadata provider. */
ProviderMetadata getProviderMetadata(IDataLayerContext context);
	 /** Returns the topmost <strong>MetadataItem</strong> in the hierarchy. */
MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request);
 /**
  * Asynchronous like getChildren: items come through successBlock, failures through errorBlock,
  * and a TaskHandle is returned.
  */
 TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request,  DataLayerMetadataItemListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Returns a list of meta data items representing the child nodes for the specified context. */
TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request,  DataLayerMetadataItemListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/**
	 * Unlike the other item lookups, this returns the MetadataItem directly, yet errorBlock is
	 * still passed to report failures.
	 */
	MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request,  DataLayerErrorBlock errorBlock);
	/** Returns a list of properties that describe parameters for which values can be requested. */
TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request,  DataLayerPropertyDescriptorListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Returns the values for a specified parameter handle */
TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request,  DataLayerValueDescriptorListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Retrieves the group data */
GroupMetadata getGroupInfo(IDataLayerContext context,  String groupId);
	/** Retrieves icon data  for the requested icon. */
MetadataIcon getIcon(IDataLayerContext context,  String iconId);
}
