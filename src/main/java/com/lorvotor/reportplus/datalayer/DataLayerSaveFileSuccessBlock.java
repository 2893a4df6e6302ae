/*
 * Success callback that receives a local file path as a string.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerSaveFileSuccessBlock {
	public abstract void invoke(String localFilePath);
}
