/*
 * Mutable holder that pairs a BaseDataSource with a BaseDataSourceItem. Both start as null and are
 * set independently, each through a setter that returns the value it stored.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

public class DataLocation {
    public DataLocation() {
    }

    private BaseDataSource _dataSource;

    public BaseDataSource setDataSource(BaseDataSource value) {
        _dataSource = value;
        return value;
    }

    public BaseDataSource getDataSource() {
        return _dataSource;
    }

    private BaseDataSourceItem _dataSourceItem;

    public BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) {
        _dataSourceItem = value;
        return value;
    }

    public BaseDataSourceItem getDataSourceItem() {
        return _dataSourceItem;
    }
}
