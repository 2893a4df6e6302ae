/*
 * Success callback that receives a DataSourceConnectionInfo object and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerConnectionInfoSuccessBlock {
	public abstract void invoke(DataSourceConnectionInfo connectionInfo);
}
