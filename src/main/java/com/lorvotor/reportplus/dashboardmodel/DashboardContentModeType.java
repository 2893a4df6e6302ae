/*
 * Maps content modes to fixed integer codes and back, so a mode can be stored as a number.
 */
package com.lorvotor.reportplus.dashboardmodel;

public enum DashboardContentModeType
{
	ASPECT_FIT(0),
	ASPECT_FILL(1),
	FULL_SIZE(2);
    
    public static final DashboardContentModeType __DEFAULT = DashboardContentModeType.ASPECT_FIT;
    
	private int _value;
	
	private DashboardContentModeType(int value)
	{
		this._value = value;
	}
	
	public int getValue()
	{
		return _value;
	}
	
	public static DashboardContentModeType valueOf(int value)
	{
		switch(value)
		{
		case 0:
			return ASPECT_FIT;
		case 1:
			return ASPECT_FILL;
		case 2:
			return FULL_SIZE;
		// Codes outside 0 to 2 fall back to ASPECT_FIT, matching __DEFAULT.
		default:
			return ASPECT_FIT;
		}
	}

}
