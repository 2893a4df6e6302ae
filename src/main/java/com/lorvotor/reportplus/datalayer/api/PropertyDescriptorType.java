/*
 * Lists the value types a property descriptor can hold, each paired with a fixed integer code from
 * 0 to 7.
 */
package com.lorvotor.reportplus.datalayer.api;

public enum PropertyDescriptorType
{
	STRING1(0),
	BOOL(1),
	INT(2),
	DOUBLE1(3),
	DATE(4),
	DATE_TIME(5),
	TIME(6),
	OBJECT1(7);

	private int _value;

	PropertyDescriptorType(int value)
	{
		this._value = value;
	}

	public int getValue()
	{
		return _value;
	}

	/**
	 * Maps an integer code back to its constant; any code outside 0 to 7, such as 9 or -1, gives
	 * __DEFAULT, which is STRING1.
	 */
	public static PropertyDescriptorType valueOf(int value)
	{
		switch (value)
		{
			case 0:
				return STRING1;
			case 1:
				return BOOL;
			case 2:
				return INT;
			case 3:
				return DOUBLE1;
			case 4:
				return DATE;
			case 5:
				return DATE_TIME;
			case 6:
				return TIME;
			case 7:
				return OBJECT1;
		}
		return __DEFAULT;
	}

	public static final PropertyDescriptorType __DEFAULT = STRING1;
}
