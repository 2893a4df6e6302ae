package com.lorvotor.reportplus.dashboardmodel;

/**
 Specifies the chart type.
*/
public enum DashboardChartType
{
	/**
	 A widget displaying its data as a column chart.
	 */
	COLUMN(0),

	/**
	 A widget displaying its data as a line chart.
	 */
	LINE(1),

	/**
	 A widget displaying its data as a bar chart.
	 */
	BAR(2),

	/**
	 A widget displaying its data as an area chart.
	 */
	AREA(3),

	/**
	 A widget displaying its data as a spline chart.
	 */
	SPLINE(4),

	/**
	 A widget displaying its data as a spline area chart.
	 */
	SPLINE_AREA(5),

	/**
	 A widget displaying its data as a step area chart.
	 */
	STEP_AREA(6),

	/**
	 A widget displaying its data as a step line chart.
	 */
	STEP_LINE(7),

	/**
	 A widget displaying its data as a composite chart.
	 */
	COMPOSITE(8),

	/**
	 A widget displaying its data as a bubble chart.
	 */
	BUBBLE(9),

	/**
	 A widget displaying its data as a candlestick chart.
	 */
	CANDLESTICK(10),

	/**
	 A widget displaying its data as a OHLC chart.
	 */
	OHLC(11),

	/**
	 A widget displaying its data as a pie chart.
	 */
	PIE(12),

	/**
	 A widget displaying its data as a radial line chart.
	 */
	RADIAL_LINES(13),

	/**
	 A widget displaying its data as a radial column chart.
	 */
	RADIAL_COLUMNS(14),

	/**
	 A widget displaying its data as a radial pie chart.
	 */
	RADIAL_PIE(15),

	/**
	 A widget displaying its data as a scatter chart.
	 */
	SCATTER(16),

	/**
	 A widget displaying its data as a polar area chart.
	 */
	POLAR_AREA(17),

	/**
	 A widget displaying its data as a polar line chart.
	 */
	POLAR_LINES(18),

	/**
	 A widget displaying its data as a polar scatter.
	 */
	POLAR_SCATTER(19),

	/**
	 A widget displaying its data as a stacked column chart.
	 */
	STACKED_COLUMN(20),

	/**
	 A widget displaying its data as a stacked area chart.
	 */
	STACKED_AREA(21),

	/**
	 A widget displaying its data as a stacked bar chart.
	 */
	STACKED_BAR(22),

	/**
	 A widget displaying its data as a doughnut chart.
	 */
	DOUGHNUT(23),

	/**
	 A widget displaying its data as a funnel chart.
	 */
	FUNNEL(24),

	/**
	 A widget displaying its data as a time series chart.
	 */
	TIME_SERIES(25);
	
    /**
     The DashboardChartType default value.
    */
	public static final DashboardChartType __DEFAULT = DashboardChartType.COLUMN;
	
	private int _value;
	
	/**
	 * Each constant carries its own integer code, and here every code equals the constant's
	 * declaration position. A new chart type should be appended with the next number, 26, and
	 * given a matching case in valueOf.
	 */
	private DashboardChartType(int value)
	{
		this._value = value;
	}
	
	public int getValue()
	{
		return _value;
	}
	
	/**
	 * Converts an integer code back to a chart type. Any code outside 0..25, including negatives,
	 * yields COLUMN, the same as __DEFAULT, rather than an error. This overload is separate from
	 * the built-in valueOf(String), which looks up by constant name and throws on an unknown name.
	 */
	public static DashboardChartType valueOf(int value)
	{
		switch(value)
		{
		case 0:
			return COLUMN;
		case 1:
			return LINE;
		case 2:
			return BAR;
		case 3:
			return AREA;
		case 4:
			return SPLINE;
		case 5:
			return SPLINE_AREA;
		case 6:
			return STEP_AREA;
		case 7:
			return STEP_LINE;
		case 8:
			return COMPOSITE;
		case 9:
			return BUBBLE;
		case 10:
			return CANDLESTICK;
		case 11:
			return OHLC;
		case 12:
			return PIE;
		case 13:
			return RADIAL_LINES;
		case 14:
			return RADIAL_COLUMNS;
		case 15:
			return RADIAL_PIE;
		case 16:
			return SCATTER;
		case 17:
			return POLAR_AREA;
		case 18:
			return POLAR_LINES;
		case 19:
			return POLAR_SCATTER;
		case 20:
			return STACKED_COLUMN;
		case 21:
			return STACKED_AREA;
		case 22:
			return STACKED_BAR;
		case 23:
			return DOUGHNUT;
		case 24:
			return FUNNEL;
		case 25:
			return TIME_SERIES;
		// Keep this fallback in step with __DEFAULT if the default ever changes.
		default:
			return COLUMN;
		}
	}
}
