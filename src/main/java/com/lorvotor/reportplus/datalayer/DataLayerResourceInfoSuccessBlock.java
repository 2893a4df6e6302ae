/*
 * Success callback that receives a ResourceInfo object and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerResourceInfoSuccessBlock {
	public abstract void invoke(ResourceInfo resourceInfo);
}
