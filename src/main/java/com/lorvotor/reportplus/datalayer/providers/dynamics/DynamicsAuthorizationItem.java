/*
 * Holds an authorization object together with the base URL it applies to, and works out whether
 * requests are online by passing that URL to DynamicsUtility.isOnlineRequest.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

public class DynamicsAuthorizationItem {
    private String _baseUrl;
    public String setBaseUrl(String value){
        _baseUrl = value;
        return value;
    }

    public String getBaseUrl(){ return _baseUrl; }

    private Object _authorization;
    public Object setAuthorization(Object value){
        _authorization = value;
        return value;
    }

    public Object getAuthorization(){ return _authorization; }

    /**
     * Computed on each call, so it reflects any later setBaseUrl change.
     */
    public boolean getIsOnline(){ return DynamicsUtility.isOnlineRequest(getBaseUrl()); }

    public DynamicsAuthorizationItem(Object authorization, String baseUrl){


		setAuthorization(authorization);
		setBaseUrl(baseUrl);
    }
}
