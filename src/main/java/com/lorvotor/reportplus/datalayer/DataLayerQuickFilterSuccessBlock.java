/*
 * Success callback that receives quick filter values as a ValuesResult.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.ValuesResult;

public interface DataLayerQuickFilterSuccessBlock {
	public abstract void invoke(ValuesResult quickFilterValuesResult);
}
