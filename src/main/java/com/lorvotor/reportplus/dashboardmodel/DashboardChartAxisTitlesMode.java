/*
 * Lists which chart axis titles are shown: none, X only, Y only or both, with codes 0 to 3.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardChartAxisTitlesMode 
{
	@CSEManagedEnum("None")
    NONE(0),
	@CSEManagedEnum("XAxis")
    XAXIS(1),
	@CSEManagedEnum("YAxis")
    YAXIS(2),
	/**
	* Specifies that both the X axis and Y axis titles within a chart will be displayed.
	 */
	@CSEManagedEnum("Both")
    BOTH(3);

    private int _value;

    /**
     * The code passed here is what getValue returns and what valueOf(int) switches on.
     */
    DashboardChartAxisTitlesMode(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardChartAxisTitlesMode valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return NONE;
               case 1: return XAXIS;
               case 2: return YAXIS;
               case 3: return BOTH;

            // Codes outside 0 to 3 give NONE.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardChartAxisTitlesMode __DEFAULT = NONE;    
}
