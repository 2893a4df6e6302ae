/*
 * Success callback that receives a ResourceInfo together with its NativeStreamableResource stream.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;

public interface DataLayerResourceSuccessBlock {
	public abstract void invoke(ResourceInfo resourceInfo, NativeStreamableResource fileStream);
}
