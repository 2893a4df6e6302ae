/*
 * Links an entity type to another entity type under a name, with a flag telling whether the link
 * leads to many records or one. SalesForceEntityType follows these links by name when it resolves
 * a field path.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

/********************************************************
* SalesForceEntityNavigationProperty
* Represents a navigation property
********************************************************/
public class SalesForceEntityNavigationProperty 
{
	private String _name;
	private SalesForceEntityType _type;
	private boolean _isCollection;
	
	public String setName(String value)
	{
		this._name = value;
		return value;
	}
	
	public String getName()
	{
		return this._name;
	}
	
	public SalesForceEntityType setType(SalesForceEntityType value)
	{
		this._type = value;
		return value;
	}
	
	public SalesForceEntityType getType()
	{
		return this._type;
	}
	
	public boolean setIsCollection(boolean value)
	{
		this._isCollection = value;
		return value;
	}
	
	public boolean getIsCollection()
	{
		return this._isCollection;
	}

	/**
	 * No argument is checked, so a null name here later makes name lookups on the owning type
	 * throw when they call equals on it.
	 */
	public SalesForceEntityNavigationProperty(String name, SalesForceEntityType type, boolean isCollection)
	{
		this.setName(name);
		this.setType(type);
		this.setIsCollection(isCollection);
	}
}
