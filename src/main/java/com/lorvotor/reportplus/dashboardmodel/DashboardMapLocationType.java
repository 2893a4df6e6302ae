package com.lorvotor.reportplus.dashboardmodel;

/**
 * Integer codes are explicit, so reordering members leaves getValue unchanged. The valueOf switch
 * must still list every code.
 */
public enum DashboardMapLocationType
{
	GEOCODING(0),
	LATITUDE_LONGITUDE_SINGLE_FIELD(1),
	LATITUDE_LONGITUDE_FIELDS(2);

	public static final DashboardMapLocationType __DEFAULT = GEOCODING;
    DashboardMapLocationType(int value) { _value = value; }
	
    private int _value;

	 /**
     * Gets the underlying value of enum value
     * 
     * @return The enum value
     */
    public int getValue() { return _value; }

    /**
     * Returns the enum value depending on the value passed
     * 
     * @param value The underlying value to map to the enum
     * @return An enum member that maps to the value passed in
     */
    public static DashboardMapLocationType valueOf(int value) {
        switch (value) {
            case 0:
                return GEOCODING;
            case 1:
                return LATITUDE_LONGITUDE_SINGLE_FIELD;
            case 2:
                return LATITUDE_LONGITUDE_FIELDS;
        }
        // Codes outside 0 to 2, including negatives, fall back to GEOCODING without any error.
        return __DEFAULT;
    }
}
