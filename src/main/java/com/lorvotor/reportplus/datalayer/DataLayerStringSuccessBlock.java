/*
 * Success callback that receives a single string value.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerStringSuccessBlock {
	public abstract void invoke(String value);
}
