/*
 * Single-method callback that receives an ArrayList of XmlaMeasureGroup objects and returns
 * nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.XmlaMeasureGroup;

import java.util.ArrayList;

public interface DataLayerXmlaMeasureGroupListSuccessBlock {
    void invoke(ArrayList<XmlaMeasureGroup> list);
}
