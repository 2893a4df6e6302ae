package com.lorvotor.reportplus.dashboardmodel;

/**
 * Codes run contiguously from 0 to 10 in declaration order. getValue reads the stored code, so
 * inserting a member must not renumber the existing ones.
 */
public enum DashboardIndicatorTargetDateFilterType
{
	ALL_TIME(0),
	CUSTOM_RANGE(1),
	YEAR_TO_DATE(2),
	QUARTER_TO_DATE(3),
	MONTH_TO_DATE(4),
	PREVIOUS_YEAR(5),
	PREVIOUS_QUARTER(6),
	PREVIOUS_MONTH(7),
	THIS_YEAR(8),
	THIS_QUARTER(9),
	THIS_MONTH(10);

	public static final DashboardIndicatorTargetDateFilterType __DEFAULT = ALL_TIME;
    DashboardIndicatorTargetDateFilterType(int value) { _value = value; }
	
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
    public static DashboardIndicatorTargetDateFilterType valueOf(int value) {
        switch (value) {
            case 0:
                return ALL_TIME;
            case 1:
                return CUSTOM_RANGE;
            case 2:
                return YEAR_TO_DATE;
            case 3:
                return QUARTER_TO_DATE;
            case 4:
                return MONTH_TO_DATE;
            case 5:
                return PREVIOUS_YEAR;
            case 6:
                return PREVIOUS_QUARTER;
            case 7:
                return PREVIOUS_MONTH;
            case 8:
                return THIS_YEAR;
            case 9:
                return THIS_QUARTER;
            case 10:
                return THIS_MONTH;
        }
        // Codes below 0 or above 10 return ALL_TIME instead of raising an error. A corrupt stored
        // code therefore reads back as the default.
        return __DEFAULT;
    }
}
