/*
 * Lists what a chart's center label shows, nothing, the label, the value or both, with codes 0 to
 * 3 that valueOf(int) converts back.
 */
package com.lorvotor.reportplus.dashboardmodel;

@JavaCSEManaged
public enum DashboardChartCenterLabelMode 
{
	@CSEManagedEnum("None")
    NONE(0),
	@CSEManagedEnum("Label")
    LABEL(1),
	@CSEManagedEnum("Value")
    VALUE(2),
	@CSEManagedEnum("LabelValue")
	LABEL_VALUE(3);

    private int _value;

    DashboardChartCenterLabelMode(int Value) { this._value = Value; }

    public int getValue() { return _value; }

    public static DashboardChartCenterLabelMode valueOf(int value) 
    { 
        switch (value)
        {
               case 0: return NONE;
               case 1: return LABEL;
               case 2: return VALUE;
               case 3: return LABEL_VALUE;

            // Unknown codes, such as 4, give NONE.
            default: return __DEFAULT;
        }
    }
    
    public static final DashboardChartCenterLabelMode __DEFAULT = NONE;    
}
