package com.lorvotor.reportplus.dashboardmodel;

/**
 Specifies the date rule type.
 */
public enum DashboardDateRuleType
{
    /**
     None.
     */
    NONE(0),

    /**
     The date rule 'CustomRange'.
     */
    CUSTOM_RANGE(1),

    /**
     The date rule 'LastWeek'.
     */
    LAST_WEEK(2),

    /**
     The date rule 'LastMonth'.
     */
    LAST_MONTH(3),

    /**
     The date rule 'LastYear'.
     */
    LAST_YEAR(4),

    /**
     The date rule 'YearToDate'.
     */
    YEAR_TO_DATE(5),

    /**
     The date rule 'QuarterToDate'.
     */
    QUARTER_TO_DATE(6),

    /**
     The date rule 'MonthToDate'.
     */
    MONTH_TO_DATE(7),

    /**
     The date rule 'AllTime'.
     */
    ALL_TIME(8),

    /**
     The date rule 'Yesterday'.
     */
    YESTERDAY(9),

    /**
     The date rule 'Today'.
     */
    TODAY(10),

    /**
     The date rule 'ThisMonth'.
     */
    THIS_MONTH(11),

    /**
     The date rule 'ThisQuarter'.
     */
    THIS_QUARTER(12),

    /**
     The date rule 'ThisYear'.
     */
    THIS_YEAR(13),

    /**
     The date rule 'PreviousMonth'.
     */
    PREVIOUS_MONTH(14),

    /**
     The date rule 'PreviousQuarter'.
     */
    PREVIOUS_QUARTER(15),

    /**
     The date rule 'PreviousYear'.
     */
    PREVIOUS_YEAR(16),

    /**
     The date rule 'NextMonth'.
     */
    NEXT_MONTH(17),

    /**
     The date rule 'NextQuarter'.
     */
    NEXT_QUARTER(18),

    /**
     The date rule 'NextYear'.
     */
    NEXT_YEAR(19),

    /**
     The date rule 'TrailingTwelveMonths'.
     */
    TRAILING_TWELVE_MONTHS(20),

    /**
     The date rule 'CustomRule'.
     */
    CUSTOM_RULE(21);

    /**
     The DashboardDateRuleType default value.
     */
    public static final DashboardDateRuleType __DEFAULT = DashboardDateRuleType.NONE;
    
    private int _value;

    /**
     * Each code equals the constant's declaration position, from NONE at 0 to CUSTOM_RULE at 21.
     * Changing a code changes which rule a given number resolves to in valueOf.
     */
    private DashboardDateRuleType(int value)
    {
        this._value = value;
    }

    public int getValue()
    {
        return _value;
    }

    /**
     * Converts an integer code back to a date rule. Unknown codes, such as 22 or -1, return NONE,
     * so an unrecognized rule reads as no rule rather than raising an error. The switch must list
     * every constant, because a constant left out here can never be produced from its code.
     */
    public static DashboardDateRuleType valueOf(int value)
    {
        switch(value)
        {
        case 0:
            return NONE;
        case 1:
            return CUSTOM_RANGE;
        case 2:
            return LAST_WEEK;
        case 3:
            return LAST_MONTH;
        case 4:
            return LAST_YEAR;
        case 5:
            return YEAR_TO_DATE;
        case 6:
            return QUARTER_TO_DATE;
        case 7:
            return MONTH_TO_DATE;
        case 8:
            return ALL_TIME;
        case 9:
            return YESTERDAY;
        case 10:
            return TODAY;
        case 11:
            return THIS_MONTH;
        case 12:
            return THIS_QUARTER;
        case 13:
            return THIS_YEAR;
        case 14:
            return PREVIOUS_MONTH;
        case 15:
            return PREVIOUS_QUARTER;
        case 16:
            return PREVIOUS_YEAR;
        case 17:
            return NEXT_MONTH;
        case 18:
            return NEXT_QUARTER;
        case 19:
            return NEXT_YEAR;
        case 20:
            return TRAILING_TWELVE_MONTHS;
        case 21:
            return CUSTOM_RULE;
        // This fallback and __DEFAULT both name NONE; update them together.
        default:
            return NONE;
        }
    }
}
