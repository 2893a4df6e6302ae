/*
 * Describes a request for resource information about one data location. It carries its own new
 * resource-info context instead of a list of data sources. The data source is read from the
 * location, and the constructor that takes no cache settings uses skip-cache settings, so a cached
 * result is never used.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

import java.util.HashMap;

//this class models a request for resource information (schema or types)
//for a particular data source.
public class ProviderResourceInfoRequest extends BaseDataLayerRequest {

    private DataLocation _location;

    private DataLocation setLocation(DataLocation value){
        return _location = value;
    }
    public DataLocation getLocation(){
        return _location;
    }

    private ResourceInfoRequestContext _context;

    private ResourceInfoRequestContext setContext(ResourceInfoRequestContext value){
        return _context = value;
    }
    public ResourceInfoRequestContext getContext(){
        return _context;
    }

    public ProviderResourceInfoRequest(DataLocation dataLocation, RequestCacheSettings cacheConfig) {
        super(cacheConfig);
        // Each request gets a new context of its own; neither constructor takes one from the
        // caller.
        this.setContext(new ResourceInfoRequestContext());
        this.setLocation(dataLocation);
    }

    public ProviderResourceInfoRequest(DataLocation dataLocation){
        super( RequestCacheSettings.createSkipCacheSettings() );
        this.setContext(new ResourceInfoRequestContext());
        this.setLocation(dataLocation);
    }

    @Override
    public BaseDataSource getResourceOrMainDataSource() {
        // A null location gives null; otherwise the data source comes from the location.
        return this.getLocation() == null ? null : this.getLocation().getDataSource();
    }


    @Override
    public BaseRequestContext getBaseRequestContext() {
        return this.getContext();
    }

    @Override
    public HashMap toJson()
    {
        // This request has no JSON form.
        return null;
    }
}
