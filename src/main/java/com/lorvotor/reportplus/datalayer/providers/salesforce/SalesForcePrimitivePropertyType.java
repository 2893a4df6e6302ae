/*
 * Describes a named Salesforce property whose value is a primitive kind. On top of the base
 * property type, it keeps the primitive kind and an attribute metadata type. Both start at their
 * enum defaults.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

public class SalesForcePrimitivePropertyType extends SalesForcePropertyType
{
	private SalesForceAttributeMetadataType _metadataType = SalesForceAttributeMetadataType.__DEFAULT;
	/**
	 * Like the other setters, returns the value it stored so the assignment can be used inline.
	 */
	public SalesForceAttributeMetadataType setMetadataType(SalesForceAttributeMetadataType value)
	{
		_metadataType = value;
		return value;
	}
	public SalesForceAttributeMetadataType getMetadataType()
	{
		return _metadataType;
	}

	private SalesForcePrimitivePropertyTypeEnum _primitiveType = SalesForcePrimitivePropertyTypeEnum.__DEFAULT;
	public SalesForcePrimitivePropertyTypeEnum setPrimitiveType(SalesForcePrimitivePropertyTypeEnum value)
	{
		_primitiveType = value;
		return value;
	}
	public SalesForcePrimitivePropertyTypeEnum getPrimitiveType()
	{
		return _primitiveType;
	}

	/**
	 * The name goes to the base class. The metadata type keeps its default until setMetadataType
	 * is called.
	 */
	public SalesForcePrimitivePropertyType(String name, SalesForcePrimitivePropertyTypeEnum propertyType)
	{
		super(name);
		setPrimitiveType(propertyType);
	}
}
