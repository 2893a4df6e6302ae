/*
 * Declares a factory that builds an IServiceLocator from a data layer context and a per-request
 * context.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reveal.core.IServiceLocator;

public interface IServiceLocatorFactory
{
    IServiceLocator create(IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext);
}
