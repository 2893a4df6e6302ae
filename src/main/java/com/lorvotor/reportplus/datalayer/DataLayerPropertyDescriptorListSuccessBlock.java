/*
 * Success callback that receives an ArrayList of PropertyDescriptor objects.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;

import java.util.ArrayList;

public interface DataLayerPropertyDescriptorListSuccessBlock {
	public abstract void invoke(ArrayList<PropertyDescriptor> propertyList);
}
