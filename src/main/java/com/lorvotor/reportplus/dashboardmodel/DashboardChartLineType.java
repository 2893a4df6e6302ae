/*
 * Lists what a chart line is based on: nothing, the data, a fixed value, or the highest, lowest or
 * average value, with codes 0 to 5 that getValue and valueOf(int) convert between.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardChartLineType 
{
	@CSEManagedEnum("None")
    NONE(0),
	@CSEManagedEnum("Data")
    DATA(1),
	@CSEManagedEnum("FixedValue")
    FIXED_VALUE(2),
	@CSEManagedEnum("Highest")
    HIGHEST(3),
	@CSEManagedEnum("Lowest")
    LOWEST(4),
	@CSEManagedEnum("Average")
    AVERAGE(5);

    private int _value;

    DashboardChartLineType(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardChartLineType valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return NONE;
               case 1: return DATA;
               case 2: return FIXED_VALUE;
               case 3: return HIGHEST;
               case 4: return LOWEST;
               case 5: return AVERAGE;

            // Codes outside 0 to 5 give NONE.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardChartLineType __DEFAULT = NONE;    
}
