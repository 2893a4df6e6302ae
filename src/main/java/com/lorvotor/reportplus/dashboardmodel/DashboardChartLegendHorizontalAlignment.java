/*
 * Lists the horizontal alignment of a chart legend, left, center or right, with codes 0 to 2 that
 * valueOf(int) maps back.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardChartLegendHorizontalAlignment 
{
	@CSEManagedEnum("Left")
    LEFT(0),
	@CSEManagedEnum("Center")
    CENTER(1),
	@CSEManagedEnum("Right")
    RIGHT(2);

    private int _value;

    DashboardChartLegendHorizontalAlignment(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardChartLegendHorizontalAlignment valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return LEFT;
               case 1: return CENTER;
               case 2: return RIGHT;

            // Unknown codes, such as 3, give LEFT.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardChartLegendHorizontalAlignment __DEFAULT = LEFT;    
}
