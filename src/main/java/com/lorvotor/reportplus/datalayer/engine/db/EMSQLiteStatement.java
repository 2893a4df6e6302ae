/*
 * Row cursor: moveNext advances, and getString reads a column by zero-based index.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

public class EMSQLiteStatement
{
	public boolean moveNext()
	{
		return false;
	}
	
	public String getString(int i)
	{
		return null;
	}
	
	public void close()
	{
	}
}
