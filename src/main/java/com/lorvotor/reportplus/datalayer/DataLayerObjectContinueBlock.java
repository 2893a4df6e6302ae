/*
 * Callback that receives an object and returns a boolean result.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerObjectContinueBlock {
	public abstract  boolean invoke(Object object);
}
