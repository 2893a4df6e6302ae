/*
 * Assigns the three tree-map layout kinds the codes 0–2 and converts codes back, defaulting to
 * SQUARIFIED.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardTreeMapLayoutEnumType
{
    SQUARIFIED(0),
    SLICE_AND_DICE(1),
    STRIP(2);

    private int _value;
    DashboardTreeMapLayoutEnumType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardTreeMapLayoutEnumType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return SQUARIFIED;
            case 1:
                return SLICE_AND_DICE;
            case 2:
                return STRIP;
            default:
                // Codes outside 0–2 return SQUARIFIED, the same result as code 0, so after
                // decoding an unknown code cannot be told apart from 0.
                return __DEFAULT;
        }
    }
    
    public static final DashboardTreeMapLayoutEnumType __DEFAULT = SQUARIFIED;
}
