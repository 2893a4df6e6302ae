/*
 * Encodes the tree-map coloring choice, single color or gradient, as 0 or 1, and decodes stored
 * codes.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardTreeMapColorType
{
    SINGLE_COLOR(0),
    GRADIENT(1);

    private int _value;
    DashboardTreeMapColorType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardTreeMapColorType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return SINGLE_COLOR;
            case 1:
                return GRADIENT;
            default:
                // Any code other than 1, for example 2, reads as SINGLE_COLOR.
                return __DEFAULT;
        }
    }
    
    public static final DashboardTreeMapColorType __DEFAULT = SINGLE_COLOR;
}
