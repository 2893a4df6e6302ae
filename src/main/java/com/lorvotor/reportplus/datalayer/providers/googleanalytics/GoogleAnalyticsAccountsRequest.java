/*
 * Builds the request for the account list. It passes its context, key, token, quota user and
 * success and error callbacks straight to GoogleAnalyticsRequestBase, and its only addition is the
 * relative action path.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

public class GoogleAnalyticsAccountsRequest extends GoogleAnalyticsRequestBase
{
    public GoogleAnalyticsAccountsRequest( String contextId, String key, TokenState token, String quotaUser, RequestSuccessBlock success, RequestErrorBlock error ) {
        super( contextId, key, token, quotaUser, success, error );
    }

    @Override
    public String resolveAction() {
        return ( "management/accounts" );
    }
}
