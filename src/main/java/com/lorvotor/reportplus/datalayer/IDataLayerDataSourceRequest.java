/*
 * Contract for JSON-serializable requests aimed at a data source, letting callers get the resource
 * or main data source and the request context without knowing the request type.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.IJSONSerializable;

public interface IDataLayerDataSourceRequest extends IJSONSerializable   {
    BaseDataSource getResourceOrMainDataSource();
    BaseRequestContext getBaseRequestContext();
}
