/*
 * Numbers the trendline options from 0 to 12 and converts stored codes back to them. The options
 * are NONE, seven curve fits from linear to power law, and five averaging kinds.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardTrendlineType
{
    NONE(0),
    LINEAR_FIT(1),
    QUADRATIC_FIT(2),
    CUBIC_FIT(3),
    QUARTIC_FIT(4),
    LOGARITHMIC_FIT(5),
    EXPONENTIAL_FIT(6),
    POWER_LAW_FIT(7),
    SIMPLE_AVERAGE(8),
    EXPONENTIAL_AVERAGE(9),
    MODIFIED_AVERAGE(10),
    CUMULATIVE_AVERAGE(11),
    /**
     * A new constant needs a matching case in valueOf; otherwise its code decodes as NONE.
     */
    WEIGHTED_AVERAGE(12);

    private int _value;
    DashboardTrendlineType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardTrendlineType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return NONE;
            case 1:
                return LINEAR_FIT;
            case 2:
                return QUADRATIC_FIT;
            case 3:
                return CUBIC_FIT;
            case 4:
                return QUARTIC_FIT;
            case 5:
                return LOGARITHMIC_FIT;
            case 6:
                return EXPONENTIAL_FIT;
            case 7:
                return POWER_LAW_FIT;
            case 8:
                return SIMPLE_AVERAGE;
            case 9:
                return EXPONENTIAL_AVERAGE;
            case 10:
                return MODIFIED_AVERAGE;
            case 11:
                return CUMULATIVE_AVERAGE;
            case 12:
                return WEIGHTED_AVERAGE;
            default:
                // Codes above 12 or below 0, for example 13, return NONE and decode the same as
                // code 0.
                return __DEFAULT;
        }
    }
    
    public static final DashboardTrendlineType __DEFAULT = NONE;
}
