/*
 * Requests extra metadata for one named parameter of a data source, carrying the parameter name
 * plus authentication info when built in code, or a credentials id when read from JSON. No toJson
 * override exists here, so serialization comes from the base class.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class MetadataProviderAdditionalMetadataRequest extends MetadataProviderBaseDSRequest {
    /**
     * JSON key for the parameter name; it differs from the paramName key used by
     * MetadataProviderParameterValuesRequest.
     */
    private static final String ParameterNameKey = "identifier";

    private String _parameterName;
    private String _credentialsId;
    private AuthenticationInfo _authenticationInfo;

    /**
     * Private, as is the credentials id setter, so both values are fixed at construction.
     */
    private String setParameterName(String value) {
        _parameterName = value;

        return value;
    }

    public String getParameterName() {
        return _parameterName;
    }

    private String setCredentialsId(String value) {
        _credentialsId = value;

        return value;
    }

    public String getCredentialsId() {
        return _credentialsId;
    }

    public AuthenticationInfo setAuthenticationInfo(AuthenticationInfo value) {
        _authenticationInfo = value;

        return value;
    }

    public AuthenticationInfo getAuthenticationInfo() {
        return _authenticationInfo;
    }

    /**
     * The credentials id stays null here; it is filled only from JSON.
     */
    public MetadataProviderAdditionalMetadataRequest(BaseDataSource ds, AuthenticationInfo authenticationInfo,
            String parameter) {
        super(ds);
        this.setParameterName(parameter);
        this.setAuthenticationInfo(authenticationInfo);
    }

    /**
     * Authentication info is not read from the map and stays null; a missing identifier key leaves
     * the parameter name null.
     */
    public MetadataProviderAdditionalMetadataRequest(HashMap json) {
        super(json);

        if (json.containsKey(ParameterNameKey))
            this.setParameterName((String) json.get(ParameterNameKey));
        
        this.setCredentialsId(JsonUtility.loadString(json, "credentialsId"));
    }
}
