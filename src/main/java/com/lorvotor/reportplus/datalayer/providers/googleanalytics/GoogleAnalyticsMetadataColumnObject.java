/*
 * Carries the descriptive attributes of one metadata column, such as its data type, column type,
 * group, UI name, status and replacement. Each setter stores its argument and returns it. The
 * constructor sets only the id name, and the other fields keep their defaults until a setter or
 * copyFrom fills them.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public class GoogleAnalyticsMetadataColumnObject
{
	private String _addedInApiVersion;
	private boolean _allowedInSegements;
	private String _columnDataType;
	private String _columnType;
	private String _description;
	private String _group;
	/**
	 * The constructor sets this field, and copyFrom never changes it.
	 */
	private String _idName;
	private String _replacedBy;
	private String _status;
	private String _uiName;
	
	public String setAddedInApiVersion(String value)
	{
		this._addedInApiVersion = value;
		return value;
	}
	
	public String getAddedInApiVersion()
	{
		return this._addedInApiVersion;
	}
	
	public boolean setAllowedInSegements(boolean value)
	{
		this._allowedInSegements = value;
		return value;
	}
	
	public boolean getAllowedInSegements()
	{
		return this._allowedInSegements;
	}
	
	public String setColumnDataType(String value)
	{
		this._columnDataType = value;
		return value;
	}
	
	public String getColumnDataType()
	{
		return this._columnDataType;
	}
	
	public String setColumnType(String value)
	{
		this._columnType = value;
		return value;
	}
	
	public String getColumnType()
	{
		return this._columnType;
	}
	
	public String setDescription(String value)
	{
		this._description = value;
		return value;
	}
	
	public String getDescription()
	{
		return this._description;
	}
	
	public String setGroup(String value)
	{
		this._group = value;
		return value;
	}
	
	public String getGroup()
	{
		return this._group;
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
	
	public String setReplacedBy(String value)
	{
		this._replacedBy = value;
		return value;
	}
	
	public String getReplacedBy()
	{
		return this._replacedBy;
	}

	public String setStatus(String value)
	{
		this._status = value;
		return value;
	}
	
	public String getStatus()
	{
		return this._status;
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
	 * Only the id name is set here. The string fields stay null and allowedInSegements stays
	 * false.
	 */
	public GoogleAnalyticsMetadataColumnObject(String columnId)
	{
		this.setIdName(columnId);
	}
	
	/**
	 * Copies every attribute except the id name from o, so a column keeps its own id while taking
	 * another column's details. The strings are shared references, and o must not be null because
	 * each getter is called on it directly.
	 */
	public void copyFrom(GoogleAnalyticsMetadataColumnObject o)
	{
		this.setAddedInApiVersion(o.getAddedInApiVersion());
		this.setAllowedInSegements(o.getAllowedInSegements());
		this.setColumnDataType(o.getColumnDataType());
		this.setColumnType(o.getColumnType());
		this.setDescription(o.getDescription());
		this.setGroup(o.getGroup());
		this.setReplacedBy(o.getReplacedBy());
		this.setStatus(o.getStatus());
		this.setUiName(o.getUiName());
	}
}
