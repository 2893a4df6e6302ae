/*
 * Lists whether a band value is a percentage or a plain number, with codes 0 and 1;
 * ConditionalFormattingSpec checks the first legacy band against PERCENTAGE to choose its rule
 * input type.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardBandType 
{
	@CSEManagedEnum("Percentage")
    PERCENTAGE(0),
	@CSEManagedEnum("NumberValue")
    NUMBER_VALUE(1);

    private int _value;

    DashboardBandType(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardBandType valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return PERCENTAGE;
               case 1: return NUMBER_VALUE;

            default: return __DEFAULT;
        }
    }
    
    public static final DashboardBandType __DEFAULT = PERCENTAGE;    
}
