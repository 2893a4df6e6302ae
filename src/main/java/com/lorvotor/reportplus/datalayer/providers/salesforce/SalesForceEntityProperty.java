/*
 * Describes one leaf property of an entity type: its name, a SalesForcePropertyType and a
 * collection flag, plus an untyped slot for a provider object. SalesForceEntityType stores these
 * and finds them by exact name.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

/********************************************************
* SalesForceEntityProperty
* Represents a resolved property on an entity
********************************************************/
public class SalesForceEntityProperty 
{
	private String _name;
	private SalesForcePropertyType _type;
	/**
	 * Not set by the constructor, so it is null until setProviderObject is called; its runtime
	 * type is whatever the caller stores.
	 */
	private Object _providerObject;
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
	
	public SalesForcePropertyType setType(SalesForcePropertyType value)
	{
		this._type = value;
		return value;
	}
	
	public SalesForcePropertyType getType()
	{
		return this._type;
	}
	
	public Object setProviderObject(Object value)
	{
		this._providerObject = value;
		return value;
	}
	
	public Object getProviderObject()
	{
		return this._providerObject;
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
	
	public SalesForceEntityProperty(String name, SalesForcePropertyType type, boolean isCollection)
	{
		this.setName(name);
		this.setType(type);
		this.setIsCollection(isCollection);
	}
}
