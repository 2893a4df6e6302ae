/*
 * Single-method callback that receives an IDataTableResult and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerWidgetSuccessBlock {
    void invoke(IDataTableResult com_lorvotor_reportplus_dataModelBase_IWidgetResult);
}
