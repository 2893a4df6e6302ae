package com.lorvotor.reportplus.dashboardmodel;

/**
 * Each member keeps an explicit integer code, and getValue returns that stored code rather than
 * ordinal(). A new member needs its own case in valueOf.
 */
public enum DashboardGaugeViewType
{
	CIRCULAR(0),
	LINEAR(1),
	SINGLE_VALUE(2),
	BULLET_GRAPH(3);

	public static final DashboardGaugeViewType __DEFAULT = CIRCULAR;
    DashboardGaugeViewType(int value) { _value = value; }
	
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
    public static DashboardGaugeViewType valueOf(int value) {
        switch (value) {
            case 0:
                return CIRCULAR;
            case 1:
                return LINEAR;
            case 2:
                return SINGLE_VALUE;
            case 3:
                return BULLET_GRAPH;
        }
        // Codes outside 0 to 3, including negatives, fall back to CIRCULAR rather than raising an
        // error.
        return __DEFAULT;
    }
}
