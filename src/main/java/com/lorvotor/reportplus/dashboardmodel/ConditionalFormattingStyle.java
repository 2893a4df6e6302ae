/*
 * Lists the formatting styles a conditional formatting spec can use, each tied to an int code from
 * 0 to 3; valueOf(int) maps a code back to its constant.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum ConditionalFormattingStyle 
{
	@CSEManagedEnum("None")
    NONE(0),
	@CSEManagedEnum("Rules")
    RULES(1),
	@CSEManagedEnum("Scales")
    SCALES(2),
	@CSEManagedEnum("Bars")
    BARS(3);

    private int _value;

    ConditionalFormattingStyle(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static ConditionalFormattingStyle valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return NONE;
               case 1: return RULES;
               case 2: return SCALES;
               case 3: return BARS;

            // Any code outside 0 to 3 falls back to NONE.
            default: return __DEFAULT;
        }
    }
    
    public static final ConditionalFormattingStyle __DEFAULT = NONE;    
}
