/*
 * Loads either the root node or the child nodes of a JSON tree for a request, each asynchronously,
 * returning a TaskHandle and delivering results through callbacks.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface IJSONProvider {

	TaskHandle getJSONRootNode(IDataLayerContext context, LoadJSONNodesRequest request, DataLayerObjectSuccessBlock success, DataLayerErrorBlock error);

	TaskHandle loadJSONChildNodes(IDataLayerContext context, LoadJSONNodesRequest request, DataLayerObjectSuccessBlock success, DataLayerErrorBlock error);
}
