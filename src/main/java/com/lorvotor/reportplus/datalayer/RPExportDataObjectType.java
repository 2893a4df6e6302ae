/*
 * Maps export unit kinds to the integers stored under Type in JSON.
 */
package com.lorvotor.reportplus.datalayer;

public enum RPExportDataObjectType
{
	DATA_TABLE( 0 ),
	IMAGE( 1 );

	private int _value;

	RPExportDataObjectType( int value )
	{
		_value = value;
	}

	public int getValue( )
	{
		return _value;
	}

	public static RPExportDataObjectType valueOf( int value )
	{
		switch ( value )
		{
			case 0:
				return DATA_TABLE;

			case 1:
				return IMAGE;
		}

		// Any other number maps to DATA_TABLE.
		return __DEFAULT;
	}

	public static final RPExportDataObjectType __DEFAULT = DATA_TABLE;
}
