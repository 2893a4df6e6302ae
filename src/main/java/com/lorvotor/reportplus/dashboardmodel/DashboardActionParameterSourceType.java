/*
 * Lists where an action parameter takes its value from: a column, a literal or a global filter,
 * each with an int code; valueOf(int) turns a code back into its constant.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardActionParameterSourceType 
{
	@CSEManagedEnum("Column")
    COLUMN(0),
	@CSEManagedEnum("Literal")
    LITERAL(1),
	@CSEManagedEnum("GlobalFilter")
    GLOBAL_FILTER(2);

    private int _value;

    DashboardActionParameterSourceType(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardActionParameterSourceType valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return COLUMN;
               case 1: return LITERAL;
               case 2: return GLOBAL_FILTER;

            // Unknown codes map to COLUMN.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardActionParameterSourceType __DEFAULT = COLUMN;    
}
