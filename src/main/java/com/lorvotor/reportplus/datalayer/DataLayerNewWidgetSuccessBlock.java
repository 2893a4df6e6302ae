/*
 * Success callback that receives the created Widget and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.Widget;

public interface DataLayerNewWidgetSuccessBlock {
	public abstract void invoke(Widget createdWidget);
}
