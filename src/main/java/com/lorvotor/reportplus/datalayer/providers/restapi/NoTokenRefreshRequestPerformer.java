/*
 * Request performer that writes the caller's bearer token into the configuration headers itself.
 * It then calls the base performer with a null token state instead of the one it received.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public class NoTokenRefreshRequestPerformer extends com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestPerformer
{
	@Override
	public void performApiRequest(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution execution, com.lorvotor.controls.TokenState tokenState, com.lorvotor.controls.ObjectBlock handler, com.lorvotor.controls.CloudErrorBlock errorHandler, com.lorvotor.reportplus.datalayer.api.TaskHandle taskHandle)
	{
		// This changes the configuration's shared header map, so the header persists for later
		// requests. With a null tokenState, any earlier header is left in place.
		if (tokenState != null)
			execution.getBuildUrlContext().getConfiguration().getServiceHeaders().put("Authorization", "Bearer " + tokenState.getToken().getAccessToken());
		super.performApiRequest(execution, null, handler, errorHandler, taskHandle);
	}
}
