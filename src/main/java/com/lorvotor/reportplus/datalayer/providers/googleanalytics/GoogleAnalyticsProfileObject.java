/*
 * Pairs a profile id with its display name, and the constructor sets both. Each setter stores its
 * argument and returns it so the value can be used in the same expression.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public class GoogleAnalyticsProfileObject
{

	private String _profileId;
	private String _profileName;
	
	public String setProfileId(String value)
	{
		this._profileId = value;
		return value;
	}
	
	public String getProfileId()
	{
		return this._profileId;
	}
	
	public String setProfileName(String value)
	{
		this._profileName = value;
		return value;
	}
	
	public String getProfileName()
	{
		return this._profileName;
	}
	
	public GoogleAnalyticsProfileObject(String pId, String pName)
	{
		this.setProfileId(pId);
		this.setProfileName(pName);
	}
}
