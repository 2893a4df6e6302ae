/*
 * Per-request context carrying the user context and an application context id.
 */
package com.lorvotor.reportplus.datalayer;

public interface IDataLayerRequestContext {
    IDataLayerUserContext getUserContext();
    String getApplicationContextId();
}
