/*
 * Holds the user context, data source and data source item for a request for the latest data
 * source update time; the constructor sets all three.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

/**
 * Request to get latest data source update time
 */
public class LastUpdateRequest{

        private IDataLayerUserContext _userContext;
        public IDataLayerUserContext setUserContext(IDataLayerUserContext value){ _userContext = value; return value; }
        public IDataLayerUserContext getUserContext(){ return _userContext; }
        private BaseDataSource _dataSource;
    /**
     * The data source and item setters are private, so only the constructor sets them, while the
     * user context can still be replaced through its public setter.
     */
    private BaseDataSource setDataSource(BaseDataSource value){ _dataSource = value; return value; }
    public BaseDataSource getDataSource(){ return _dataSource; }
        private BaseDataSourceItem _dataSourceItem;
    private BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value){ _dataSourceItem = value; return value; }
    public BaseDataSourceItem getDataSourceItem(){ return _dataSourceItem; }
    public LastUpdateRequest(IDataLayerUserContext userContext, BaseDataSource ds, BaseDataSourceItem dsItem){

        setUserContext(userContext);
        setDataSource(ds);
        setDataSourceItem(dsItem);
    }
}
