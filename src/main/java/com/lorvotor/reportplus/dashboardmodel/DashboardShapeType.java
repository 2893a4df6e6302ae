/*
 * Gives each dashboard shape a fixed integer code from 0 to 6 (no shape, a circle, four arrows and
 * a dash) and converts codes back to constants.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardShapeType
{
    NONE(0),
    CIRCLE(1),
    ARROW_UP(2),
    ARROW_RIGHT(3),
    ARROW_DOWN(4),
    ARROW_LEFT(5),
    DASH(6);

    private int _value;
    DashboardShapeType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    /**
     * Overloads the built-in valueOf(String); codes outside 0–6, such as 7 or -1, return NONE
     * instead of throwing.
     */
    public static DashboardShapeType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return NONE;
            case 1:
                return CIRCLE;
            case 2:
                return ARROW_UP;
            case 3:
                return ARROW_RIGHT;
            case 4:
                return ARROW_DOWN;
            case 5:
                return ARROW_LEFT;
            case 6:
                return DASH;
            default:
                return __DEFAULT;
        }
    }
    
    public static final DashboardShapeType __DEFAULT = NONE;
}
