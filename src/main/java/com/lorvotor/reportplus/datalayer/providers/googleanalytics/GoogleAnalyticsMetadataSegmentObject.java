/*
 * Holds the attributes of one segment: its type, definition, id name, segment id, self link and UI
 * name. Each setter stores its argument and returns it unchanged.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public class GoogleAnalyticsMetadataSegmentObject
{
	private String _segmentType;
	private String _definition;
	private String _idName;
	private String _segmentId;
	private String _selfLink;
	private String _uiName;
	
	public String setSegmentType(String value)
	{
		this._segmentType = value;
		return value;
	}
	
	public String getSegmentType()
	{
		return this._segmentType;
	}
	
	public String setDefinition(String value)
	{
		this._definition = value;
		return value;
	}
	
	public String getDefinition()
	{
		return this._definition;
	}
	
	public String setIdName(String value)
	{
		this._idName = value;
		return value;
	}
	
	public String getIdName()
	{
		return this._idName;
	}
	
	public String setSegmentId(String value)
	{
		this._segmentId = value;
		return value;
	}
	
	public String getSegmentId()
	{
		return this._segmentId;
	}
	
	public String setSelfLink(String value)
	{
		this._selfLink = value;
		return value;
	}
	
	public String getSelfLink()
	{
		return this._selfLink;
	}
	
	public String setUiName(String value)
	{
		this._uiName = value;
		return value;
	}
	
	public String getUiName()
	{
		return this._uiName;
	}
	
	/**
	 * The constructor argument goes into the id name, not into segmentId. segmentId stays null,
	 * along with the other fields, until a setter is called.
	 */
	public GoogleAnalyticsMetadataSegmentObject(String segmentId)
	{
		this.setIdName(segmentId);
	}
}
