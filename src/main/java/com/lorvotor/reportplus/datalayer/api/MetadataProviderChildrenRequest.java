/*
 * Requests the children of a metadata item within a data source, carrying the parent item under
 * the dataSourceMetaDataItem key in JSON beside the base data source.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;

import java.util.HashMap;

public class MetadataProviderChildrenRequest extends MetadataProviderBaseDSRequest implements IJSONDeserializable {
    static final String pi_key = "dataSourceMetaDataItem";

    private MetadataItem _parentItem;

    public MetadataItem setParentItem(MetadataItem value) {
        _parentItem = value;

        return value;
    }

    public MetadataItem getParentItem() {
        return _parentItem;
    }

    public MetadataProviderChildrenRequest(BaseDataSource ds, MetadataItem item) {
        super(ds);

        this.setParentItem(item);
    }

    public MetadataProviderChildrenRequest(BaseDataSource ds, MetadataItem item, boolean forceRefresh) {
        super(ds, forceRefresh);

        this.setParentItem(item);
    }

    public MetadataProviderChildrenRequest(HashMap json) {
        super(json);

        // Shadows the class constant with the same text, so either one names the same key.
        String pi_key = "dataSourceMetaDataItem";
        // MetadataItem.fromJson keeps the parent's subclass, chosen from its _type tag; a missing
        // key leaves the parent null.
        if (json.containsKey(pi_key))
            this.setParentItem(MetadataItem.fromJson((HashMap) json.get(pi_key)));
    }

    @Override
    public HashMap toJson() {
        HashMap json = super.toJson();

        // A parent item must be set here, since its toJson is called directly; it is added to the
        // map the base class started.
        json.put("dataSourceMetaDataItem", this.getParentItem().toJson());

        return json;
    }
}
