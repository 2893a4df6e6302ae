/*
 * Parameter directions, each tied to a fixed integer code that converts both ways through getValue
 * and valueOf.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

public enum ODataParameterMode {

	ODATA_PARAMETER_MODE_IN(0),
	ODATA_PARAMETER_MODE_OUT(1),
	ODATA_PARAMETER_MODE_IN_OUT(2);
	
	private int _value;
	
	private ODataParameterMode(int value) {
		this._value = value;
	}
	
	public int getValue() {
		return this._value;
	}
	
	/**
	 * This overloads the String-based valueOf. Codes other than 0 to 2 map to __DEFAULT, which is
	 * IN; for example, valueOf(7) returns IN.
	 */
	public static ODataParameterMode valueOf(int value) {
		switch (value) {
		case 0: return ODATA_PARAMETER_MODE_IN;
		case 1: return ODATA_PARAMETER_MODE_OUT;
		case 2: return ODATA_PARAMETER_MODE_IN_OUT;
		default: return __DEFAULT;
		}
	}
	
	public static final ODataParameterMode __DEFAULT = ODataParameterMode.ODATA_PARAMETER_MODE_IN;

}
