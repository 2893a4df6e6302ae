/*
 * Maps the time rule kinds none, custom range and all time to the codes 0–2 and back.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardTimeRuleType
{
    NONE(0),
    CUSTOM_RANGE(1),
    ALL_TIME(2);

    private int _value;
    DashboardTimeRuleType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardTimeRuleType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return NONE;
            case 1:
                return CUSTOM_RANGE;
            case 2:
                return ALL_TIME;
            default:
                // Any other code, for example 3, returns NONE rather than throwing.
                return __DEFAULT;
        }
    }
    
    public static final DashboardTimeRuleType __DEFAULT = NONE;
}
