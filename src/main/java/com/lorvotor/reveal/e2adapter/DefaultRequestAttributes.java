/*
 * Exposes request attributes taken from a data-layer request context. getUserTimeZone reads the
 * time zone only when that context is a RequestContext, and returns null for any other
 * implementation or for a null context.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reveal.core.IRequestAttributes;

public class DefaultRequestAttributes implements IRequestAttributes {
    private IDataLayerRequestContext dataLayerRequestContext;

    public DefaultRequestAttributes(IDataLayerRequestContext dataLayerRequestContext) {
        this.dataLayerRequestContext = dataLayerRequestContext;
    }

    @Override
    public String getUserTimeZone() {
        return dataLayerRequestContext instanceof RequestContext ? ((RequestContext) dataLayerRequestContext).getUserTimeZone() : null;
    }
}
