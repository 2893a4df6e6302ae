/*
 * Single-method callback that receives an ArrayList of XmlaHierarchyLevel objects and returns
 * nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;

import java.util.ArrayList;

public interface DataLayerXmlaLevelListSuccessBlock {
    void invoke(ArrayList<XmlaHierarchyLevel> list);
}
