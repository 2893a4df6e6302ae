/*
 * Association multiplicity with a fixed int code per constant; valueOf maps a code back to its
 * constant.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

/// Represents association multiplicity.
public enum ODataMultiplicity
{
	ODATA_MULTIPLICITY_ZERO_ONE(0),
	ODATA_MULTIPLICITY_ONE(1),
	ODATA_MULTIPLICITY_MANY(2);

	ODataMultiplicity(int value) {
		_value = value;
	}
	
	private int _value;
	public int getValue() {
		return _value;
	}
	
	public static ODataMultiplicity valueOf(int value) {
		switch (value) {
			case 0: return ODATA_MULTIPLICITY_ZERO_ONE;
			case 1: return ODATA_MULTIPLICITY_ONE;
			case 2: return ODATA_MULTIPLICITY_MANY;
			// Unknown codes fall back, e.g. valueOf(5) gives ODATA_MULTIPLICITY_ZERO_ONE.
			default: return __DEFAULT;
		}
	}
	
	public static final ODataMultiplicity __DEFAULT = ODATA_MULTIPLICITY_ZERO_ONE;
}
