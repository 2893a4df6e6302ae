/*
 * Lists the two action targets, opening a dashboard or opening a URL, with codes 0 and 1 that
 * getValue and valueOf(int) convert between.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardActionTargetType 
{
	@CSEManagedEnum("OpenDashboard")
    OPEN_DASHBOARD(0),
	@CSEManagedEnum("OpenUrl")
    OPEN_URL(1);

    private int _value;

    DashboardActionTargetType(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardActionTargetType valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return OPEN_DASHBOARD;
               case 1: return OPEN_URL;

            // Any code other than 0 or 1 gives OPEN_DASHBOARD.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardActionTargetType __DEFAULT = OPEN_DASHBOARD;    
}
