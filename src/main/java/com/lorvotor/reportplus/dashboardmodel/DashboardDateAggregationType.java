package com.lorvotor.reportplus.dashboardmodel;

/**
 Specifies the date aggregation type.
 */
public enum DashboardDateAggregationType
{
    /**
     The DateAggregation is based on Year.
     */
    YEAR(0),

    /**
     The DateAggregation is based on Semester.
     */
    SEMESTER(1),

    /**
     The DateAggregation is based on Quarter.
     */
    QUARTER(2),

    /**
     The DateAggregation is based on Month.
     */
    MONTH(3),

    /**
     The DateAggregation is based on Week.
     */
    WEEK(4),

    /**
     The DateAggregation is based on Day.
     */
    DAY(5),

    /**
     The DateAggregation is based on Hour.
     */
    HOUR(6),

    /**
     The DateAggregation is based on Minute.
     */
    MINUTE(7);
    
    /**
     The DashboardDateAggregationType default value.
     */
    public static final DashboardDateAggregationType __DEFAULT = DashboardDateAggregationType.YEAR;
   
    private int _value;

    /**
     * The code is fixed per constant and follows declaration order, YEAR 0 through MINUTE 7, so a
     * new constant should take the next free code.
     */
    private DashboardDateAggregationType(int value)
    {
        this._value = value;
    }

    public int getValue()
    {
        return _value;
    }

    /**
     * Codes outside 0..7 fall back to YEAR, the same as __DEFAULT, so an unrecognized code never
     * throws.
     */
    public static DashboardDateAggregationType valueOf(int value)
    {
        switch(value)
        {
        case 0:
            return YEAR;
        case 1:
            return SEMESTER;
        case 2:
            return QUARTER;
        case 3:
            return MONTH;
        case 4:
            return WEEK;
        case 5:
            return DAY;
        case 6:
            return HOUR;
        case 7:
            return MINUTE;
        default:
            return YEAR;
        }
    }
}
