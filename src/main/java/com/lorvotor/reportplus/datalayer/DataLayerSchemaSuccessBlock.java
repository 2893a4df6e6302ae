/*
 * Success callback that receives an ArrayList of TableSchemaColumn entries.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

public interface DataLayerSchemaSuccessBlock {
	public abstract void invoke(ArrayList<TableSchemaColumn> tableSchemaColumns);
}
