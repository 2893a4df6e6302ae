package com.lorvotor.reportplus.dashboardmodel;

/**
 * Each member has a fixed integer code, independent of declaration order. valueOf needs a case for
 * any new member.
 */
public enum DashboardIndicatorDifferenceMode
{
	PERCENTAGE(0),
	VALUE(1),
	VALUE_AND_PERCENTAGE(2);

	public static final DashboardIndicatorDifferenceMode __DEFAULT = PERCENTAGE;
    DashboardIndicatorDifferenceMode(int value) { _value = value; }
	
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
    public static DashboardIndicatorDifferenceMode valueOf(int value) {
        switch (value) {
            case 0:
                return PERCENTAGE;
            case 1:
                return VALUE;
            case 2:
                return VALUE_AND_PERCENTAGE;
        }
        // Codes outside 0 to 2 return PERCENTAGE rather than failing, so invalid input reads back
        // as the default.
        return __DEFAULT;
    }
}
