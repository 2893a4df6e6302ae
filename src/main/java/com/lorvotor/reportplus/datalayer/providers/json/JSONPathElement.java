/*
 * Describes one step of a JSON property path. A step is a plain name, an array element by index
 * with an optional attribute after it, or an array element chosen by attribute value, which is
 * marked by index -1. JSONClient reads these fields to build flattener key components, checking
 * index -1 before arrayLookup.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

public class JSONPathElement
{
	public String setName(String value) { return this._name = value; }
	private String _name;
	public String getName() { return _name; }
	
	public boolean setArrayLookup(boolean value) { return this._arrayLookup = value; }
	private boolean _arrayLookup;
	public boolean getArrayLookup() { return _arrayLookup; }
	
	public int setArrayIndex(int value) { return this._arrayIndex = value; }
	private int _arrayIndex;
	public int getArrayIndex() { return _arrayIndex; }
	
	public String setAttributeName(String value) { return this._attributeName = value; }
	private String _attributeName;
	public String getAttributeName() { return _attributeName; }
	
	public String setAttributeValue(String value) { return this._attributeValue = value; }
	private String _attributeValue;
	public String getAttributeValue() { return _attributeValue; }
	
	/**
	 * Leaves arrayLookup false and index 0, so the element is treated as a plain name.
	 */
	public JSONPathElement(String propertyName)
	{
		this.setName( propertyName );
	}

	public JSONPathElement(String arrayElementName, String attrName, String attrValue)
	{
		// Index -1 marks this element as an attribute-value selector rather than a positional
		// lookup.
		this( arrayElementName, -1, attrName );
		this.setAttributeValue( attrValue );
	}

	public JSONPathElement(String arrayElementName, int index, String attrName)
	{
		this.setName( arrayElementName );
		this.setArrayLookup( true );
		this.setArrayIndex( index );
		this.setAttributeName( attrName );
	}

	/**
	 * Leaves the attribute name null, so no attribute component follows the index.
	 */
	public JSONPathElement(String arrayElementName, int index)
	{
		this.setName( arrayElementName );
		this.setArrayLookup( true );
		this.setArrayIndex( index );
	}
}
