package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

/**
 Defines an api for converting an incoming data request to a tabular dataspec usable by a cube-oriented datasource connection.
 */
public interface IXmlaToTabularDataSpecConverter {
    /**
     * Builds a tabular dataspec for the request against the named cube, then passes it to success
     * or reports a failure through errorBlock.
     */
    TaskHandle getTabularDataSpecForRequest(IDataLayerContext context, WidgetDataRequest request, String cubeName, DataLayerObjectSuccessBlock success, DataLayerErrorBlock errorBlock);
}
