/*
 * Single-method callback that receives an ArrayList of XmlaDimensionElement objects and returns
 * nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;

import java.util.ArrayList;

public interface DataLayerXmlaDimensionElementListSuccessBlock {
    void invoke(ArrayList<XmlaDimensionElement> list);
}
