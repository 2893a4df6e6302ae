/*
 * A rectangular cell range kept as a start position and a length on each of two axes, with
 * inclusive last positions derived from them. It can be built from an ExcelRange, from explicit
 * lengths, or from two inclusive corners, and it can be intersected with another range or
 * shortened from its start along X.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xls;

import com.lorvotor.reportplus.dashboardmodel.ExcelRange;

public class SLBiDimRange
{
    public int locationX;
    public int locationY;
    public int lengthX;
    public int lengthY;

	public SLBiDimRange(ExcelRange range) {
		this(range.getLocationX(), range.getLocationY(), range.getLengthX(), range.getLengthY());
	}

    public SLBiDimRange(int x, int y, int xlen, int ylen)
    { 
        locationX = x; locationY = y; lengthX = xlen; lengthY = ylen; 
    }
 
    /**
     * Corners are inclusive, so the lengths add one: init(2, 3, 5, 3) gives location (2, 3) with
     * lengthX 4 and lengthY 1.
     */
    public static SLBiDimRange init(int x1, int y1, int x2, int y2)
    {
        return new SLBiDimRange(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }
    
    public int lastX()
    {
        return locationX + lengthX - 1;
    }
    
    public int lastY()
    {
        return locationY + lengthY - 1;
    }
    
    public int size()
    {
        return lengthX * lengthY;
    }
    
    public int distanceFromOrigin()
    {
        return locationX + locationY;
    }
    
    /**
     * Overlap is the larger of the two starts up to the smaller of the two last positions on each
     * axis; null means the ranges share no cell.
     */
    public SLBiDimRange biRangeByIntersectingWith(SLBiDimRange other)
    {
        //Is there a common element?
        int x1 = Math.max(locationX, other.locationX),
            x2 = Math.min(lastX(), other.lastX());
            
        int y1 = Math.max(locationY, other.locationY),
            y2 = Math.min(lastY(), other.lastY());
        if (x1<=x2 && y1<=y2)
            return  init(x1, y1, x2, y2); 
        else
            return  null;
    }
    
    /**
     * The start moves by movement and lengthX shrinks by the same amount, so lastX() is unchanged:
     * (1, 0, 10, 3) moved by 2 becomes (3, 0, 8, 3).
     */
    public SLBiDimRange biRangeByMovingInitialRowBy(int movement)
    { 
        return new SLBiDimRange(locationX + movement, locationY, lengthX - movement, lengthY);
    }

}
