/*
 * Stores the running state of several aggregators for many pivot cells in one flat double list.
 * Each item number gets a cell index in the order it is first requested. Its cell occupies
 * cellSize consecutive slots starting at index * cellSize, and each aggregator owns a fixed slice
 * inside the cell. Callers get a cell position from getPositionForItem and pass it, with an
 * aggregator index, to addValue, addValueObject and endAggregation.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;

import java.util.ArrayList;

public class PivotDataContainer {
    private ArrayList aggregators;
    /**
     * Holds the offset of each aggregator's slice within a cell. For aggregators needing 2, 1 and
     * 3 slots the offsets are 0, 2 and 3, and cellSize becomes 6.
     */
    private int[] aggregatorStartingPos;
    private DoubleArrayBackedList data;
    private NativeTypedDictionary itemToPosition;
    private int cellSize;

    public PivotDataContainer(ArrayList aggregatorsList) {
        data = new DoubleArrayBackedList();
        itemToPosition = new NativeTypedDictionary();
        aggregators = aggregatorsList;
        cellSize = 0;
        int aggCount = aggregators.size();
        aggregatorStartingPos = new int[aggCount];
        for (int i = 0; i < aggCount; i++) {
            IPivotAggregator aggregator = ((IPivotAggregator) aggregators.get(i));
            int requiredSpace = aggregator.getRequiredSpace();
            aggregatorStartingPos[i] = cellSize;
            cellSize += requiredSpace;
        }
    }

    public void addValue(int cellPosition, double value, int aggregatorIndex) 
    {
        // cellPosition must be the scaled start returned by getPositionForItem, not the item
        // number.
        int dataPos = cellPosition + aggregatorStartingPos[aggregatorIndex];
        ((IPivotAggregator)aggregators.get(aggregatorIndex)).aggregate(value, data.getInternalBackingArray(), dataPos);
    }
    
    public void addValueObject(int cellPosition, Object value, int aggregatorIndex) 
    {
        int dataPos = cellPosition + aggregatorStartingPos[aggregatorIndex];
        ((IPivotAggregator)aggregators.get(aggregatorIndex)).aggregateObject(value, data.getInternalBackingArray(), dataPos);
    }

    public double endAggregation(int cellPosition, int aggregatorIndex) 
    {
        int dataPos = cellPosition + aggregatorStartingPos[aggregatorIndex];
        return ((IPivotAggregator)aggregators.get(aggregatorIndex)).endAggregation(data.getInternalBackingArray(), dataPos);
    }

    public int getPositionForItem(int item) {
       return getPositionForItem(item, true); 
    }

    public int getPositionForItemIfPresent(int item) {
        return getPositionForItem(item, false);
    }

    private int getPositionForItem(int item, boolean add) {
    	int notFoundValue = -1;
    	
    	// Items are keyed in the dictionary by their decimal string, and each maps to its cell
    	// index.
    	String itemKey = Integer.toString(item);
		int pos = itemToPosition.getIntValue(itemKey, notFoundValue);
		
        if (pos != notFoundValue) {
            // Stored values are cell indices, so in a six-slot layout the item at index 2 starts
            // at 12.
            return pos * cellSize;
        }
        
        if (!add) {
            return -1;
        }

        // The new index equals the item count before insertion, which keeps indices dense from 0.
        int preItemsCount = itemToPosition.getCount();
        itemToPosition.setIntValue(itemKey, preItemsCount);

        int startingPos = preItemsCount * cellSize;
        // Appends the new cell's slots, then lets each aggregator initialise its own slice before
        // any value arrives.
        for (int i = 0; i < cellSize; ++i) {
            data.add(0);
        }

        double[] dataArray = data.getInternalBackingArray();
        int aggCount = aggregators.size();
        for (int i = 0; i < aggCount; ++i) {
            IPivotAggregator aggregator = ((IPivotAggregator) aggregators.get(i));
            aggregator.startAggregation(dataArray, startingPos + aggregatorStartingPos[i]);
        }

        return startingPos;
    }
}
