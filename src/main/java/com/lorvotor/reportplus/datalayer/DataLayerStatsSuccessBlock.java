/*
 * Success callback that receives a DatasetStats object and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerStatsSuccessBlock {
	public abstract void invoke(DatasetStats datasetStats);
}
