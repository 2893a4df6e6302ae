/*
 * Holds one Salesforce field: label, name, type strings, a primitive property type, a groupable
 * flag, the relationship name and the list of objects it references. Only the reference list is
 * created up front; every other member is null or false until set.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import java.util.ArrayList;

/**
 * Represents a field in SalesForce
 */
public class SalesForceField 
{
	/**
	 * Label of the field
	 */
	private String _label;
		
	/**
	 * Name of the field
	 */
	private String _name;
	
	private SalesForcePrimitivePropertyType _primitivePropertyType;
	
	/**
	 * Empty list after construction, not null; setReferenceTo replaces it with the caller's list
	 * object itself.
	 */
	private ArrayList _referenceTo;
	
	private String _relationshipName;
	
	/**
	 * Kept as a separate string from _type; nothing here relates the two.
	 */
	private String _soapType;
	
	/**
	 * Type of the field
	 */
	private String _type;
	
	private boolean _groupable;

	public String setLabel(String value)
	{
		this._label = value;
		return value;
	}
	
	public String getLabel()
	{
		return this._label;
	}
	
	public String setName(String value)
	{
		this._name = value;
		return value;
	}
	
	public String getName()
	{
		return this._name;
	}
	
	/**
	 * The primitive type is not derived from _type or _soapType here; callers must set it
	 * themselves.
	 */
	public SalesForcePrimitivePropertyType setPrimitivePropertyType(SalesForcePrimitivePropertyType value)
	{
		this._primitivePropertyType = value;
		return value;
	}
	
	public SalesForcePrimitivePropertyType getPrimitivePropertyType()
	{
		return this._primitivePropertyType;
	}
	
	public ArrayList setReferenceTo(ArrayList value)
	{
		this._referenceTo = value;
		return value;
	}
	
	public ArrayList getReferenceTo()
	{
		return this._referenceTo;
	}
	
	public String setRelationshipName(String value)
	{
		this._relationshipName = value;
		return value;
	}
	
	public String getRelationshipName()
	{
		return this._relationshipName;
	}
	
	public String setSoapType(String value)
	{
		this._soapType = value;
		return value;
	}
	
	public String getSoapType()
	{
		return this._soapType; 
	}
	
	public String setType(String value)
	{
		this._type = value;
		return value;
	}
	
	public String getType()
	{
		return this._type;
	}
	
	public boolean setGroupable(boolean value)
	{
		this._groupable = value;
		return value;
	}
	
	public boolean getGroupable()
	{
		return this._groupable;
	}
	
	public SalesForceField()
	{
		this.setReferenceTo(new ArrayList());
	}
}
