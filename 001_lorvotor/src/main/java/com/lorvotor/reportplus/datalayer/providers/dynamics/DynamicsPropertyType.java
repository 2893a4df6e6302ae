package com.lorvotor.reportplus.datalayer.providers.dynamics;

/**
 * Base of the metadata property types; it holds the type's name.
 */
public class DynamicsPropertyType
{
	private String _name;
	public String setName(String value)
	{
		this._name = value;
		return value;
	}
	public String getName()
	{
		return this._name;
	}

	public DynamicsPropertyType(String name)
	{
		this.setName(name);
	}
}
