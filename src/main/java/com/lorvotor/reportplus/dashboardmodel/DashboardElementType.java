package com.lorvotor.reportplus.dashboardmodel;

/**
 Specifies the element type.
 */
public enum DashboardElementType
{
    /**
     The field is of type normal field.
     */
    FIELD(0),

    /**
     The field is of type additional table.
     */
    ADDITIONAL_TABLE(1),

    /**
     The field is of type service additional table.
     */
    SERVICE_ADDITIONAL_TABLE(2),

    /**
     The field is of type binding.
     */
    BINDING(3),

    /**
     The field is of type measure column.
     */
    MEASURE_COLUMN(4);
    
    /**
     The DashboardElementType default value.
     */
    public static final DashboardElementType __DEFAULT = DashboardElementType.FIELD;
 
    private int _value;

    private DashboardElementType(int value)
    {
        this._value = value;
    }

    public int getValue()
    {
        return _value;
    }

    /**
     * Maps codes 0 to 4 to their element types. Any other code returns FIELD, the same as
     * __DEFAULT, so callers get a normal field rather than an exception for an unknown code.
     */
    public static DashboardElementType valueOf(int value)
    {
        switch(value)
        {
        case 0:
            return FIELD;
        case 1:
            return ADDITIONAL_TABLE;
        case 2:
            return SERVICE_ADDITIONAL_TABLE;
        case 3:
            return BINDING;
        case 4:
            return MEASURE_COLUMN;
        default:
            return FIELD;
        }
    }
}
