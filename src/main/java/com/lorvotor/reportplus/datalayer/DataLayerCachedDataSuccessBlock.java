/*
 * Success callback that receives cached data as a single string.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerCachedDataSuccessBlock {
	public abstract void invoke(String cachedData);
}
