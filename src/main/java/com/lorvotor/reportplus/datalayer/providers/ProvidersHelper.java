/*
 * Static helpers that resolve a data source's authentication and turn it into a per-user cache
 * key, plus small utilities for property descriptors and download limits.
 * runWithAuthenticationInfo asks the context's security layer for the authentication info through
 * a callback. validateAuthenticationInfo then either calls the success handler (with null for
 * anonymous or empty credentials) or reports an error. getCacheKeyForDataSourceAuthentication
 * chains these with getCacheKey, which derives a key from whichever credential type is present.
 * When untrusted credential assignment is on, getCacheKey appends the escaped user id after a '#'
 * separator.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.CloudAccountUserInfo;
import com.lorvotor.controls.GenericOAuthProvider;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.TokenObject;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationAws;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationEmptyCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationHeaders;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationKeyPair;
import com.lorvotor.reportplus.datalayer.AuthenticationMicrosoftEntraID;
import com.lorvotor.reportplus.datalayer.AuthenticationPersonalAccessToken;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.AuthenticationTwoLeggedOAuth;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticationInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IProviderBase;
import com.lorvotor.reportplus.datalayer.IUserSettingsService;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.UserSettings;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class ProvidersHelper {
    /**
     * Separates the credential part from the user id in cache keys; escapeData doubles any '#'
     * inside either part so the single separator stays distinguishable.
     */
    private static final String ESCAPE_CHAR = "#";

    public static PropertyDescriptor createPropertyDescriptor(String name, PropertyDescriptorType type, boolean isRequired) {
        PropertyDescriptor result = new PropertyDescriptor();
        result.setName(name);
        result.setType(type);
        result.setIsRequired(isRequired);
        return result;
    }

    /**
     * True only when the properties contain the anonymous flag and it is set to true; a missing
     * key counts as false and the value is then never read.
     */
    public static boolean hasAnonymousAuthentication(BaseDataSource dataSource) {
        return dataSource.getProperties().containsKey(EngineConstants.useAnonymousAuthentication) &&
                dataSource.getProperties().getBoolValue(EngineConstants.useAnonymousAuthentication);
    }

    /**
     * Allowed only if the provider registered for this data source exposes metadata declaring
     * support; a missing provider, metadata provider or metadata each yield false.
     */
    private static boolean isAnonymousAuthenticationSupported(IDataLayerContext context, BaseDataSource dataSource) {
        IProviderBase provider = context.getProvider(dataSource.getProvider());
        if (provider != null && provider.getMetadataProvider() != null) {
            ProviderMetadata providerMetadata = provider.getMetadataProvider().getProviderMetadata(context);
            return providerMetadata != null && providerMetadata.getIsAnonymousAuthenticationSupported();
        }

        return false;
    }

    /**
     * The handle is returned empty right away; the inner task from validation and the success
     * handler is attached inside the callback, so callers must keep this handle rather than expect
     * it filled at once.
     */
    public static TaskHandle runWithAuthenticationInfo(final IDataLayerContext context,
                                                       IDataLayerRequestContext requestContext,
                                                       final BaseDataSource dataSource,
                                                       final boolean failIfEmptyCredentials,
                                                       final DataLayerAuthenticatedSuccessBlock handler,
                                                       final DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();
        context.getSecurityLayer().getAuthenticationInfo(context,
                requestContext,
                dataSource,
                new DataLayerAuthenticationInfoSuccessBlock() {
                    public void invoke(AuthenticationInfo authInfo) {
                        task.setInternalTask(validateAuthenticationInfo(context, dataSource, failIfEmptyCredentials, authInfo, handler, errorHandler));
                    }
                },
                errorHandler);
        return task;
    }

    /**
     * Examples: null info fails with AUTHENTICATION_NOT_CONFIGURED; empty credentials with
     * failIfEmptyCredentials true fail with 'Invalid credentials type'; either failure instead
     * reaches the handler with null when anonymous access applies. Empty credentials with the flag
     * false reach the handler as null, and any other info reaches it unchanged.
     */
    public static TaskHandle validateAuthenticationInfo(IDataLayerContext context,
                                                        BaseDataSource dataSource,
                                                        boolean failIfEmptyCredentials,
                                                        AuthenticationInfo authInfo,
                                                        DataLayerAuthenticatedSuccessBlock handler,
                                                        DataLayerErrorBlock errorHandler) {
        boolean isEmptyCreadentials = authInfo instanceof AuthenticationEmptyCredentials;
        if (authInfo == null || (isEmptyCreadentials && failIfEmptyCredentials)) {
            // Both the data source flag and provider support are required; either one alone falls
            // through to the error.
            if (hasAnonymousAuthentication(dataSource) && isAnonymousAuthenticationSupported(context, dataSource)) {
                return handler.invoke(null);
            } else {
                ReportPlusError authenticationError = isEmptyCreadentials ?
                        new ReportPlusError("Invalid credentials type") :
                        new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_NOT_CONFIGURED, "Authentication not configured", null);
                authenticationError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dataSource.getId());
                errorHandler.invoke(authenticationError);
                // The error path still returns a fresh, empty handle, so callers always get a
                // non-null TaskHandle.
                return new TaskHandle();
            }
        }
        // Empty credentials are passed on as null, so handlers see the same value as for anonymous
        // access.
        return handler.invoke(isEmptyCreadentials ? null : authInfo);
    }

    /**
     * Maps both null and AuthenticationEmptyCredentials to null and leaves every other info object
     * as it is.
     */
    public static AuthenticationInfo unwrapEmptyCredentials(AuthenticationInfo authInfo) {
        if (authInfo == null || authInfo instanceof AuthenticationEmptyCredentials) {
            return null;
        }

        return authInfo;
    }

    /**
     * Every setting comes from token properties keyed by GenericOAuthProvider's constants, and the
     * last constructor argument is left null; tokenInfo must not be null.
     */
    public static GenericOAuthProvider createGenericOAuthProvider(String contextId, AuthenticationToken tokenInfo) {
        return new GenericOAuthProvider(
                contextId,
                tokenInfo.getProperty(GenericOAuthProvider.clientIdKey),
                tokenInfo.getProperty(GenericOAuthProvider.clientSecretKey),
                tokenInfo.getProperty(GenericOAuthProvider.authenticateUrlKey),
                tokenInfo.getProperty(GenericOAuthProvider.tokenUrlKey),
                tokenInfo.getProperty(GenericOAuthProvider.logoutUrlKey),
                tokenInfo.getProperty(GenericOAuthProvider.scopeKey),
                tokenInfo.getProperty(GenericOAuthProvider.resourceKey),
                tokenInfo.getProperty(GenericOAuthProvider.additionalParametersKey),
                tokenInfo.getProperty(GenericOAuthProvider.redirectUriKey),
                null);
    }

    // Generates a cache key for the current user's authentication for given data source.
    public static void getCacheKeyForDataSourceAuthentication(final IDataLayerContext context,
                                                              final IDataLayerRequestContext requestContext,
                                                              final BaseDataSource dataSource,
                                                              final boolean getOAuthTokenIfNotExists,
                                                              final DataLayerStringSuccessBlock handler,
                                                              DataLayerErrorBlock errorHandler) {
        // getOAuthTokenIfNotExists is passed as failIfEmptyCredentials, so when it is true, empty
        // credentials fail (or go anonymous) instead of producing a key.
        runWithAuthenticationInfo(context,
                requestContext,
                dataSource,
                getOAuthTokenIfNotExists,
                new DataLayerAuthenticatedSuccessBlock() {
                    // The key reaches the caller's handler synchronously and no further work is
                    // started, so an empty handle is returned.
                    public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                        handler.invoke(getCacheKey(context, requestContext, dataSource, authenticationInfo));
                        return new TaskHandle();
                    }
                },
                errorHandler);
    }

    /**
     * Example: credentials with domain CORP and user ann give CORP\ann. With untrusted credential
     * assignment enabled and user id u#1 from the security layer, the result is CORP\ann#u##1.
     * Anonymous data sources whose info matches none of the typed branches get a null key.
     */
    public static String getCacheKey(IDataLayerContext context,
                                     IDataLayerRequestContext requestContext,
                                     BaseDataSource dataSource,
                                     AuthenticationInfo authenticationInfo) {
        String cacheKey;
        // Branches that set this get the user id suffix when the setting is enabled. The headers,
        // personal access token, anonymous, unknown-type and token-fallback cases never do.
        boolean appendSecretKey = false;
        if (authenticationInfo instanceof AuthenticationCredentials) {
            AuthenticationCredentials credentialsInfo = (AuthenticationCredentials) authenticationInfo;
            cacheKey = credentialsInfo.getDomain() == null ? credentialsInfo.getUser() : credentialsInfo.getDomain() + "\\" + credentialsInfo.getUser();
            appendSecretKey = true;
        } else if (authenticationInfo instanceof AuthenticationToken) {
            // Token cache key uses the first available of: additional identifier, email, user id,
            // refresh token, access token, random string.
            // The user id is appended only when an identifier, email or user id was found.
            AuthenticationToken tokenInfo = (AuthenticationToken) authenticationInfo;
            TokenState tokenState = tokenInfo.getTokenState();
            // Email is tried only if the identifier is null or empty, and user id only if email is
            // null. An empty email therefore ends this chain, and the next check moves on to the
            // token values.
            cacheKey = tokenState.getAdditionalIdentifier();
            if (CPStringUtility.isNullOrEmpty(cacheKey)){
                CloudAccountUserInfo userInfo = tokenState.getUserInfo();
                cacheKey = userInfo == null ? null : userInfo.getEmail();
                if (cacheKey == null) {
                    cacheKey = userInfo == null ? null : userInfo.getUserId();
                }
            }
            if (CPStringUtility.isNullOrEmpty(cacheKey)) {
                TokenObject token = tokenState.getToken();
                cacheKey = token != null ? token.getRefreshToken() : null;
                if (CPStringUtility.isNullOrEmpty(cacheKey)) {
                    cacheKey = token != null ? token.getAccessToken() : null;
                    if (CPStringUtility.isNullOrEmpty(cacheKey)) {
                        LoggerFactory.getInstance().getLogger().info("Additional identifier unavailable, falling back to using random string");
                        cacheKey = CPStringUtility.generateUniquieID();
                    }
                }
            } else {
                appendSecretKey = true;
            }
        } else if (authenticationInfo instanceof AuthenticationAws) {
            AuthenticationAws awsInfo = ((AuthenticationAws)authenticationInfo);
            // With a session token the key is sessionToken\key; otherwise it is the access key
            // alone.
            cacheKey = awsInfo.getSessionToken() == null ?  awsInfo.getKey() : awsInfo.getSessionToken() + "\\" + awsInfo.getKey();
            appendSecretKey = true;
        } else if (authenticationInfo instanceof AuthenticationTwoLeggedOAuth) {
            AuthenticationTwoLeggedOAuth authenticationTwoLegged = ((AuthenticationTwoLeggedOAuth)authenticationInfo);
            cacheKey = authenticationTwoLegged.getClientId();
            appendSecretKey = true;
        } else if (authenticationInfo instanceof AuthenticationHeaders) {
            // The key is the requesting user's id from the security layer; a null id falls back to
            // a generated string.
            cacheKey = context.getSecurityLayer().getUserId(context, requestContext);
            if (cacheKey == null) {
                LoggerFactory.getInstance().getLogger().info("UserId unavailable when using AuthenticationHeaders, falling back to using random string");
                cacheKey = CPStringUtility.generateUniquieID();
            }
        } else if (authenticationInfo instanceof AuthenticationPersonalAccessToken) {
            AuthenticationPersonalAccessToken tokenInfo = (AuthenticationPersonalAccessToken)authenticationInfo;
            // The personal access token value itself is the key, and no user id suffix is ever
            // appended.
            cacheKey = tokenInfo.getToken();
        } else if (authenticationInfo instanceof AuthenticationMicrosoftEntraID) {
            AuthenticationMicrosoftEntraID authenticationMicrosoftEntraID = ((AuthenticationMicrosoftEntraID)authenticationInfo);
            cacheKey = authenticationMicrosoftEntraID.getClientId();
            appendSecretKey = true;
        } else if (authenticationInfo instanceof AuthenticationKeyPair) {
            AuthenticationKeyPair authenticationKeyPair = ((AuthenticationKeyPair)authenticationInfo);
            cacheKey = authenticationKeyPair.getUser();
            appendSecretKey =  true;
        } else {
            // Anonymous data sources are checked before the empty-credential case, so anonymous
            // access with null or empty info gets a null key rather than the impersonated user
            // name.
            if (hasAnonymousAuthentication(dataSource)) {
                cacheKey = null;
            } else if(authenticationInfo instanceof AuthenticationEmptyCredentials || authenticationInfo == null) {
                cacheKey = context.getImpersonation().getCurrentUserName();
                appendSecretKey = true;
            } else {
                // An unrecognised type is logged and given a generated key with no suffix.
                LoggerFactory.getInstance().getLogger().error("Unknown authentication info type: " + authenticationInfo);
                cacheKey = CPStringUtility.generateUniquieID();
            }
        }
        // Escaping happens only here, so keys without the suffix are returned exactly as built.
        if (appendSecretKey && context.getSettings().getGeneral().getUntrustedCredentialAssignment()) {
            cacheKey =  escapeData(cacheKey);
            String secretKey = escapeData(context.getSecurityLayer().getUserId(context, requestContext));
            // Example: key a#b and user id u1 become a##b#u1. A null part escapes to null, and
            // string concatenation then writes it as the text null.
            cacheKey = cacheKey + ESCAPE_CHAR + secretKey;
        }
        return cacheKey;
    }

    /**
     * Doubles every '#', so x#y becomes x##y; null passes through as null.
     */
    private static String escapeData(String data) {
        return data != null ? NativeStringUtility.replace(data, ESCAPE_CHAR, ESCAPE_CHAR + ESCAPE_CHAR) : null;
    }
    
    /**
     * Reads the limit from the request user's settings; the result is null when there is no user
     * settings service or no settings for that user context.
     */
    public static Number getMaxDownloadSize(IDataLayerContext context, IDataLayerRequestContext requestContext) {
    	 IUserSettingsService userSettingsService = context.getUserSettingsService();
         if (userSettingsService != null) {
             UserSettings settings = userSettingsService.getUserSettings(requestContext.getUserContext());
             if (settings != null) {
                 return settings.getMaxDownloadSize();
             }
         }
         
         return null;
    }
}
