package com.lorvotor.reportplus.datalayer.providers.salesforce;

/**
 * Base of the metadata property types; it holds the type's name.
 */
public class SalesForcePropertyType
{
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

	public SalesForcePropertyType(String name)
	{
		setName(name);
	}
}
