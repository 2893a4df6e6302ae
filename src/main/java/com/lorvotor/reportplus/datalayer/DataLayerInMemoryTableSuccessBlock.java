/*
 * Success callback that receives an InMemoryDataTable and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerInMemoryTableSuccessBlock {
	public abstract void invoke(InMemoryDataTable inMemoryTable);
}
