/*
 * Lists band colors, six colors plus NONE, with codes 0 to 6 that getValue and valueOf(int)
 * convert between.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardBandColorType 
{
	@CSEManagedEnum("Blue")
    BLUE(0),
	@CSEManagedEnum("Green")
    GREEN(1),
	@CSEManagedEnum("Red")
    RED(2),
	@CSEManagedEnum("Yellow")
    YELLOW(3),
	@CSEManagedEnum("Gray")
    GRAY(4),
	@CSEManagedEnum("White")
    WHITE(5),
	@CSEManagedEnum("None")
    NONE(6);

    private int _value;

    DashboardBandColorType(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardBandColorType valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return BLUE;
               case 1: return GREEN;
               case 2: return RED;
               case 3: return YELLOW;
               case 4: return GRAY;
               case 5: return WHITE;
               case 6: return NONE;

            // An unknown code gives BLUE rather than NONE, even though NONE exists as code 6.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardBandColorType __DEFAULT = BLUE;    
}
