package com.lorvotor.reportplus.dashboardmodel;

import java.util.HashMap;

/**
 * Represents fixed line with values equal to the visualization average.
 */
public class FixedLineAverage extends FixedLine
{
	/**
	 * Creates a fixed line object.
	 */
	public FixedLineAverage() {
	}

	
	/**
	 * Creates from other object
	 */
	public FixedLineAverage(FixedLine  other){
		// Accepts any FixedLine but copies only the shared base properties, so the result is
		// always an average line.
		super(other);
	}
	
	public FixedLineAverage(HashMap json) {
		super(json);
	}

	public Object clone() {
		return new FixedLineAverage(this);
	}
	
	public DashboardChartLineType getLineType(){
		// toJson writes this value as "LineType".
		return DashboardChartLineType.AVERAGE;
	}
}
