/*
 * Holds four values for one record type: two flags and two strings. The flags read false and the
 * strings null until their setters are called.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

public class SalesForceRecordTypeInfos
{
	private boolean _available;
	public boolean setAvailable(boolean value)
	{
		_available = value;
		return value;
	}
	public boolean getAvailable()
	{
		return _available;
	}

	private boolean _defaultRecordTypeMapping;
	public boolean setDefaultRecordTypeMapping(boolean value)
	{
		_defaultRecordTypeMapping = value;
		return value;
	}
	public boolean getDefaultRecordTypeMapping()
	{
		return _defaultRecordTypeMapping;
	}

	private String _name;
	public String setName(String value)
	{
		_name = value;
		return value;
	}
	public String getName()
	{
		return _name;
	}

	private String _recordTypeId;
	public String setRecordTypeId(String value)
	{
		_recordTypeId = value;
		return value;
	}
	public String getRecordTypeId()
	{
		return _recordTypeId;
	}
}
