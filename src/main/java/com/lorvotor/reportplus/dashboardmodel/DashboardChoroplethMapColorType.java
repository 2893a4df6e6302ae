package com.lorvotor.reportplus.dashboardmodel;

/**
 Specifies the color type of a choropleth map.
*/
public enum DashboardChoroplethMapColorType
{
	/**
	 The map uses the color for highest value.
	 */
	HIGHEST(0),

	/**
	 The map uses the color for lowest value.
	 */
	LOWEST(1);
	
    /**
     The DashboardChoroplethMapColorType default value.
    */
    public static final DashboardChoroplethMapColorType __DEFAULT = DashboardChoroplethMapColorType.HIGHEST;
    
	private int _value;
	
	private DashboardChoroplethMapColorType(int value)
	{
		this._value = value;
	}

	public int getValue()
	{
		return _value;
	}

	/**
	 * Maps an integer code to a color type. Any value other than 0 or 1 falls back to HIGHEST,
	 * matching __DEFAULT.
	 */
	public static DashboardChoroplethMapColorType valueOf(int value)
	{
		switch(value)
		{
		case 0:
			return HIGHEST;
		case 1:
			return LOWEST;
		default:
			return HIGHEST;
		}
	}
}
