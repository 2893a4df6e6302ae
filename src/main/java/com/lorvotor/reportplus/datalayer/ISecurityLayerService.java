/*
 * Declares how authentication info for a data source is delivered through a success or error
 * callback, and how a user id string is read from a request context.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

public interface ISecurityLayerService
{
	void getAuthenticationInfo(IDataLayerContext context, IDataLayerRequestContext requestInfo, BaseDataSource dataSource, DataLayerAuthenticationInfoSuccessBlock success, DataLayerErrorBlock error);
	String getUserId(IDataLayerContext context, IDataLayerRequestContext requestInfo);
}
