/*
 * Maps cloud and CP errors to ReportPlusError values and passes them to error callbacks unless the
 * task was cancelled. It also resolves a TokenState from a data source's authentication info,
 * either taken directly from the AuthenticationToken or rebuilt from its JSON token string. It
 * builds an AmazonClient from AWS credentials plus the data source's region, which getAccount uses
 * to ask STS for the caller's account id. Callback methods share state with their anonymous blocks
 * through small capture holder classes, and each returns a TaskHandle that the caller can cancel.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.AmazonClient;
import com.lorvotor.controls.CPError;
import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.Caster;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.CloudErrorType;
import com.lorvotor.controls.EMTokenState;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestFactory;
import com.lorvotor.controls.StringBlock;
import com.lorvotor.controls.StringForObjectBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.AuthenticationAws;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class WebBasedProvidersUtility
{
	/**
	 * A null taskHandle counts as not cancelled, so the error is still reported; a null
	 * errorHandler drops it. This goes through the two-argument overload, so a 404 gives a generic
	 * error with message "404 Not Found" rather than FILE_NOT_FOUND.
	 */
	public static void handleError(CloudError error, String dsId,
			DataLayerErrorBlock errorHandler, TaskHandle taskHandle) {
		// skip reporting if the task was cancelled
		if ((taskHandle == null || !taskHandle.getIsCancelled())
				&& errorHandler != null) {
			errorHandler.invoke(createReportPlusError(error, dsId));
		}
	}

	// #region Error handling

	/**
	 * Create ReportPlusError from CloudError
	 * 
	 * @param cloudError
	 * @param fileName
	 *            some errors for cloud providers could provide information
	 *            about the file that was not found, this information could be
	 *            provided separately to the fileId
	 * @param dsId
	 *            this is used for creating ReportPlusError for not found and for
	 *            authentication errors
	 */
	public static ReportPlusError createReportPlusError(CloudError cloudError,
			String fileName, String dsId) {
		return createReportPlusError(cloudError, fileName, dsId, null);
	}

	/**
	 * Only this overload maps 404 to FILE_NOT_FOUND, attaching fileName and dsId as additional
	 * info; that error uses the cloud error's own message and ignores the supplied message block.
	 * Every other code falls through to the private overload.
	 */
	public static ReportPlusError createReportPlusError(CloudError cloudError,
			String fileName, String dsId, StringForObjectBlock errorMessageFromCloudError) {
		if (cloudError.getErrorCode() == 404) {
			ReportPlusError rpError = new ReportPlusError(ReportPlusErrorCode.FILE_NOT_FOUND, cloudError.getErrorMessage(), null);
			rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_NOT_FOUND, fileName);
			rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
			return rpError;
		}

		return createReportPlusError(cloudError, dsId, errorMessageFromCloudError);
	}

	public static ReportPlusError createReportPlusError(CloudError cloudError, String dsId)
	{
		// The cast picks the private overload, since a bare null would match both the String
		// fileName overload and the StringForObjectBlock one.
		return createReportPlusError(cloudError, dsId, (StringForObjectBlock) null);
	}

	private static ReportPlusError createReportPlusError(CloudError cloudError, String dsId, StringForObjectBlock errorMessageFromCloudError)
	{
		// errorMaxDownloadSize
		if (cloudError.getErrorCode() == CloudError.errorMaxDownloadSize)
		{
			return ReportPlusError.createDownloadSizeLimitReachedError();
		}

		// When the code has a fixed message (404 or 500) that becomes the main message and the
		// descriptive text moves to detail; otherwise the descriptive text is the message and
		// detail is null. Example: code 500 with message "timeout" gives message "500 Internal
		// Server Error" and detail "timeout".
		String errorCodeMsg = getErrorMessageFromCode(cloudError);
		String errorMsg = errorCodeMsg == null ? getErrorMessage(cloudError, errorMessageFromCloudError) : errorCodeMsg;
		String detail = errorCodeMsg != null ? getErrorMessage(cloudError, errorMessageFromCloudError) : null;

		// authentication error
		if (cloudError.getErrorCode() == 403 || cloudError.getErrorType() == CloudErrorType.NEEDS_OAUTHORIZE)
		{
			ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, errorMsg, cloudError.getNativeError());
			error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
			return error;
		}

		// Only native errors that are Exceptions are passed on as the cause; other native objects
		// affect only the message text, through toString.
		if (cloudError.getNativeError() != null && cloudError.getNativeError() instanceof Exception)
		{
			return new ReportPlusError(ReportPlusErrorCode.OTHER, errorMsg, detail, cloudError.getNativeError());
		}

		return new ReportPlusError(errorMsg, detail);
	}

	/**
	 * Returns null for every code except 404 and 500, and the caller takes null as the signal to
	 * use the descriptive text instead.
	 */
	public static String getErrorMessageFromCode(CloudError cloudError)
	{
		switch (cloudError.getErrorCode())
		{
			case 404:
				return "404 Not Found";
			case 500:
				return "500 Internal Server Error";
			default:
				break;
		}
		return null;
	}

	/**
	 * Fallback order is the supplied block's non-empty result, then the cloud error's message,
	 * then the native error's toString, then "CloudError: " plus the code, so the result is never
	 * null.
	 */
	private static String getErrorMessage(CloudError cloudError, StringForObjectBlock errorMessageFromCloudError)
	{
		// handle the message by supplied error messages
		if (errorMessageFromCloudError != null)
		{
			String errorMessage = errorMessageFromCloudError.invoke(cloudError);
			if (!CPStringUtility.isNullOrEmpty(errorMessage))
			{
				return errorMessage;
			}
		}

		if (cloudError.getErrorMessage() != null)
		{
			return cloudError.getErrorMessage();
		}

		if (cloudError.getNativeError() != null)
		{
			return cloudError.getNativeError().toString();
		}

		return "CloudError: " + cloudError.getErrorCode();
	}

	// #endregion Error handling

	static class GetTokenStateCaptures {
		public IDataLayerContext context;
		public IDataLayerRequestContext requestContext;
		public String providerName;
		public DataLayerObjectSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	public static TaskHandle getTokenState(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, String providerName, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final GetTokenStateCaptures captures = new GetTokenStateCaptures();
		captures.context = context;
		captures.requestContext = requestContext;
		captures.providerName = providerName;
		captures.handler = handler;
		captures.errorHandler = errorHandler;

		return ProvidersHelper.runWithAuthenticationInfo(
			captures.context, captures.requestContext, ds, true, new DataLayerAuthenticatedSuccessBlock() {
				
				@Override
				public TaskHandle invoke(AuthenticationInfo authenticationInfo) {

					// A credential that is not an AuthenticationToken is reported and an empty
					// TaskHandle is returned, without calling the handler.
					if (!(authenticationInfo instanceof AuthenticationToken)) {
						captures.errorHandler.invoke(new ReportPlusError("Invalid credentials type for " + captures.providerName));
						return new TaskHandle();
					}

					AuthenticationToken authenticationToken = (AuthenticationToken)authenticationInfo;
					
					// toTokenState reports its own failures and returns null, so the handler runs
					// only on success; the fresh TaskHandle reflects that this work finishes
					// synchronously.
					TokenState ts = toTokenState(captures.context, captures.requestContext, captures.providerName, authenticationToken, captures.errorHandler);
					if (ts != null) {
						captures.handler.invoke(ts);
					}
					return new TaskHandle();
				}
			}, captures.errorHandler);
	}

	/**
	 * Returns a usable TokenState or null; on every null return it has already called errorHandler
	 * once.
	 */
	public static TokenState toTokenState (IDataLayerContext context, IDataLayerRequestContext requestContext, String providerName, AuthenticationToken authenticationToken, DataLayerErrorBlock errorHandler) {
		TokenState tokenState = authenticationToken.getTokenState();

		// if the TokenState is not passed into the constructor of AuthenticationToken it probably comes from a token
		if (tokenState == null)
		{
			String tokenStr = authenticationToken.getToken();

			if (tokenStr == null)
			{
                String errorMessage = "Token expected for " + providerName;
				errorHandler.invoke(new ReportPlusError(errorMessage));
				return null;
			}

			// The cast assumes the token's top-level JSON value is an object.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> jsonToken = (HashMap<String, Object>) NativeJSONUtility.deserialize(tokenStr);
			if (jsonToken == null)
			{
				errorHandler.invoke(new ReportPlusError("Failed to parse JSON token for " + providerName));
				return null;
			}

			CPJSONObject json = new CPJSONObject(jsonToken);

			// The concrete TokenState type is chosen from the JSON before loadJSON fills it from
			// the same JSON.
			tokenState = createTokenState(context, requestContext, json);
			tokenState.loadJSON(json);
		}

		// This check applies to both paths, so a TokenState set directly on the token also needs
		// an access token.
		if (tokenState.getToken() == null || tokenState.getToken().getAccessToken() == null)
		{
			errorHandler.invoke(new ReportPlusError("No AccessToken found in token for " + providerName));
			return null;
		}
		return tokenState;
	}

	static class GetTokenStateTaskCaptures {
		public TaskHandle th;
		public DataLayerTaskObjectBlock taskHandleForObjectBlock;
	}

	/**
	 * Creates the returned handle up front and adds both the authentication lookup's handle and
	 * the continuation's handle to it, so cancelling it reaches whichever step is running. If the
	 * success block runs synchronously, the continuation's handle is added before thOuter.
	 */
	public static TaskHandle getTokenState(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, String providerName, DataLayerTaskObjectBlock taskHandleForObjectBlock, DataLayerErrorBlock errorHandler)
	{
		final GetTokenStateTaskCaptures captures = new GetTokenStateTaskCaptures();
		captures.taskHandleForObjectBlock = taskHandleForObjectBlock;
		captures.th = new TaskHandle();

		TaskHandle thOuter = getTokenState(context, requestContext, dataSource, providerName, new DataLayerObjectSuccessBlock() {
			
			@Override
			public void invoke(Object tokenStateObject) {
				TaskHandle innerTh = captures.taskHandleForObjectBlock.invoke(tokenStateObject);	
				captures.th.addInternalTask(innerTh);
			}

			
		}, errorHandler);

		captures.th.addInternalTask(thOuter);

		return captures.th;

	}

	private static TokenState createTokenState(IDataLayerContext context, IDataLayerRequestContext requestContext, CPJSONObject json)
	{
		// containsKey guards resolveStringForKey; a missing or different "_type" yields an
		// EMTokenState with a null second argument.
		if (json.containsKey("_type") && json.resolveStringForKey("_type").equals("TokenState"))
		{
			return new TokenState(new RequestFactory());
		}

		return new EMTokenState(new RequestFactory(), null);
	}

	public static ReportPlusError createReportPlusCPError(CPError cpError)
	{
		// As with cloud errors, only an Exception native error is kept as the cause.
		if (cpError.getNativeError() != null && cpError.getNativeError() instanceof Exception)
		{
			return new ReportPlusError(ReportPlusErrorCode.OTHER, getCPErrorMessage(cpError), cpError.getNativeError());
		}

		return new ReportPlusError(getCPErrorMessage(cpError));
	}

	/**
	 * taskHandle is read without a null check, so callers must pass a non-null handle.
	 */
	public static void handleCPError(CPError error, DataLayerErrorBlock errorHandler, TaskHandle taskHandle) {
		// skip reporting if the task was cancelled
		if (!taskHandle.getIsCancelled() && errorHandler != null) {
			errorHandler.invoke(createReportPlusCPError(error));
		}
	}

	/**
	 * Null input gives null, an empty list gives an empty list, and names keep the order of the
	 * fields.
	 */
	public static ArrayList<String> getFieldNames(ArrayList<Field> fields)
	{
		if (fields == null)
		{
			return null;
		}

		ArrayList<String> fieldNames = new ArrayList<String>();
		for(Field f: fields)
		{
			fieldNames.add(f.getFieldName());
		}
		return fieldNames;
	}

	private static String getCPErrorMessage(CPError cpError)
	{
		if (cpError.getErrorMessage() != null)
		{
			return cpError.getErrorMessage();
		}

		if (cpError.getNativeError() != null)
		{
			return cpError.getNativeError().toString();
		}

		// Fixed fallback text, so the message is never null.
		return "Error: NO MESSAGE ERROR";
	}

	/**
	 * Checks that the credentials are AWS and that the data source has a region. On either failure
	 * it reports the problem and returns an empty TaskHandle without running the continuation.
	 * Otherwise it returns the continuation's handle directly.
	 */
	public static TaskHandle amazonClient(AuthenticationInfo auth, BaseDataSource ds,
		DataLayerTaskObjectBlock continuationBlock, DataLayerErrorBlock errorHandler)
	{
		AuthenticationAws authAws = Caster.dynamicCast(auth, AuthenticationAws.class);
		if (authAws == null)
		{
			errorHandler.invoke(new ReportPlusError("Credentials are missing or have the wrong type. Expected 'AWS'."));
			return new TaskHandle();
		}

		// The cast assumes the region property, when present, is stored as a String.
		String region = (String)ds.getProperties().getObjectValue(EngineConstants.regionPropertyName);

		if (region == null)
		{
			errorHandler.invoke(new ReportPlusError("Region has not been set and it is required."));
			return new TaskHandle();
		}

		AmazonClient amazonClient = new AmazonClient(authAws.getKey(), authAws.getSecret(), authAws.getSessionToken(), region);
		return continuationBlock.invoke(amazonClient);
	}

	static class GetAccountCaptures {
		public Request httpRequest;
		public BaseDataSource ds;
		public StringBlock success;
		public DataLayerErrorBlock errorHandler;
	}

	/**
	 * Resolves the account id by calling STS GetCallerIdentity with the data source's AWS
	 * credentials and region, then passes the id string to success.
	 */
	public static TaskHandle getAccount(AuthenticationInfo authenticationInfo, BaseDataSource ds,
		StringBlock success, DataLayerErrorBlock errorHandler)
	{
		final GetAccountCaptures captures = new GetAccountCaptures();
		captures.ds = ds;
		captures.success = success;
		captures.errorHandler = errorHandler;

		return amazonClient(authenticationInfo, captures.ds, new DataLayerTaskObjectBlock() {
			
			@Override
			public TaskHandle invoke(Object azClientO) {
				AmazonClient azClient = (AmazonClient)azClientO;
				final STSClient stsClient = new STSClient(azClient);
				// The request is kept in captures so the cancel block returned below can reach it.
				captures.httpRequest = stsClient.getCallerIdentity(new ObjectBlock() {
					
					@SuppressWarnings("unchecked")
					@Override
					public void invoke(Object o) {
						// The response is taken as a map, and STSClient.accountId pulls the
						// account id string from it.
						captures.success.invoke(STSClient.accountId((HashMap<String,Object>)o));
					}
				}, new CloudErrorBlock() {
					
					@Override
					public void invoke(CloudError e) {
						// Errors carry the data source id, so a 403 becomes AUTHENTICATION_FAILED
						// for this data source.
						captures.errorHandler.invoke(createReportPlusError(e, captures.ds.getId()));
					}
				});
				// The request starts before the handle is returned, and cancelling that handle
				// cancels the request.
				captures.httpRequest.execute();
				

				return new TaskHandle(new DataLayerAsyncBlock() {
					
					@Override
					public void invoke() {
						captures.httpRequest.cancel();
					}
				});
			}
		}, captures.errorHandler);
	}
}
