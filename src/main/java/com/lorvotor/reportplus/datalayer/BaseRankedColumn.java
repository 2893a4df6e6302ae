/*
 * Pairs an integer ranking with the column statistics it ranks; each setter stores the value and
 * returns it unchanged.
 */
package com.lorvotor.reportplus.datalayer;

/**
 * @mlnotsupported
 */
public class BaseRankedColumn
{
	private int _ranking;
	public int setRanking(int value)
	{
		_ranking = value;
		return value;
	}
	public int getRanking()
	{
		return _ranking;
	}
	
	private BaseColumnStats _columnStats;
	public BaseColumnStats setColumnStats(BaseColumnStats value)
	{
		_columnStats = value;
		return value;
	}
	public BaseColumnStats getColumnStats()
	{
		return _columnStats;
	}
}
