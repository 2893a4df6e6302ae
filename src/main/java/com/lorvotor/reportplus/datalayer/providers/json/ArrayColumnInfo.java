/*
 * Represents a column taken from a JSON array element and keyed by its position; for example,
 * index 3 yields the name "Col 3".
 */
package com.lorvotor.reportplus.datalayer.providers.json;

public class ArrayColumnInfo extends ColumnInfo
{
	public int index;
	
	public ArrayColumnInfo(int pIndex)
	{
		super("Col " + pIndex);
		this.index = pIndex;
	}   
}
