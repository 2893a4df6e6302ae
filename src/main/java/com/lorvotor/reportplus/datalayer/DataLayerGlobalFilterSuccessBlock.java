/*
 * Success callback that receives a GlobalFilterValuesResult and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.GlobalFilterValuesResult;

public interface DataLayerGlobalFilterSuccessBlock {
	public abstract void invoke(GlobalFilterValuesResult globalFilterValuesResults);
}
