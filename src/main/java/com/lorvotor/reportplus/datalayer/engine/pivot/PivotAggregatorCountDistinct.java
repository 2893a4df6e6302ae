/*
 * Counts the distinct non-empty values per cell. Each cell's slot holds the index of a HashSet in
 * this instance's sets list, so every cell aggregated through one instance shares that list.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashSet;

public class PivotAggregatorCountDistinct implements IPivotAggregator
{
	private ArrayList sets;
	
	public PivotAggregatorCountDistinct()
	{
		sets = new ArrayList();
	}
	
	public int getRequiredSpace()
	{
		return 1;
	}
	
	public void startAggregation(double[] data, int pos)
	{
		data[pos] = Double.NaN;
	}

	public void aggregate(double value, double[] data, int pos)
	{
		if (Double.isNaN(value))
			return;
		
		double valueAtPos = data[pos];
		
		int setNumber;
		
		// NaN marks a cell that has seen no value yet. Such a cell takes the next free set index
		// and stores it as a double; for example, it gets 2 when two sets already exist.
		if (Double.isNaN(valueAtPos))
		{
			setNumber = sets.size();
			data[pos] = setNumber;
			sets.add(new HashSet());
		}
		else
			setNumber = (int)valueAtPos;
		
		HashSet set = (HashSet)sets.get(setNumber);
		// Numbers are boxed through toObject before they go into the set.
		set.add(NativeDataLayerUtility.toObject(value));
	}

	public void aggregateObject(Object value, double[] data, int pos)
	{
		if (value == null)
			return;
		
		double valueAtPos = data[pos];
		
		int setNumber;
		
		if (Double.isNaN(valueAtPos))
		{
			setNumber = sets.size();
			data[pos] = setNumber;
			sets.add(new HashSet());
		}
		else
			setNumber = (int)valueAtPos;
		
		HashSet set = (HashSet)sets.get(setNumber);
		set.add(value);
	}
	
	@Override
	public double endAggregation(double[] data, int pos)
	{
		double valueAtPos = data[pos];
		
		// A cell that never received a non-empty value returns NaN, not 0.
		if (Double.isNaN(valueAtPos))
			return valueAtPos;
		
		int setNumber = (int)valueAtPos;
		HashSet set = (HashSet)sets.get(setNumber);
		return set.size();
	}

}
