/*
 * A fixed chart line of kind HIGHEST that adds no state of its own, so cloning and converting both
 * use the FixedLine copy constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import java.util.HashMap;

public class FixedLineHighest extends FixedLine
{
	
	public FixedLineHighest() 
	{
	}
	
	public FixedLineHighest(FixedLine other)
	{
		super(other);
	}
	
	public FixedLineHighest(HashMap json)
	{
		super(json);
	}
	
	public Object clone() {
		return new FixedLineHighest(this);
	}
	
	public DashboardChartLineType getLineType() {
		return DashboardChartLineType.HIGHEST;
	}
}
