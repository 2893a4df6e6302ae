package com.lorvotor.reportplus.dashboardmodel;

/**
 * Each member keeps a fixed integer code. valueOf must list the code of every member for the round
 * trip to hold.
 */
public enum DashboardLabelDisplayMode
{
	PERCENTAGE(0),
	VALUE(1),
	VALUE_AND_PERCENTAGE(2);

	public static final DashboardLabelDisplayMode __DEFAULT = PERCENTAGE;
    DashboardLabelDisplayMode(int value) { _value = value; }
	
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
    public static DashboardLabelDisplayMode valueOf(int value) {
        switch (value) {
            case 0:
                return PERCENTAGE;
            case 1:
                return VALUE;
            case 2:
                return VALUE_AND_PERCENTAGE;
        }
        // Codes other than 0, 1 or 2 return PERCENTAGE rather than failing.
        return __DEFAULT;
    }
}
