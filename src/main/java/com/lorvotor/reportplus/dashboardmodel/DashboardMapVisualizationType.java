package com.lorvotor.reportplus.dashboardmodel;

/**
 * Each member stores a fixed integer code. valueOf maps it back and needs a case for any new
 * member.
 */
public enum DashboardMapVisualizationType
{
	STANDARD(0),
	SATELLITE(1),
	HYBRID(2);

	public static final DashboardMapVisualizationType __DEFAULT = STANDARD;
    DashboardMapVisualizationType(int value) { _value = value; }
	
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
    public static DashboardMapVisualizationType valueOf(int value) {
        switch (value) {
            case 0:
                return STANDARD;
            case 1:
                return SATELLITE;
            case 2:
                return HYBRID;
        }
        // Unrecognised codes return STANDARD, so an invalid stored value reads back as the
        // default.
        return __DEFAULT;
    }
}
