/*
 * Maps an authentication info object onto the property map a Snowflake JDBC connection needs.
 * Three kinds are supported: user and password, user plus private key with the snowflake_jwt
 * authenticator, or an OAuth access token. Any other kind, or a token state with no access token,
 * is reported through the error block and yields null instead of a map. Callers must therefore
 * check for null before using the result.
 */
package com.lorvotor.reportplus.datalayer.providers.snowflake;

import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationKeyPair;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.util.HashMap;

public class SnowflakeAuthenticationProcessor {
    /**
     * Builds the Snowflake connection properties for the given authentication info.
     * @param dbAuthInfo database authentication info
     * @param errorBlock the error block
     * @return the connection properties, or null if the authentication info is not valid
     */
    public HashMap process(AuthenticationInfo dbAuthInfo, DataLayerErrorBlock errorBlock) {
        // Keys are upper-case Snowflake property names, and values are stored exactly as the
        // getters return them.
        HashMap additional_properties = new HashMap();
        if (dbAuthInfo instanceof AuthenticationCredentials) {
            final AuthenticationCredentials authCreds = (AuthenticationCredentials) dbAuthInfo;
            String user = authCreds.getUser();
            String password = authCreds.getPassword();
            additional_properties.put("USER", user);
            additional_properties.put("PASSWORD", password);
        } else if (dbAuthInfo instanceof AuthenticationKeyPair) {
            final AuthenticationKeyPair authKeyPairCreds = (AuthenticationKeyPair) dbAuthInfo;
            String user = authKeyPairCreds.getUser();
            // snowflake_jwt selects key-pair sign-in, so this branch sets no password.
            additional_properties.put("AUTHENTICATOR", "snowflake_jwt");
            additional_properties.put("USER", user);
            additional_properties.put("PRIVATE_KEY", authKeyPairCreds.getPrivateKey());
        } else if (dbAuthInfo instanceof AuthenticationToken) {
            final AuthenticationToken authToken = (AuthenticationToken) dbAuthInfo;

            TokenState tokenState = authToken.getTokenState();
            // The tokenState null check comes first, so getToken is never called on a null state.
            if (tokenState == null || tokenState.getToken().getAccessToken() == null) {
                errorBlock.invoke(new ReportPlusError("Invalid token state."));
                return null;
            }
            additional_properties.put("AUTHENTICATOR", "oauth");
            additional_properties.put("TOKEN", tokenState.getToken().getAccessToken());
        } else {
            // A null dbAuthInfo also ends here, because instanceof is false for null.
            errorBlock.invoke(new ReportPlusError("Invalid authentication type."));
            return null;
        }

        return additional_properties;
    }
}
