/*
 * Subclass with no extra state that forwards both construction paths to
 * ProviderVerifyConnectionRequest, reusing its JSON and authentication handling.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

import java.util.HashMap;

public class ProviderVerifyDataSourceRequest extends ProviderVerifyConnectionRequest {
        
    public ProviderVerifyDataSourceRequest(BaseDataSource ds, AuthenticationInfo authInfo)
    {
        super(ds, authInfo);
    }

    public ProviderVerifyDataSourceRequest(HashMap json) {
        super(json);
    }
}
