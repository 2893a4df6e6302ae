/*
 * Maps SQL identifier delimiter styles to fixed integer codes and back. The valueOf(int) lookup
 * returns NONE for any code outside 0 to 3, so an unknown code never throws.
 */
package com.lorvotor.reportplus.datalayer.engine.util;

public enum SqlIdentifierDelimiterType {
	NONE(0),
	BRACKETS(1),
	DOUBLE_QUOTE(2),
	BACK_TICK(3);

	private int _value;
	public static final SqlIdentifierDelimiterType __DEFAULT = NONE;
	
	private SqlIdentifierDelimiterType(int value) {
		_value = value;
	}

	public int getValue() {
		return this._value;
	}

	public static SqlIdentifierDelimiterType valueOf(int value) {
		switch (value) {
		case 0: return NONE;
		case 1: return BRACKETS;
		case 2: return DOUBLE_QUOTE;
		case 3: return BACK_TICK;
		default: return __DEFAULT;
		}
	}
}
