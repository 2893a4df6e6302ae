/*
 * Plain holder for the endpoints, scope, extra parameters and state value of an OAuth flow.
 * Nothing here validates or combines them.
 */
package com.lorvotor.reportplus.datalayer.api;

public class GenericOAuthConfiguration {

private String _authenticateUrl;
public String setAuthenticateUrl(String value) { _authenticateUrl = value ; return value; } public String getAuthenticateUrl() { return _authenticateUrl; } 
private String _tokenUrl;
public String setTokenUrl(String value) { _tokenUrl = value ; return value; } public String getTokenUrl() { return _tokenUrl; } 
private String _scope;
public String setScope(String value) { _scope = value ; return value; } public String getScope() { return _scope; } 
/**
 * Kept as a single string rather than parsed into pairs.
 */
private String _additionalParameters;
public String setAdditionalParameters(String value) { _additionalParameters = value ; return value; } public String getAdditionalParameters() { return _additionalParameters; } 
private String _state;
public String setState(String value) { _state = value ; return value; } public String getState() { return _state; } 

}
