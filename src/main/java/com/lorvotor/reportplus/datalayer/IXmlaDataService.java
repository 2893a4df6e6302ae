/*
 * Declares the XMLA data service. It inherits the dimension and measure browsing calls and adds
 * widget data, quick-filter data, global-filter data and element path lookup, each returning a
 * TaskHandle and answering through typed success blocks.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorElementPathRequest;

public interface IXmlaDataService extends IXmlaDimensionsAndMeasures
{
	TaskHandle getData(IDataLayerContext context, XmlaDataServiceDataRequest request, DataLayerWidgetSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle getFieldData(IDataLayerContext context, XmlaDataServiceFieldDataRequest request, DataLayerQuickFilterSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle getGlobalFilterData(IDataLayerContext context, XmlaDataServiceGlobalFilterDataRequest request, DataLayerGlobalFilterSuccessBlock success, DataLayerErrorBlock error);
	/**
	 * The assignId flag travels alongside the element path request, and results arrive as a
	 * dimension element list.
	 */
	TaskHandle getDimensionElementPath(IDataLayerContext context, XmlaEditorElementPathRequest elementPathRequest, boolean assignId, DataLayerXmlaDimensionElementListSuccessBlock success, DataLayerErrorBlock error);
	/**
	 * clearCache takes only a success block and has no error callback.
	 */
	void clearCache(DataLayerSuccessBlock success);
}
