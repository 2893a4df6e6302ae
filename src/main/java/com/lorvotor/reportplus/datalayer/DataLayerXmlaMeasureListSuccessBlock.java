/*
 * Single-method callback that receives an ArrayList of XmlaMeasure objects and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;

import java.util.ArrayList;

public interface DataLayerXmlaMeasureListSuccessBlock {
    void invoke(ArrayList<XmlaMeasure> list);
}
