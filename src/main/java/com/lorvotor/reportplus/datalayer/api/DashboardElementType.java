/*
 * Maps dashboard element kinds to the fixed integer codes 0 to 4 and back again.
 */
package com.lorvotor.reportplus.datalayer.api;

public enum DashboardElementType
{
    FIELD(0),
    ADDITIONAL_TABLE(1),
    SERVICE_ADDITIONAL_TABLE(2),
    BINDING(3),
    MEASURE_COLUMN(4);

    private int _value;
    public static final DashboardElementType __DEFAULT = FIELD;

    DashboardElementType(int value)
    {
        _value = value;
    }

    public int getValue(){
        return _value;
    }

    /**
     * Example: valueOf(3) gives BINDING. Any code outside 0 to 4, such as valueOf(7) or
     * valueOf(-1), falls to __DEFAULT, which is FIELD, so an unknown code never raises an error.
     */
    public static DashboardElementType valueOf(int value)
    {
        switch(value)
        {
            case 0: return FIELD;
            case 1: return ADDITIONAL_TABLE;
            case 2: return SERVICE_ADDITIONAL_TABLE;
            case 3: return BINDING;
            case 4: return MEASURE_COLUMN;
            default: return __DEFAULT;
        }
    }
}
