/*
 * Success callback that receives the requested data as a string.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerGetCachedDataSuccessBlock {
	public abstract void invoke(String data);
}
