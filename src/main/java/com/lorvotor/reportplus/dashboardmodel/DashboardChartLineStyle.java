/*
 * Lists chart line dash patterns, from dashed and solid to dotted and dash-dot combinations, with
 * codes 0 to 4 for getValue and valueOf(int).
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardChartLineStyle 
{
	@CSEManagedEnum("Dashed")
    DASHED(0),
	@CSEManagedEnum("Solid")
    SOLID(1),
	@CSEManagedEnum("Dotted")
    DOTTED(2),
	@CSEManagedEnum("DashDot")
    DASH_DOT(3),
	@CSEManagedEnum("DashDotDot")
    DASH_DOT_DOT(4);

    private int _value;

    DashboardChartLineStyle(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardChartLineStyle valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return DASHED;
               case 1: return SOLID;
               case 2: return DOTTED;
               case 3: return DASH_DOT;
               case 4: return DASH_DOT_DOT;

            // Unknown codes give DASHED, which is code 0, not SOLID.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardChartLineStyle __DEFAULT = DASHED;    
}
