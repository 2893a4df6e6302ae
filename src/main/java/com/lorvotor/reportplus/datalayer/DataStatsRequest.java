/*
 * Request for statistics on one data source item. The constructor fixes the request context, the
 * data source and the item, forces the cache to be skipped and gives the request a fresh UUID as
 * its widget id; afterwards callers can only read these values through the getters.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

public class DataStatsRequest {
    public DataStatsRequest(RequestContext ctx, BaseDataSource ds, BaseDataSourceItem dsItem) {
        this.setContext(ctx);
        this.setDataSource(ds);
        this.setDataSourceItem(dsItem);
        // Every stats request bypasses the cache, and because the setter is private nothing
        // outside the class can change this later.
        this.setCacheSettings(RequestCacheSettings.createSkipCacheSettings());
        // NativeDataLayerUtility.newUuid runs once per request, so two requests for the same item
        // get different widget ids.
        this.setWidgetId(NativeDataLayerUtility.newUuid());
    }

    private RequestContext _context;

    /**
     * All setters are private; the constructor is the only place that assigns these fields.
     */
    private RequestContext setContext(RequestContext value) {
        _context = value;
        return value;
    }

    public RequestContext getContext() {
        return _context;
    }

    /**
     * Source of the data
     */
    private BaseDataSource _dataSource;

    private BaseDataSource setDataSource(BaseDataSource value) {
        _dataSource = value;
        return value;
    }

    public BaseDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * The data source item to generate the data from
     */
    private BaseDataSourceItem _dataSourceItem;

    private BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) {
        _dataSourceItem = value;
        return value;
    }

    public BaseDataSourceItem getDataSourceItem() {
        return _dataSourceItem;
    }

    /**
     * Override caching settings for this requests
     */
    private RequestCacheSettings _cacheSettings;

    private RequestCacheSettings setCacheSettings(RequestCacheSettings value) {
        _cacheSettings = value;
        return value;
    }

    public RequestCacheSettings getCacheSettings() {
        return _cacheSettings;
    }

    /**
     * Identifies the widget associated with the data request
     */
    private String _widgetId;

    private String setWidgetId(String value) {
        _widgetId = value;
        return value;
    }

    public String getWidgetId() {
        return _widgetId;
    }
}
