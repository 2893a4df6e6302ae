/*
 * Describes a request for the schema of one data source item and converts to and from JSON. The
 * parent carries the data sources under "dataSources", and this class adds the item under
 * "dataSourceItem" in both directions. The static create method builds a new context holding the
 * given data source, copies the rest from an existing context, and chooses the cache settings.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;

import java.util.ArrayList;
import java.util.HashMap;

public class ProviderSchemaRequest extends ProviderBaseRequest implements IJSONDeserializable {

    private BaseDataSourceItem _dataSourceItem;

    public BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) {
        return this._dataSourceItem = value;
    }

    public BaseDataSourceItem getDataSourceItem() {
        return this._dataSourceItem;
    }

    public ProviderSchemaRequest(RequestContext ctx, BaseDataSourceItem dsItem ,RequestCacheSettings cacheConfig) {
        super( ctx, cacheConfig );
        this.setDataSourceItem(dsItem);
    }

    public ProviderSchemaRequest(HashMap json){
        super(json);
        String dataSourceItemKey = "dataSourceItem";

        if(json.containsKey(dataSourceItemKey)){
            // The value is cast to HashMap, so the "dataSourceItem" entry must be a JSON object.
            this.setDataSourceItem( BaseDataSourceItem.fromJson( (HashMap) json.get(dataSourceItemKey) ) );
        }
    }

    @Override
    public HashMap toJson()
    {
        HashMap d = super.toJson();
        if (this.getDataSourceItem() != null)
        {
            d.put("dataSourceItem", this.getDataSourceItem().toJson());
        }
        return d;
    }

    public ArrayList<BaseDataSource> getDataSources() {
        // Needs a request context; a request built from JSON without "dataSources" has none.
        return this.getRequestContext().getDataSources();
    }


    public static ProviderSchemaRequest create(BaseDataSource ds,
                                               BaseDataSourceItem dsItem,
                                               BaseRequestContext requestContext,
                                               boolean skipCache){

        RequestContext context = new RequestContext();
        // The data source is added to the new context before copyFromContext runs on it.
        context.getDataSources().add(ds);
        context.copyFromContext(requestContext);

        RequestCacheSettings cacheSettings;
        if (skipCache){
            cacheSettings = RequestCacheSettings.createSkipCacheSettings();
        } else {
            // Otherwise a cached schema is accepted only if it is not older than the time computed
            // with an offset of -60 minutes from now.
            cacheSettings = RequestCacheSettings.createNotOlderThanSettings( NativeDataLayerUtility.getDateTimeWithMinutesFromNow(-60) );
        }

        return new ProviderSchemaRequest( context, dsItem, cacheSettings );
    }

    @Override
    public BaseDataSource getResourceOrMainDataSource() {
        return DashboardModelUtils.getResourceOrMainDataSource(this.getDataSourceItem(),this.getDataSources());
    }
}
