/*
 * Single-method callback that receives a WidgetDataResult and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerWidgetDataResultSuccessBlock {
    void invoke(WidgetDataResult widgetDataResult);
}
