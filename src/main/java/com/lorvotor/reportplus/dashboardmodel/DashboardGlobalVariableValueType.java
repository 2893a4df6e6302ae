package com.lorvotor.reportplus.dashboardmodel;

/**
 * Each member stores a fixed integer code. valueOf maps it back and has to list every member's
 * code.
 */
public enum DashboardGlobalVariableValueType
{
	STRING1(0),
	NUMBER(1),
	DATE_TIME(2);

	public static final DashboardGlobalVariableValueType __DEFAULT = STRING1;
    DashboardGlobalVariableValueType(int value) { _value = value; }
	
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
    public static DashboardGlobalVariableValueType valueOf(int value) {
        switch (value) {
            case 0:
                return STRING1;
            case 1:
                return NUMBER;
            case 2:
                return DATE_TIME;
        }
        // Codes other than 0, 1 or 2 yield STRING1, so only listed codes survive a round trip
        // through valueOf.
        return __DEFAULT;
    }
}
