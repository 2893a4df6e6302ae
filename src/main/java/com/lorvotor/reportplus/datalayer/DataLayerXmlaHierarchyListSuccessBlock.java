/*
 * Single-method callback that receives an ArrayList of XmlaHierarchy objects and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;

import java.util.ArrayList;

public interface DataLayerXmlaHierarchyListSuccessBlock {
    void invoke(ArrayList<XmlaHierarchy> list);
}
