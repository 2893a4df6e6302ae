/*
 * Keeps authentication info in a map keyed by data source id. The security layer lookup is
 * answered from that map synchronously through the success block, which receives null when no
 * entry exists.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

import java.util.HashMap;

public class InMemorySecurityLayerService implements ISecurityLayerService
{
	private HashMap credentials = new HashMap();
	
	@Override
	public void getAuthenticationInfo(IDataLayerContext context, IDataLayerRequestContext requestInfo, BaseDataSource dataSource, DataLayerAuthenticationInfoSuccessBlock success, DataLayerErrorBlock error)
	{
		AuthenticationInfo info = credentials.containsKey(dataSource.getId()) ? (AuthenticationInfo)credentials.get(dataSource.getId()) : null;
		
		// The success block is called on the caller's thread, and the error block is never used.
		success.invoke(info);
	}
	
	public boolean hasAuthenticationInfo(BaseDataSource dataSource)
	{
		return this.credentials.containsKey(dataSource.getId());
	}
	
	public void setAuthenticationInfo(BaseDataSource dataSource, AuthenticationInfo info)
	{
		// A null info removes the data source's entry instead of storing null, so
		// hasAuthenticationInfo then reports false.
		if (info != null)
		{
			this.credentials.put(dataSource.getId(), info);
		}
		else
		{
			this.removeAuthenticationInfo(dataSource);
		}
	}

	@Override
	public String getUserId(IDataLayerContext context, IDataLayerRequestContext requestInfo) {
		// No user id is tracked, so this always returns null.
		return null;
	}

	public void removeAuthenticationInfo(BaseDataSource dataSource)
	{
		this.credentials.remove(dataSource.getId());
	}
}
