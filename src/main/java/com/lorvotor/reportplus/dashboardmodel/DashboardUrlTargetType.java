/*
 * Maps the URL target choices BLANK and SELF to the codes 0 and 1, and back.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardUrlTargetType
{
    BLANK(0),
    SELF(1);

    private int _value;
    DashboardUrlTargetType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardUrlTargetType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return BLANK;
            case 1:
                return SELF;
            default:
                // Every code except 1 decodes to BLANK.
                return __DEFAULT;
        }
    }
    
    public static final DashboardUrlTargetType __DEFAULT = BLANK;
}
