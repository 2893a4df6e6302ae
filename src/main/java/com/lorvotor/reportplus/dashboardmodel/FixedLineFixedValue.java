/*
 * A fixed chart line at a constant value chosen by the caller, kept next to the FixedLine base
 * fields and stored in JSON under the key Value.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class FixedLineFixedValue extends FixedLine
{
	private double _value;
	public double setValue(double value)
	{
		_value = value;
		return value;
	}
	public double getValue()
	{
		return _value;
	}
	
	public FixedLineFixedValue() 
	{
		setValue(0);
	}
	
	public FixedLineFixedValue(FixedLine other)
	{
		super(other);
		// Only a FixedLineFixedValue source carries a value, so converting from another FixedLine
		// kind leaves the value at 0.
		if(other instanceof FixedLineFixedValue)
		{
			setValue(((FixedLineFixedValue)other).getValue());
		}
	}
	
	public FixedLineFixedValue(HashMap json)
	{
		super(json);
		if (JsonUtility.containsKey(json, "Value"))
	{
		setValue(JsonUtility.loadDouble(json, "Value", 0));
	}
		
	}
	
	public HashMap toJson()
	{
		HashMap json = super.toJson();
		
			// A NaN value writes no Value key, so reloading that map gives 0.
			if (!Double.isNaN(getValue()))
		{
			JsonUtility.saveDouble(json, "Value", getValue());
		}
			return json;
	}
	
	public Object clone() {
		return new FixedLineFixedValue(this);
	}
	
	public DashboardChartLineType getLineType() {
		return DashboardChartLineType.FIXED_VALUE;
	}
}
