package com.lorvotor.reportplus.dashboardmodel;

/**
 * Codes 0 to 10 are assigned explicitly and are not taken from ordinal(). A member added in the
 * middle must keep the existing codes and gain a matching case in valueOf.
 */
public enum DashboardIndicatorVisualizationType
{
	YEAR_TO_DATE_PREVIOUS_YEAR(0),
	QUARTER_TO_DATE_PREVIOUS_QUARTER(1),
	QUARTER_TO_DATE_PREVIOUS_YEAR(2),
	MONTH_TO_DATE_PREVIOUS_MONTH(3),
	MONTH_TO_DATE_PREVIOUS_YEAR(4),
	LAST_YEARS(5),
	LAST_QUARTERS(6),
	LAST_MONTHS(7),
	LAST_DAYS(8),
	LAST_HOURS(9),
	LAST_MINUTES(10);

	public static final DashboardIndicatorVisualizationType __DEFAULT = YEAR_TO_DATE_PREVIOUS_YEAR;
    DashboardIndicatorVisualizationType(int value) { _value = value; }
	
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
    public static DashboardIndicatorVisualizationType valueOf(int value) {
        switch (value) {
            case 0:
                return YEAR_TO_DATE_PREVIOUS_YEAR;
            case 1:
                return QUARTER_TO_DATE_PREVIOUS_QUARTER;
            case 2:
                return QUARTER_TO_DATE_PREVIOUS_YEAR;
            case 3:
                return MONTH_TO_DATE_PREVIOUS_MONTH;
            case 4:
                return MONTH_TO_DATE_PREVIOUS_YEAR;
            case 5:
                return LAST_YEARS;
            case 6:
                return LAST_QUARTERS;
            case 7:
                return LAST_MONTHS;
            case 8:
                return LAST_DAYS;
            case 9:
                return LAST_HOURS;
            case 10:
                return LAST_MINUTES;
        }
        // Any code outside 0 to 10 falls back to YEAR_TO_DATE_PREVIOUS_YEAR. Callers cannot tell a
        // stored default apart from an unrecognised value.
        return __DEFAULT;
    }
}
