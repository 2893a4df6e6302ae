/*
 * Holds the request context shared by provider requests and maps its data sources to and from
 * JSON. The JSON constructor wraps the incoming "dataSources" value as the "DataSources" entry of
 * a new context. toJson takes that same entry out again and writes it back under "dataSources", so
 * the lowercase key carries the context's only JSON content.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 * The base class for all Provider Requests. A Provider Request is a request for information built based on
 * RequestContext plus additional common elements used by most scenarios.
 */
public abstract class ProviderBaseRequest extends BaseDataLayerRequest {

    private RequestContext _requestContext;

	private RequestContext setRequestContext(RequestContext value){
		return _requestContext = value;
	}
	public RequestContext getRequestContext(){
		return _requestContext;
	}

	public ProviderBaseRequest(RequestContext ctx,
	                           RequestCacheSettings cacheConfig) {
        super(cacheConfig);
        this.setRequestContext(ctx);
    }

    public ProviderBaseRequest(HashMap json) {
        super(json);
        String dataSourcesKey = "dataSources";
        // Without this key the context stays null, and getBaseRequestContext then returns null as
        // well.
        if(json.containsKey(dataSourcesKey)) {
           Object list = json.get(dataSourcesKey);
            HashMap contextJson = new HashMap();
            contextJson.put("DataSources",list);
            this.setRequestContext(new RequestContext(contextJson));

        }
    }

    @Override
    public HashMap toJson() {
        // Starts a fresh map rather than extending the parent's JSON; subclasses add their own
        // keys to this result.
        HashMap d = new HashMap();
        if (this.getRequestContext() != null){
            if (this.getRequestContext().getDataSources() != null ){
                d.put("dataSources", this.getRequestContext().toJson().get("DataSources"));
            }
        }
        return d;
    }

    @Override
    public BaseRequestContext getBaseRequestContext(){
	    return getRequestContext();
    }
}
