/*
 * Holds per-request state used alongside the query: a distinct-values flag and map, the dimension
 * column names, the table schema, the current row, the next page token and two segment flags.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleAnalyticsDataRequestObject
{
	private boolean _isDistinct;
	private HashMap _distinctValues;
	private ArrayList<String> _dimensionColumns;
	private ArrayList<TableSchemaColumn> _schema;
	private IDataRow _row;
	private String _nextPageToken;
	private boolean _isSegmentInQuery;
	private boolean _shouldExcludeSegmentColumn;
	
	
	/**
	 * Each setter stores the value and returns it, so a set can be used inside an expression.
	 */
	public boolean setIsDistinct(boolean value)
	{ 
		_isDistinct = value;
		return value;
	}
	
	
	public boolean getIsDistinct()
	{ 
		return _isDistinct;
	}
	
	
	public HashMap setDistinctValues(HashMap value)
	{ 
		_distinctValues = value;
		return value;
	}
	
	
	public HashMap getDistinctValues()
	{ 
		return _distinctValues;
	}
	
	
	/**
	 * Replacing the list drops any entries buildDataObject has already added to it.
	 */
	public ArrayList<String> setDimensionColumns(ArrayList<String> value)
	{
		_dimensionColumns = value;
		return value;
	}
	
	
	public ArrayList<String> getDimensionColumns()
	{
		return _dimensionColumns;
	}
	
	
	public ArrayList<TableSchemaColumn> setSchema(ArrayList<TableSchemaColumn> value)
	{
		_schema = value;
		return value;
	}
	
	
	public ArrayList<TableSchemaColumn> getSchema()
	{
		return _schema;
	}
	
	
	public IDataRow setRow(IDataRow value)
	{
		_row = value;
		return value;
	}
	
	
	public IDataRow getRow()
	{
		return _row;
	}
	
	
	public String setNextPageToken(String value)
	{ 
		_nextPageToken = value;
		return value;
	}
	
	
	public String getNextPageToken()
	{ 
		return _nextPageToken;
	}
	
	
	public boolean setIsSegmentInQuery(boolean value)
	{
		_isSegmentInQuery = value;
		return value;
	}
	
	
	public boolean getIsSegmentInQuery()
	{
		return _isSegmentInQuery;
	}
	
	
	public boolean setShouldExcludeSegmentColumn(boolean value)
	{
		_shouldExcludeSegmentColumn = value;
		return value;
	}
	
	
	
	public boolean getShouldExcludeSegmentColumn()
	{
		return _shouldExcludeSegmentColumn;
	}
	
	
	/// <summary>
	/// Creates a new GoogleAnalyticsDataRequestObject.
	/// </summary>
	public GoogleAnalyticsDataRequestObject()
	{
		// Flags start false and the distinct-value map and dimension column list start empty,
		// while the schema, row and page token stay null. buildDataObject calls
		// getDimensionColumns().size(), which needs this list to be non-null.
		setIsDistinct(false);
		setIsSegmentInQuery(false);
		setShouldExcludeSegmentColumn(false);
		setDistinctValues(new HashMap());
		setDimensionColumns(new ArrayList<String>());
	}
	
}
