/*
 * Declares one method that takes a widget and its widget context, returns a boolean and reports
 * failures through an error block.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.Widget;

public interface IServerSideProcessingTransformer
{
	boolean transformToServerSideProcessing(IDataLayerContext context, Widget widget, WidgetContext widgetContext, DataLayerErrorBlock errorBlock);
}
