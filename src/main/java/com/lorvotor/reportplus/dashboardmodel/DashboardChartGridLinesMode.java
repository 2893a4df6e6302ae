/*
 * Lists which chart grid lines are drawn, none, horizontal, vertical or both, with codes 0 to 3;
 * getValue returns the code and valueOf(int) maps it back.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardChartGridLinesMode 
{
	@CSEManagedEnum("None")
    NONE(0),
	@CSEManagedEnum("Horizontal")
    HORIZONTAL(1),
	@CSEManagedEnum("Vertical")
    VERTICAL(2),
	/**
	* Specifies that both horizontal and vertical grid lines within a chart will be displayed.
	 */
	@CSEManagedEnum("Both")
    BOTH(3);

    private int _value;

    DashboardChartGridLinesMode(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardChartGridLinesMode valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return NONE;
               case 1: return HORIZONTAL;
               case 2: return VERTICAL;
               case 3: return BOTH;

            // Any code outside 0 to 3 falls back to NONE.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardChartGridLinesMode __DEFAULT = NONE;    
}
