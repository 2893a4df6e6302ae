/*
 * Carries the user context and application context id that data layer requests share; setters
 * return the value they store, and copyFromContext takes both values from another request context.
 */
package com.lorvotor.reportplus.datalayer;

/**
 *  Data layer request base context.
 *  @mlinternal
 **/
public class BaseRequestContext implements IDataLayerRequestContext
{
	private IDataLayerUserContext _userContext;
	public IDataLayerUserContext setUserContext(IDataLayerUserContext value)
	{
		_userContext = value;
		return value;
	}
	public IDataLayerUserContext getUserContext()
	{
		return _userContext;
	}

	private String _applicationContextId;
	public String setApplicationContextId(String value)
	{
		_applicationContextId = value;
		return value;
	}
	public String getApplicationContextId()
	{
		return _applicationContextId;
	}

	/**
	 * @hide
	 */
	public void copyFromContext(IDataLayerRequestContext ctx)
	{
		this.setUserContext(ctx.getUserContext());
		this.setApplicationContextId(ctx.getApplicationContextId());
	}

	public BaseRequestContext()
	{
	}

	/**
	 * Only the user context is set; the application context id stays null until it is set or
	 * copied.
	 */
	public BaseRequestContext(IDataLayerUserContext userContext)
	{
		this.setUserContext(userContext);
	}
}
