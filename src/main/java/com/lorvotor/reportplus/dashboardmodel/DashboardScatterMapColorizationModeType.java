/*
 * Maps the three scatter-map colorization modes to the integer codes 0–2 that store them, and maps
 * codes back; valueOf(int) turns any other code into SINGLE.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardScatterMapColorizationModeType
{
    SINGLE(0),
    RANGE(1),
    CONDITIONAL_FORMATTING(2);

    private int _value;
    DashboardScatterMapColorizationModeType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    /**
     * Overloads the built-in valueOf(String) with a lookup by stored code.
     */
    public static DashboardScatterMapColorizationModeType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return SINGLE;
            case 1:
                return RANGE;
            case 2:
                return CONDITIONAL_FORMATTING;
            default:
                return __DEFAULT;
        }
    }
    
    /**
     * Fallback for unknown codes in valueOf; for example, valueOf(5) returns SINGLE.
     */
    public static final DashboardScatterMapColorizationModeType __DEFAULT = SINGLE;
}
