/*
 * Pairs each data type with a fixed integer code, which getValue reads and valueOf reverses.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardDataType
{
    STRING1(0),

    NUMBER(1),

    DATE(2),

    DATE_TIME(3),

    TIME(4),

    BOOLEAN1(5);
    
    public static final DashboardDataType __DEFAULT = DashboardDataType.STRING1;
    
    private int _value;

    private DashboardDataType(int value)
    {
        this._value = value;
    }

    public int getValue()
    {
        return _value;
    }

    /**
     * Adds a lookup by code alongside the built-in name lookup valueOf(String); valueOf(3) returns
     * DATE_TIME.
     */
    public static DashboardDataType valueOf(int value)
    {
        switch(value)
        {
        case 0:
            return STRING1;
        case 1:
            return NUMBER;
        case 2:
            return DATE;
        case 3:
            return DATE_TIME;
        case 4:
            return TIME;
        case 5:
            return BOOLEAN1;
        // Unknown codes such as -1 or 6 yield STRING1, matching __DEFAULT.
        default:
            return STRING1;
        }
    }
}
