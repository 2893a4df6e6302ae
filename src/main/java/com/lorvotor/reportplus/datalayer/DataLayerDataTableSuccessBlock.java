/*
 * Success callback that receives an IDataTable and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerDataTableSuccessBlock {
	public abstract void invoke(IDataTable dataTable);
}
