/*
 * Base for provider requests aimed at one data source item of one widget. The data source, data
 * source item and widget ID have private setters, so only the constructor sets them. The row limit
 * and paging values have public setters and stay null until a caller sets them. The resource or
 * main data source is resolved from the data source item against the data sources of the request
 * context passed to the parent constructor.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

public abstract class ProviderBaseDataRequest extends ProviderBaseRequest {

    /**
     * The main data source for a request
     */
    private BaseDataSource _dataSource;

    private BaseDataSource setDataSource(BaseDataSource value) {
        return this._dataSource = value;
    }

    public BaseDataSource getDataSource() {
        return this._dataSource;
    }

    /**
     * The data source item, used to resolve the resource data source.
     */
    private BaseDataSourceItem _dataSourceItem;

    private BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) {
        return this._dataSourceItem = value;
    }

    public BaseDataSourceItem getDataSourceItem() {
        return this._dataSourceItem;
    }

    /**
     * The ID of the widget for which the resource is requested.
     */
    private String _widgetId;

    private String setWidgetId(String value) {
        return this._widgetId = value;
    }

    public String getWidgetId() {
        return this._widgetId;
    }

    /**
     * A boxed Number, so it stays null until set; callers must check for null before unboxing, as
     * with both paging values below.
     */
    private Number _maxRows;

    public Number setMaxRows(Number value) {
        return this._maxRows = value;
    }

    public Number getMaxRows() {
        return this._maxRows;
    }

    private Number _pagingStartIndex;

    public Number setPagingStartIndex(Number value) {
        return this._pagingStartIndex = value;
    }

    public Number getPagingStartIndex() {
        return this._pagingStartIndex;
    }

    private Number _pagingPageSize;

    public Number setPagingPageSize(Number value) {
        return this._pagingPageSize = value;
    }

    public Number getPagingPageSize() {
        return this._pagingPageSize;
    }

    public ProviderBaseDataRequest(RequestContext ctx,
                                   String widgetIdentifier,
                                   BaseDataSource ds,
                                   BaseDataSourceItem dsItem,
                                   RequestCacheSettings cacheConfig){
        // The parent stores the context and the cache settings; getResourceOrMainDataSource later
        // reads the context, so ctx must be non-null for that call.
        super(ctx,cacheConfig);
        this.setDataSource(ds);
        this.setDataSourceItem(dsItem);
        this.setWidgetId(widgetIdentifier);

    }

    @Override
    public BaseDataSource getResourceOrMainDataSource() {
        // Passes the data source item and the context's data source list to the shared resolver,
        // which chooses the data source to use.
        return DashboardModelUtils.getResourceOrMainDataSource(this.getDataSourceItem(),this.getRequestContext().getDataSources());
    }
}
