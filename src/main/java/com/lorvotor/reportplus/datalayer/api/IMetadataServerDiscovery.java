package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;

import java.util.ArrayList;

/**
 * @interface
 * @hideconstructor
 * @description
 * Provides a method that lets you find available networks of a particular type.
*/
public interface IMetadataServerDiscovery
{
	/** Gets the instances list of the network resource of the specified type. */
TaskHandle getNetworkInstances(IDataLayerContext context,  @SuppressWarnings("rawtypes") ArrayList parameters,  DataLayerListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
}
