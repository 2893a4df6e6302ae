/*
 * Gives the two tree-map bound colors, green and red, the codes 0 and 1, and maps codes back.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardTreeMapBoundColorType
{
    GREEN(0),
    RED(1);

    private int _value;
    DashboardTreeMapBoundColorType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardTreeMapBoundColorType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return GREEN;
            case 1:
                return RED;
            default:
                // Every code other than 1 decodes to GREEN, including negative ones.
                return __DEFAULT;
        }
    }
    
    public static final DashboardTreeMapBoundColorType __DEFAULT = GREEN;
}
