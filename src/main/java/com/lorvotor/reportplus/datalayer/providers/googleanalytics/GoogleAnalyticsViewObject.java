/*
 * Holds one view's identity and settings: view id and name, its account and web property ids,
 * currency, time zone, type and a starred flag. Each setter stores its argument and returns it.
 * Only the identity fields are set at construction, and the rest are filled later through setters.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public class GoogleAnalyticsViewObject
{
	private String _accountId;
	private String _currency;
	private boolean _starred;
	private String _timeZone;
	private String _viewId;
	private String _viewName;
	private String _viewType;
	private String _webPropertyId;
	
	public String setAccountId(String value)
	{
		this._accountId = value;
		return value;
	}
	
	public String getAccountId()
	{
		return this._accountId;
	}
	
	public String setCurrency(String value)
	{
		this._currency = value;
		return value;
	}
	
	public String getCurrency()
	{
		return this._currency;
	}
	
	public boolean setStarred(boolean value)
	{
		this._starred = value;
		return value;
	}
	
	public boolean getStarred()
	{
		return this._starred;
	}
	
	public String setTimeZone(String value)
	{
		this._timeZone = value;
		return value;
	}
	
	public String getTimeZone()
	{
		return this._timeZone;
	}
	
	public String setViewId(String value)
	{
		this._viewId = value;
		return value;
	}
	
	public String getViewId()
	{
		return this._viewId;
	}
	
	public String setViewName(String value)
	{
		this._viewName = value;
		return value;
	}
	
	public String getViewName()
	{
		return this._viewName;
	}
	
	public String setViewType(String value)
	{
		this._viewType = value;
		return value;
	}
	
	public String getViewType()
	{
		return this._viewType;
	}
	
	public String setWebPropertyId(String value)
	{
		this._webPropertyId = value;
		return value;
	}
	
	public String getWebPropertyId()
	{
		return this._webPropertyId;
	}
	
	/**
	 * Sets the view id, view name, account id and web property id, in that order. Currency, time
	 * zone and type stay null, and starred stays false, until they are set.
	 */
	public GoogleAnalyticsViewObject(String vId, String vName, String accId, String webId)
	{
		this.setViewId(vId);
		this.setViewName(vName);
		this.setAccountId(accId);
		this.setWebPropertyId(webId);
	}
}
