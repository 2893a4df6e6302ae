/*
 * Supplies a SharePoint cloud file manager for a data source and chooses how it authenticates.
 * Data sources marked for Office 365 authentication are handed to the base provider. All others
 * fetch their authentication info through ProvidersHelper and build a SharePointFileManager from
 * either user credentials plus the data source URL, or a token state. The result reaches the
 * caller only through the success handler and failures through the error handler; each branch of
 * the callback invokes exactly one of them.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.CloudFileManager;
import com.lorvotor.controls.ProvideCredentialsBlock;
import com.lorvotor.controls.RQCredentials;
import com.lorvotor.controls.SharePointFileManager;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudFileManagerProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

public class SharePointFileManagerProvider extends BaseCloudFileManagerProvider
{
	// constructor
	public SharePointFileManagerProvider(String providerId)
	{
		super(providerId);
	}

	/**
	 * Factory hook used by the base provider; it builds a token-based manager for the given
	 * context id.
	 */
	@Override
	protected CloudFileManager createCloudFileManagerProvider(String contextId, TokenState token)
	{
		return new SharePointFileManager(contextId, token);
	}

	/**
	 * Holds the request's values so the anonymous callbacks below can read them. It also makes the
	 * credentials chosen in one callback visible to the credentials block created inside it.
	 */
	class GetCloudFileManagerState
	{
		public AuthenticationCredentials authenticationCredentials;
		public IDataLayerRequestContext requestContext;
		public BaseDataSource ds;
		public DataLayerObjectSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	@Override
	public void getCloudFileManager(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetCloudFileManagerState state = new GetCloudFileManagerState();
		state.requestContext = requestContext;
		state.ds = ds;
		state.handler = handler;
		state.errorHandler = errorHandler;
		// The containsKey guard sends data sources without an authentication method property to
		// the else branch instead of casting a missing value. Only an exact match of the Office
		// 365 constant takes the base path.
		if (state.ds.getProperties().containsKey(EngineConstants.authenticationMethodPropertyName) && ((String) state.ds.getProperties().getObjectValue(EngineConstants.authenticationMethodPropertyName)).equals(EngineConstants.authenticationMode_OFFICE365))
		{
			super.getCloudFileManager(context, state.requestContext, state.ds, state.handler, state.errorHandler);
		}
		else
		{
			ProvidersHelper.runWithAuthenticationInfo(context, state.requestContext, state.ds, true, new DataLayerAuthenticatedSuccessBlock()
			{

				public TaskHandle invoke(AuthenticationInfo authenticationInfo)
				{
					if (authenticationInfo == null)
					{
						ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_NOT_CONFIGURED, "Authentication not configured", null);
						// Attaches the data source id to the error so the source that lacks
						// authentication can be identified.
						error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, state.ds.getId());
						state.errorHandler.invoke(error);
						return new TaskHandle();
					}

					if (authenticationInfo instanceof AuthenticationCredentials)
					{
						state.authenticationCredentials = (AuthenticationCredentials) authenticationInfo;

						// Credentials mode builds the manager against this site URL, so a missing
						// URL property ends the request with an error and the success handler
						// never runs.
						String onPremSiteUrl = (String) state.ds.getProperties().getObjectValue(EngineConstants.urlPropertyName);
						if (onPremSiteUrl == null)
						{
							state.errorHandler.invoke(new ReportPlusError("Missing URL parameter for SharePoint On Premises provider"));
							return new TaskHandle();
						}

						// The credentials block reads user, password and domain from state each
						// time it is invoked, rather than copying them when the manager is
						// created.
						state.handler.invoke(new SharePointFileManager(state.requestContext.getApplicationContextId(), onPremSiteUrl, new ProvideCredentialsBlock()
						{
							public RQCredentials invoke()
							{
								return new RQCredentials(state.authenticationCredentials.getUser(), state.authenticationCredentials.getPassword(), state.authenticationCredentials.getDomain());
							}
						}));

					}
					else if (authenticationInfo instanceof AuthenticationToken)
					{
						// Token mode builds the manager from the token's state and the application
						// context id, but a missing URL property still fails the request first.
						AuthenticationToken authenticationToken = (AuthenticationToken) authenticationInfo;

						String siteUrl = (String) state.ds.getProperties().getObjectValue(EngineConstants.urlPropertyName);
						if (siteUrl == null)
						{
							state.errorHandler.invoke(new ReportPlusError("Missing URL parameter for SharePoint provider"));
							return new TaskHandle();
						}
						state.handler.invoke(new SharePointFileManager(state.requestContext.getApplicationContextId(), authenticationToken.getTokenState()));
					}
					else
					{
						// Any other AuthenticationInfo subtype is rejected with the same error
						// code as a missing configuration, tagged with the data source id.
						ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_NOT_CONFIGURED, "Invalid credentials type for SharePoint provider", null);
						error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, state.ds.getId());
						state.errorHandler.invoke(error);
						return new TaskHandle();
					}
					return new TaskHandle();
				}

			}, state.errorHandler);

		}
	}

}
