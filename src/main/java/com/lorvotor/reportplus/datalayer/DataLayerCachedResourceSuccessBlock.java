/*
 * Success callback that receives a cached resource as a NativeStreamableResource object.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;

public interface DataLayerCachedResourceSuccessBlock {
	public abstract void invoke(NativeStreamableResource cachedResource);
}
