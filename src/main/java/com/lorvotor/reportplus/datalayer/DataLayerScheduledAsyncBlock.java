/*
 * Callback that receives a DataLayerBlock task as its only argument.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerScheduledAsyncBlock {
	public abstract void invoke(DataLayerBlock taskBlock);
}
