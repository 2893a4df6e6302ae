/*
 * Success callback that receives cached transform dataset data as an untyped object.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerCachedTransformDatasetSuccessBlock {
	public abstract void invoke(Object cachedTransformDatasetData);
}
