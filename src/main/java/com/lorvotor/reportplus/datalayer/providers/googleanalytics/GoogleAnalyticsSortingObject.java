/*
 * Pairs a field name with a sort direction for ordering results. The constructor sets both.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public class GoogleAnalyticsSortingObject
{
	private String _fieldName;
	public String setFieldName(String value)
	{
		this._fieldName = value;
		return value;
	}
 
	public String getFieldName()
	{
		return this._fieldName;
	}
 
	
	/**
	 * ASCENDING is only the field's default. The constructor overwrites it with whatever value is
	 * passed, including null.
	 */
	private GoogleAnalyticsSortDirection _sortDirection = GoogleAnalyticsSortDirection.ASCENDING;
	public GoogleAnalyticsSortDirection setSortDirection(GoogleAnalyticsSortDirection value)
	{
		this._sortDirection = value;
		return value;
	}
 
	public GoogleAnalyticsSortDirection getSortDirection()
	{
		return this._sortDirection;
	}
 
	public GoogleAnalyticsSortingObject(String field, GoogleAnalyticsSortDirection sort)
	{
		this.setFieldName(field);
		this.setSortDirection(sort);
	}
}
