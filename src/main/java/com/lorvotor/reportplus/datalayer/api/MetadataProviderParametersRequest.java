/*
 * Asks for the parameters of a data source item, sending the item wrapped in item metadata under
 * dataSourceMetaDataItem beside the base data source.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;

import java.util.HashMap;

public class MetadataProviderParametersRequest extends MetadataProviderBaseDSRequest implements IJSONDeserializable {
    private static final String dsi_key = "dataSourceMetaDataItem";

    private BaseDataSourceItem _dataSourceItem;

    public BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) {
        _dataSourceItem = value;

        return value;
    }

    public BaseDataSourceItem getDataSourceItem() {
        return _dataSourceItem;
    }

    public MetadataProviderParametersRequest(BaseDataSource ds, BaseDataSourceItem dsItem) {
        super(ds);
        this.setDataSourceItem(dsItem);
    }

    public MetadataProviderParametersRequest(HashMap json) {
        super(json);

        // The JSON holds a whole metadata item, built by fromJson from its _type; only its
        // DataSourceItem is kept.
        if (json.containsKey(dsi_key)) {
            MetadataItem mi = MetadataItem.fromJson((HashMap) json.get(dsi_key));
            this.setDataSourceItem(mi.getDataSourceItem());
        }

    }

    @Override
    public HashMap toJson() {
        HashMap json = super.toJson();

        if (this.getDataSourceItem() != null) {
            // A fresh DataSourceItemMetadata wraps the item so the output has the shape the JSON
            // constructor reads; a null item writes no key.
            DataSourceItemMetadata dsmi = new DataSourceItemMetadata();
            dsmi.setDataSourceItem(this.getDataSourceItem());
            json.put(dsi_key, dsmi.toJson());
        }

        return json;
    }

}
