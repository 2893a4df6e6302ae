/*
 * Lists the primitive value kinds a Salesforce property can have, each carrying a fixed integer
 * code. valueOf(int) turns a code back into a constant.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

public enum SalesForcePrimitivePropertyTypeEnum
{
	SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_STRING (0),
	SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_INT (1),
	SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_DOUBLE (2),
	SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_DATE (3),
	SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_BINARY (4),
	SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_DATE_TIME (5);
	private int _value;
	SalesForcePrimitivePropertyTypeEnum(int value){_value = value;}
	public int getValue() { return this._value; }
	/**
	 * Overloads the built-in valueOf(String). Codes 0 to 5 map to their constants. Any other code,
	 * such as -1 or 6, reaches the default label and yields STRING, the same result as 0.
	 */
	public static SalesForcePrimitivePropertyTypeEnum valueOf(int value)
	{
		switch (value)
		{
			case 0:
			default:
				return SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_STRING;
			case 1:
				return SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_INT;
			case 2:
				return SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_DOUBLE;
			case 3:
				return SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_DATE;
			case 4:
				return SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_BINARY;
			case 5:
				return SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_DATE_TIME;
		}
	}

	/**
	 * Matches the constant that unknown codes decode to in valueOf(int).
	 */
	static public final SalesForcePrimitivePropertyTypeEnum __DEFAULT = SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_STRING;
}
