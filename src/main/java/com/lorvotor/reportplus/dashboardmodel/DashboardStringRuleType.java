/*
 * Numbers string rule types from 0 to 6, with NONE at 0 followed by six matching kinds, and maps
 * stored codes back. Unlike DashboardStringRuleOperator, it has no emptiness tests.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardStringRuleType
{
    NONE(0),
    EQUALS(1),
    NOT_EQUALS(2),
    CONTAINS(3),
    NOT_CONTAINS(4),
    STARTS_WITH(5),
    ENDS_WITH(6);

    private int _value;
    DashboardStringRuleType(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardStringRuleType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return NONE;
            case 1:
                return EQUALS;
            case 2:
                return NOT_EQUALS;
            case 3:
                return CONTAINS;
            case 4:
                return NOT_CONTAINS;
            case 5:
                return STARTS_WITH;
            case 6:
                return ENDS_WITH;
            default:
                // Unknown codes such as 7 fall back to NONE, while 7 is NOT_EMPTY in
                // DashboardStringRuleOperator, so mixing the two enums changes the meaning.
                return __DEFAULT;
        }
    }
    
    public static final DashboardStringRuleType __DEFAULT = NONE;
}
