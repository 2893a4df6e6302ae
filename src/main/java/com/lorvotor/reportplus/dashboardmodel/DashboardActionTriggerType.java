/*
 * Lists what triggers an action, selecting a row or maximizing, with codes 0 and 1 that getValue
 * and valueOf(int) convert between.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardActionTriggerType 
{
	@CSEManagedEnum("SelectRow")
    SELECT_ROW(0),
	@CSEManagedEnum("Maximize")
    MAXIMIZE(1);

    private int _value;

    DashboardActionTriggerType(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardActionTriggerType valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return SELECT_ROW;
               case 1: return MAXIMIZE;

            // Any other code, for example 2 or -1, gives SELECT_ROW.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardActionTriggerType __DEFAULT = SELECT_ROW;
}
