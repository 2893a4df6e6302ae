package com.lorvotor.reportplus.dashboardmodel;

/**
 * Codes are fixed per member and are not derived from declaration order. valueOf must gain a case
 * for any member that is added.
 */
public enum DashboardGlobalFilterBindingOperatorType
{
	EQUALS(0),
	CONTAINS(1),
	BETWEEN(2);

	public static final DashboardGlobalFilterBindingOperatorType __DEFAULT = EQUALS;
    DashboardGlobalFilterBindingOperatorType(int value) { _value = value; }
	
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
    public static DashboardGlobalFilterBindingOperatorType valueOf(int value) {
        switch (value) {
            case 0:
                return EQUALS;
            case 1:
                return CONTAINS;
            case 2:
                return BETWEEN;
        }
        // Any unrecognised code silently becomes EQUALS, so a bad stored value reads back as the
        // default.
        return __DEFAULT;
    }
}
