package com.lorvotor.reportplus.dashboardmodel;

/**
 * The integer codes are stored explicitly, so reordering members keeps getValue stable. The
 * valueOf switch must stay in step.
 */
public enum DashboardHeatMapLocationType
{
	LATITUDE_LONGITUDE_SINGLE_FIELD(0),
	LATITUDE_LONGITUDE_FIELDS(1);

	public static final DashboardHeatMapLocationType __DEFAULT = LATITUDE_LONGITUDE_SINGLE_FIELD;
    DashboardHeatMapLocationType(int value) { _value = value; }
	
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
    public static DashboardHeatMapLocationType valueOf(int value) {
        switch (value) {
            case 0:
                return LATITUDE_LONGITUDE_SINGLE_FIELD;
            case 1:
                return LATITUDE_LONGITUDE_FIELDS;
        }
        // Only 0 and 1 are recognised. Every other code maps to LATITUDE_LONGITUDE_SINGLE_FIELD
        // without any error.
        return __DEFAULT;
    }
}
