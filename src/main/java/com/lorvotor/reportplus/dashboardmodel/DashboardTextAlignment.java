/*
 * Encodes text alignment as integer codes, with INHERIT at 0 followed by left, center and right,
 * and decodes them back.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardTextAlignment
{
    INHERIT(0),
    LEFT(1),
    CENTER(2),
    RIGHT(3);

    private int _value;
    DashboardTextAlignment(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardTextAlignment valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return INHERIT;
            case 1:
                return LEFT;
            case 2:
                return CENTER;
            case 3:
                return RIGHT;
            default:
                // Codes outside 0–3 fall back to INHERIT, the same constant as code 0.
                return __DEFAULT;
        }
    }
    
    public static final DashboardTextAlignment __DEFAULT = INHERIT;
}
