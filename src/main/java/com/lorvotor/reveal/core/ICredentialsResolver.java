/*
 * Resolves credentials for a data source, reporting through the success or error callback and
 * returning a TaskHandle for the work.
 */
package com.lorvotor.reveal.core;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticationInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface ICredentialsResolver
{
	TaskHandle resolveCredentials(
		BaseDataSource dataSource,
		boolean forceUpdate,
		DataLayerAuthenticationInfoSuccessBlock authSuccessCallback,
		DataLayerErrorBlock errorCallback);
}
