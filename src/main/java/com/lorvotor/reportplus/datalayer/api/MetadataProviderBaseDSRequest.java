/*
 * Adds a data source to metadata provider requests and handles its JSON under the dataSource key,
 * which subclasses extend with their own keys.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public abstract class MetadataProviderBaseDSRequest extends MetadataProviderBaseRequest {
    static final String ds_key = "dataSource";

    private BaseDataSource _dataSource;

    public BaseDataSource setDataSource(BaseDataSource value) {
        _dataSource = value;

        return value;
    }

    public BaseDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Uses the no-argument base constructor, so cached results up to 60 minutes old are accepted.
     */
    public MetadataProviderBaseDSRequest(BaseDataSource ds) {
        this.setDataSource(ds);
    }

    public MetadataProviderBaseDSRequest(BaseDataSource ds, boolean forceRefresh) {
        super(forceRefresh);

        this.setDataSource(ds);
    }

    public MetadataProviderBaseDSRequest(HashMap json) {
        // forceRefresh is read here because the base constructor's cache window depends on it.
        super(JsonUtility.loadBool(json, "forceRefresh"));

        // BaseDataSource.fromJson picks the concrete data source; a missing key leaves it null.
        if (json.containsKey(ds_key))
            this.setDataSource(BaseDataSource.fromJson((HashMap) json.get(ds_key)));
    }

    @Override
    public HashMap toJson() {
        // Starts a new map holding only the data source; a data source must be set, since its
        // toJson is called directly.
        HashMap json = new HashMap();

        json.put(ds_key, this.getDataSource().toJson());

        return json;
    }

    @Override
    public BaseDataSource getResourceOrMainDataSource() {
        return this.getDataSource();
    }
}
