/*
 * A mutable zero-based column (x) and row (y) coordinate that is compared by value.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.Caster;

public class FindTablesPair
{
	private int _x;
    private int _y;

    public FindTablesPair(int xx, int yy)
    {
    	setX(xx);
    	setY(yy);
    }

    public int setX(int value)
    {
    	_x = value;
    	return value;
    }
    public int getX()
    {
        return _x;
    }

    public int setY(int value)
    {
    	_y = value;
    	return value;
    }
    public int getY()
    {
        return _y;
    }
    
    @Override
    public boolean equals(Object obj)
    {
    	FindTablesPair pair = Caster.dynamicCast(obj, FindTablesPair.class);
        if (pair == null) return false;

        return pair.getX() == getX() && pair.getY() == getY();
    }
    
    /**
     * For (1, 2) the hash is 31 ^ 14 = 17. Changing x or y through the setters changes this value.
     */
    @Override
	public int hashCode()
	{
		return (getX() * 31) ^ (getY() * 7);
	}
}
