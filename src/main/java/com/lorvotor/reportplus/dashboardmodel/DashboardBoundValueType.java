/*
 * Lists how a bound is given, as a fixed number or as the lowest or highest value, with codes 0 to
 * 2 that getValue and valueOf(int) convert between.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardBoundValueType 
{
	@CSEManagedEnum("NumberValue")
    NUMBER_VALUE(0),
	@CSEManagedEnum("LowestValue")
    LOWEST_VALUE(1),
	@CSEManagedEnum("HighestValue")
    HIGHEST_VALUE(2);

    private int _value;

    DashboardBoundValueType(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardBoundValueType valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return NUMBER_VALUE;
               case 1: return LOWEST_VALUE;
               case 2: return HIGHEST_VALUE;

            // Other codes give NUMBER_VALUE.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardBoundValueType __DEFAULT = NUMBER_VALUE;    
}
