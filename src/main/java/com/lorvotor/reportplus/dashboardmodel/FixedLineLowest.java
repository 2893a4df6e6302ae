/*
 * A fixed chart line of kind LOWEST that adds no state of its own, so cloning and converting both
 * use the FixedLine copy constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import java.util.HashMap;

public class FixedLineLowest extends FixedLine
{
	
	public FixedLineLowest() {
	}
	
	public FixedLineLowest(FixedLine other)
	{
		super(other);
	}
	
	public FixedLineLowest(HashMap json)
	{
		super(json);
	}
	
	public Object clone() {
		return new FixedLineLowest(this);
	}
	
	public DashboardChartLineType getLineType() {
		return DashboardChartLineType.LOWEST;
	}
}
