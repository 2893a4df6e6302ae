/*
 * Assigns the five XMLA element kinds (dimension, level, hierarchy, member and set) the codes 0–4,
 * and maps codes back to them.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardXmlaElementType
{
    DIMENSION(0),
    LEVEL(1),
    HIERARCHY(2),
    MEMBER(3),
    SET(4);

    private int _value;
    DashboardXmlaElementType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardXmlaElementType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return DIMENSION;
            case 1:
                return LEVEL;
            case 2:
                return HIERARCHY;
            case 3:
                return MEMBER;
            case 4:
                return SET;
            default:
                // Codes outside 0–4, for example 5, fall back to DIMENSION, the same result as
                // code 0.
                return __DEFAULT;
        }
    }
    
    public static final DashboardXmlaElementType __DEFAULT = DIMENSION;
}
