/*
 * A data request that, besides the data source, item and widget ID of its parent, can hold the
 * widget resource request it came from. The constructor does not set that original request, so it
 * stays null until setOriginalRequest is called.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

// similar to ProviderDataRequest, but keeps the originating widget resource request.
public class ProviderResourceRequest extends ProviderBaseDataRequest {

    private WidgetResourceRequest _originalRequest;

    public WidgetResourceRequest setOriginalRequest(WidgetResourceRequest value) {
        return this._originalRequest = value;
    }

    public WidgetResourceRequest getOriginalRequest() {
        return this._originalRequest;
    }

    public ProviderResourceRequest(RequestContext ctx,
                                   String widgetId,
                                   BaseDataSource ds,
                                   BaseDataSourceItem dsItem,
                                   RequestCacheSettings cacheConfig){
        super( ctx, widgetId, ds, dsItem, cacheConfig );
    }
}
