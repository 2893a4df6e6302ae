/*
 * Success callback that receives an ArrayList of Field objects.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.Field;

import java.util.ArrayList;

public interface DataLayerFieldsSuccessBlock {
	public abstract void invoke(ArrayList<Field> fields);
}
