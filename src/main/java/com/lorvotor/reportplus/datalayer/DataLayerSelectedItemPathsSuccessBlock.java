/*
 * Success callback that receives a raw List of selected item paths.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.List;

public interface DataLayerSelectedItemPathsSuccessBlock {
	public abstract void invoke(List selectedItemPaths);
}
