package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.IDataLayerContext;

import java.util.HashMap;

/**
 * @interface
 * @hideconstructor
 * @description
 * Data provider's data source must implement this interface to allow the host application to retrieve native OAuth properties
 * used for signing requests to the provider infrastructure.
*/
public interface IOAuthMetadataProvider
{
	/** Invoked to allow the host to provide the authorization url, if native OAuth is used to authenticate with the provider. */
String getOAuthAuthorizeUrl(IDataLayerContext context);
	/** Invoked to allow the host to provide the token url, if native OAuth is used to authenticate with the provider. */
String getOAuthTokenUrl(IDataLayerContext context);
	/** Invoked to allow the host to provide the properties that are needed to authenticate with the data provider. */
@SuppressWarnings("rawtypes")
HashMap getOAuthProperties(IDataLayerContext context);
}
