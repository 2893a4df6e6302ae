/*
 * Builds one axis of a pivot as a tree of values. addChild finds a matching child or inserts a new
 * one so that siblings stay ordered, either by their own value or by a separate sort value. A new
 * leaf raises the leaf counts along its parent chain. The comparison depends on the data type:
 * nulls and values of an unexpected class sort first.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.Calendar;

public class PivotAxisNode
{

    public PivotAxisNode parent;
    /**
     * Counts the leaves added at or below this node; it is raised only through leafAdded.
     */
    private int leafCount;
    /**
     * The list is created together with the first child, so when it is non-null it is never empty.
     */
    private ArrayList children;
    private Object value;
    private Object sortValue;
    public int identifier;
    public PivotDataContainer dataContainer;
	   
    public int getChildCount() 
    {
        return children == null ? 0 : children.size();
    }

    public Object getValue() {
        return value;
    }

    public int getLeafCount() {
        return leafCount;
    }

    public PivotAxisNode(PivotAxisNode parentNode, Object v, Object sv) 
    {
        parent = parentNode;
        value = v;
        sortValue = sv;
        identifier = -1;
    }

    /**
     * Returns the child whose value matches, or a newly inserted child. A negative index encodes
     * insertion point p as -p - 1.
     */
    public PivotAxisNode addChild(Object value, Object sortValue, DashboardDataType type, DashboardDataType sortValueType, DashboardSortingType sorting, boolean isLeaf, boolean isSortingByField) 
    {
        
    	int index;
    	
    	// When sorting by field, matching values can sit anywhere among the siblings. A linear
    	// scan on value therefore finds the match, and only the insertion point comes from a
    	// binary search on sortValue.
    	if (isSortingByField)
    	{
        	index = getChildIndex(value, type);
        	if (index < 0)
        	{
        		// if value is not there, but sort value is - insert new node
        		index = getChildIndex(sortValue, sortValueType, sorting, true);
        		// A sibling with an equal sort value is not a match. Its index i becomes -i - 1,
        		// so a hit at 2 gives -3 and the new node is inserted at 2, before that sibling.
        		if (index >= 0)
        			index = - index - 1;
        	}
    	}
    	else
    	{
    		index = getChildIndex(value, type, sorting, false);
    	}
    	
        if (index < 0) 
        {
            PivotAxisNode node = new PivotAxisNode(this, value, sortValue);
            if (children == null)
                children = new ArrayList();
            children.add(-index - 1, node);
            // Only a newly created leaf raises the counts; revisiting an existing leaf changes
            // nothing.
            if (isLeaf) {
                node.leafAdded();
            }
            return node;
        }
        return (PivotAxisNode)children.get(index);
    }

    /**
     * Recursion raises the count on this node and on every ancestor up to the root.
     */
    private void leafAdded() 
    {
        leafCount++;
        if (parent != null)
            parent.leafAdded();
    }

    public PivotAxisNode getChildAt(int index) {
        return (PivotAxisNode)children.get(index);
    }

    private int getChildIndex(Object value, DashboardDataType type, DashboardSortingType sorting, boolean isSortingByField) 
    {    	
    	// With no children the result is -1, which means insert at position 0.
    	if (children != null)
    	{
    		int from, to;
    		
    		from = 0;
    		to = children.size();
    		
    		// First phase - find an item with the value region (i.e. not necessarily the item)
    		while (to - from > 1) 
    		{
    			// Halves the range [from, to) until one candidate remains at from. In descending
    			// order a negative comparison means the value belongs later.
    			int i = from + (to - from) / 2;
    			
    			PivotAxisNode child = (PivotAxisNode)children.get(i);
    			
    			int comparison = compare(value, isSortingByField ? child.sortValue : child.value, type);
    			
    			if (comparison == 0)
    				return i; // item found
    			
    			boolean isAfter = (sorting == DashboardSortingType.ASC ? comparison > 0 : comparison < 0);
    			
    			if (isAfter)
    				from = i;
    			else
    				to = i;
    		}
    		
        	PivotAxisNode childFrom = (PivotAxisNode)children.get(from);
        	
			int comparisonFrom = compare(value, isSortingByField ? childFrom.sortValue : childFrom.value, type);
			
			if (comparisonFrom == 0)
				return from; // item found
			
			boolean isAfter = (sorting == DashboardSortingType.ASC ? comparisonFrom > 0 : comparisonFrom < 0);
			
			// ~from - 1 decodes to insertion point from + 1, and ~from decodes to from. Inserting
			// b into [a, c] ascending narrows to from 0, finds b after a and returns -2, so
			// addChild inserts at 1.
			if (isAfter)
				return ~from - 1; // item not found
			else
				return ~from; // item not found
			
    	}
		return -1;    	
	}
    
    private int getChildIndex(Object value, DashboardDataType type) 
    {    	
    	if (children != null)
    	{
    		int count = children.size();
    		
    		for (int i = 0; i < count; i++) 
    		{
    			PivotAxisNode child = (PivotAxisNode)children.get(i);
    			
    			int comparison = compare(value, child.value, type);

    			if (comparison == 0)
    				return i;
    		}
    	}
		return -1;    	
	}	
    
    private int compare(Object a, Object b, DashboardDataType type) 
    {
		switch (type) 
		{
			case DATE:
			case DATE_TIME:
			case TIME:
				return compareDates(a, b);
			case NUMBER:
				return compareNumbers(a, b);
			default:
				return compareStrings(a, b);
		}
    }
    
    private int compareDates(Object a, Object b) {
    	// Two nulls are equal; otherwise a null or non-Calendar first argument sorts before
    	// anything.
    	if (a == null && b == null)
    		return 0;
    	else if (a == null || !(a instanceof Calendar))
    		return -1;
    	else if (b == null || !(b instanceof Calendar))
    		return 1;
    	
    	return NativeDataLayerUtility.compareDates((Calendar)a, (Calendar)b);
    }
    
    private int compareNumbers(Object a, Object b) {
    	if (a == null && b == null)
    		return 0;
    	else if (a == null || !(a instanceof Double))
    		return -1;
    	else if (b == null || !(b instanceof Double))
    		return 1;

    	double diff = ((Double)a) -  ((Double)b);
    	
    	return diff < 0 ? -1 : diff > 0 ? 1 : 0;
    }

    private int compareStrings(Object a, Object b) {
    	if (a == null && b == null)
    		return 0;
    	else if (a == null || !(a instanceof String))
    		return -1;
    	else if (b == null || !(b instanceof String))
    		return 1;
    	
        int lowerComparison = NativeDataLayerUtility.compareLiteralCaseInsensitive((String)a, (String)b);

        // Case-sensitive order only breaks case-insensitive ties, so "a" and "A" become separate
        // children.
        if (lowerComparison == 0) 
            return NativeDataLayerUtility.compareLiteralCaseSensitive((String)a, (String)b);

        return lowerComparison;
    	
	}
}
