/*
 * Primitive property data types for Dynamics properties, each carrying a fixed integer code from 0
 * to 5. valueOf(int) maps a code back to its constant, and any other code falls back to __DEFAULT,
 * which is the string type.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

/** 
 Enumeration for Dynamics Primitive Property Data Types
*/
public enum DynamicsPrimitivePropertyTypeEnum
{
	/** 
	 String Type DynamicsPrimitivePropertyTypeEnum
	*/
	DYNAMICS_PRIMITIVE_PROPERTY_TYPE_STRING(0),

	/** 
	 Int Type DynamicsPrimitivePropertyTypeEnum
	*/
	DYNAMICS_PRIMITIVE_PROPERTY_TYPE_INT(1),

	/** 
	 Double Type DynamicsPrimitivePropertyTypeEnum
	*/
	DYNAMICS_PRIMITIVE_PROPERTY_TYPE_DOUBLE(2),

	/** 
	 Date Type DynamicsPrimitivePropertyTypeEnum
	*/
	DYNAMICS_PRIMITIVE_PROPERTY_TYPE_DATE(3),

	/** 
	 Binary DynamicsPrimitivePropertyTypeEnum
	*/
	DYNAMICS_PRIMITIVE_PROPERTY_TYPE_BINARY(4),

	/** 
	 Date and Time DynamicsPrimitivePropertyTypeEnum
	*/
	DYNAMICS_PRIMITIVE_PROPERTY_TYPE_DATE_TIME(5);

	private int _value;
	DynamicsPrimitivePropertyTypeEnum(int value)
	{
		this._value = value;
	}

	public int getValue()
	{
		return this._value;
	}

	/**
	 * An int overload beside the enum's built-in valueOf(String). For example, valueOf(7) or
	 * valueOf(-1) returns the string type instead of throwing.
	 */
	public static DynamicsPrimitivePropertyTypeEnum valueOf(int value)
	{
		switch (value)
		{
			case 0:
				return DYNAMICS_PRIMITIVE_PROPERTY_TYPE_STRING;
			case 1:
				return DYNAMICS_PRIMITIVE_PROPERTY_TYPE_INT;
			case 2:
				return DYNAMICS_PRIMITIVE_PROPERTY_TYPE_DOUBLE;
			case 3:
				return DYNAMICS_PRIMITIVE_PROPERTY_TYPE_DATE;
			case 4:
				return DYNAMICS_PRIMITIVE_PROPERTY_TYPE_BINARY;
			case 5:
				return DYNAMICS_PRIMITIVE_PROPERTY_TYPE_DATE_TIME;
		}
		return __DEFAULT;
	}

	/**
	 * An alias of the string constant rather than a separate value, so comparing it with ==
	 * against that constant is true.
	 */
	public static final DynamicsPrimitivePropertyTypeEnum __DEFAULT = DYNAMICS_PRIMITIVE_PROPERTY_TYPE_STRING;
}
