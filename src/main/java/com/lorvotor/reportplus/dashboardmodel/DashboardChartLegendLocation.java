/*
 * Lists where a chart legend sits, top or bottom, with codes 0 and 1; valueOf(int) maps any other
 * code to TOP.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardChartLegendLocation
{
	@CSEManagedEnum("Top")
    TOP(0),
	@CSEManagedEnum("Bottom")
    BOTTOM(1);

    private int _value;

    DashboardChartLegendLocation(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardChartLegendLocation valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return TOP;
               case 1: return BOTTOM;

            default: return __DEFAULT;
        }
    }
    
    public static final DashboardChartLegendLocation __DEFAULT = TOP;    
}
