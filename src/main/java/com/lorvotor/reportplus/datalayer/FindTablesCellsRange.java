/*
 * A rectangle of sheet cells given by two inclusive corners, top-left and bottom-right, as
 * zero-based column (x) and row (y) indexes. Width, height and size are derived from the corners,
 * and the range can print itself with column names and one-based row numbers.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.Caster;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

public class FindTablesCellsRange
{
    private FindTablesPair _topLeft;
    private FindTablesPair _bottomRight;

    public FindTablesCellsRange(FindTablesPair topLeftValue, FindTablesPair bottomRightValue)
    {
        setTopLeft(topLeftValue); 
        setBottomRight(bottomRightValue);
    }

    /**
     * Corners are inclusive, so the bottom-right is start plus size minus one: (2, 3, 4, 5) gives
     * (2,3)-(5,7). A zero width or height puts the corner before the start, and the getters then
     * report 0: (0, 0, 0, 0) gives (0,0)-(-1,-1).
     */
    public FindTablesCellsRange(int topX, int topY, int width, int height)
    {
        setTopLeft(new FindTablesPair(topX, topY)); 
        setBottomRight(new FindTablesPair(topX + width - 1, topY + height - 1));
    }

    /**
     * The result spans the single origin cell, so its width, height and size are 1, not 0.
     */
    public static FindTablesCellsRange empty()
    {
        return new FindTablesCellsRange(new FindTablesPair(0, 0), new FindTablesPair(0, 0));
    }

    public FindTablesPair setTopLeft(FindTablesPair value)
    {
    	_topLeft = value;
    	return value;
    }
    public FindTablesPair getTopLeft()
    {
        return _topLeft;
    }

    public FindTablesPair setBottomRight(FindTablesPair value)
    {
    	_bottomRight = value;
    	return value;
    }
    public FindTablesPair getBottomRight()
    {
        return _bottomRight;
    }

    /**
     * For (2,3)-(5,7) this is 5 - 2 + 1 = 4.
     */
    public int getWidth()
    {
        return getBottomRight().getX() - getTopLeft().getX() + 1;
    }

    public int getHeight()
    {
        return getBottomRight().getY() - getTopLeft().getY() + 1;
    }

    public int getSize()
    {
        return getWidth() * getHeight();
    }

    /**
     * The sum of the top-left column and row indexes; FindTablesTool uses it to rank ranges nearer
     * the top-left when their sizes tie.
     */
    public int getDistanceFromOrigin()
    {
        return getTopLeft().getX() + getTopLeft().getY();
    }

    public int getLastX()
    {
        return getBottomRight().getX();
    }

    public int getLastY()
    {
        return getBottomRight().getY();
    }

    /**
     * All four edges are inclusive.
     */
    public boolean contains(int x, int y)
    {
        return getTopLeft().getX() <= x &&
               getTopLeft().getY() <= y &&
               getBottomRight().getX() >= x &&
               getBottomRight().getY() >= y;
    }

    @Override
    public String toString()
    {
        // Rows print one-based, so row index 0 shows as 1; EngineUtility turns the column index
        // into a column name.
        return "[(" + EngineUtility.getExcelColumnName(getTopLeft().getX()) + "," + NativeDataLayerUtility.intToString(getTopLeft().getY() + 1) + "), (" +
               EngineUtility.getExcelColumnName(getBottomRight().getX()) + "," + NativeDataLayerUtility.intToString(getBottomRight().getY() + 1) + ")]";
    }

    public String toExcelString()
    {
        return EngineUtility.getExcelColumnName(getTopLeft().getX()) + NativeDataLayerUtility.intToString(getTopLeft().getY() + 1) + ":" +
               EngineUtility.getExcelColumnName(getBottomRight().getX()) + NativeDataLayerUtility.intToString(getBottomRight().getY() + 1);
    }
    
    @Override
    public boolean equals(Object obj)
    {
    	// When the cast yields null the result is false; otherwise both corners must be equal.
    	FindTablesCellsRange o = Caster.dynamicCast(obj, FindTablesCellsRange.class);
        if (o == null) return false;

        return o.getBottomRight().equals(getBottomRight()) &&
               o.getTopLeft().equals(getTopLeft());
    }
    
    @Override
	public int hashCode()
	{
		// Built only from the corner hashes, so ranges that are equal under equals give the same
		// hash.
		return (getTopLeft().hashCode() * 31) ^ (getBottomRight().hashCode() * 7);
	}
    
}
