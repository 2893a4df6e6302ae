/*
 * Numbers eight string-matching operators from 0 to 7, including the emptiness tests EMPTY and
 * NOT_EMPTY, and converts stored codes back to operators.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardStringRuleOperator
{
    /**
     * Codes here start with EQUALS at 0, whereas DashboardStringRuleType starts with NONE at 0 and
     * puts EQUALS at 1, so a code must be read with the enum it was written from.
     */
    EQUALS(0),
    NOT_EQUALS(1),
    CONTAINS(2),
    NOT_CONTAINS(3),
    STARTS_WITH(4),
    ENDS_WITH(5),
    EMPTY(6),
    NOT_EMPTY(7);

    private int _value;
    DashboardStringRuleOperator(int value)
    {
        this._value = value;
    }
    
    public int getValue() { return this._value; }

    public static DashboardStringRuleOperator valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return EQUALS;
            case 1:
                return NOT_EQUALS;
            case 2:
                return CONTAINS;
            case 3:
                return NOT_CONTAINS;
            case 4:
                return STARTS_WITH;
            case 5:
                return ENDS_WITH;
            case 6:
                return EMPTY;
            case 7:
                return NOT_EMPTY;
            default:
                // Unknown codes, such as 8, become EQUALS.
                return __DEFAULT;
        }
    }
    
    public static final DashboardStringRuleOperator __DEFAULT = EQUALS;
}
