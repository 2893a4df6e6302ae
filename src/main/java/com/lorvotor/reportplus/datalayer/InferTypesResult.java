/*
 * Holds a raw list of columns; the setter stores the list as given and returns it.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

public class InferTypesResult
{
	public ArrayList setColumns(ArrayList value)
	{
		_columns = value;
		return value;
	}
	private ArrayList _columns;
	public ArrayList getColumns()
	{
		return _columns;
	}
}
