/*
 * Single-method callback that receives an ArrayList of XmlaDimension objects and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;

import java.util.ArrayList;

public interface DataLayerXmlaDimensionListSuccessBlock {
    void invoke(ArrayList<XmlaDimension> list);
}
