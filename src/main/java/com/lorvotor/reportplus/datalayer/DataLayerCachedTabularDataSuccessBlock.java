/*
 * Success callback that receives cached tabular data as an IDataTable.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerCachedTabularDataSuccessBlock {
	public abstract void invoke(IDataTable cachedTabularData);
}
