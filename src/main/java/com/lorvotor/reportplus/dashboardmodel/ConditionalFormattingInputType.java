/*
 * Conditional formatting input kinds, each carrying a fixed int from 0 to 4; valueOf(int) maps the
 * int back, and any other number, such as 7, yields __DEFAULT, which is PERCENTAGE.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum ConditionalFormattingInputType
{
    PERCENTAGE(0),
    NUMBER_VALUE(1),
    STRING_VALUE(2),
    DATE_VALUE(3),
    FIELD(4);

    private int _value;
    ConditionalFormattingInputType(int value)
    {
        _value = value;
    }
    
    public int getValue()
    {
        return _value;
    }

    public static ConditionalFormattingInputType valueOf(int value)
    {
        switch (value)
        {
            case 0: return PERCENTAGE;
            case 1: return NUMBER_VALUE;
            case 2: return STRING_VALUE;
            case 3: return DATE_VALUE;
            case 4: return FIELD;
        }
        return __DEFAULT;
    }
    
    public static final ConditionalFormattingInputType __DEFAULT = PERCENTAGE;

}
