/*
 * Success callback that receives a single untyped Object and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerObjectSuccessBlock {
	public abstract void invoke(Object object);
}
