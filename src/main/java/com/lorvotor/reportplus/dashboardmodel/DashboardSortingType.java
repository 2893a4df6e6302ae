/*
 * Gives the sort options none, ascending and descending the integer codes 0, 1 and 2, and maps
 * codes back to them.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardSortingType
{
    NONE(0),
    ASC(1),
    DESC(2);

    private int _value;
    DashboardSortingType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardSortingType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return NONE;
            case 1:
                return ASC;
            case 2:
                return DESC;
            default:
                // Any other code, for example 3, is read as NONE.
                return __DEFAULT;
        }
    }
    
    public static final DashboardSortingType __DEFAULT = NONE;
}
