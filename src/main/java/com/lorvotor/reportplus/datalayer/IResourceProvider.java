package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.TaskHandle;

/**
 * ResourceProvider is used to fetch external image for image widget.
 */
public interface IResourceProvider extends IProviderBase {

  /**
   * Fetches the resource described in the request. The returned TaskHandle refers to the running
   * fetch.
   */
  TaskHandle loadResource(IDataLayerContext context, ProviderResourceRequest request, DataLayerResourceSuccessBlock success, DataLayerErrorBlock error);
}
