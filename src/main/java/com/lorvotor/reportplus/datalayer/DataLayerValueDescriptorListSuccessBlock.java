/*
 * Single-method callback that receives an ArrayList of ValueDescriptor objects and returns
 * nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.ValueDescriptor;

import java.util.ArrayList;

public interface DataLayerValueDescriptorListSuccessBlock {
    void invoke(ArrayList<ValueDescriptor> list);
}
