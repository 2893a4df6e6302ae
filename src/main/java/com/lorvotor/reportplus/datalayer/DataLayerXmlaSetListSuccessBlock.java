/*
 * Single-method callback that receives an ArrayList of XmlaSet objects and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.XmlaSet;

import java.util.ArrayList;

public interface DataLayerXmlaSetListSuccessBlock {
    void invoke(ArrayList<XmlaSet> list);
}
