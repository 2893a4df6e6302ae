/*
 * Pairs a field name with a sort direction.
 */
package com.lorvotor;

public class GoogleAnalyticsSortingObject
{
	private String _fieldName;
	public String setFieldName(String value) { _fieldName = value; return value; }
	public String getFieldName() { return _fieldName; }

	/**
	 * Defaults to ASCENDING, but the constructor always overwrites it with its argument, even a
	 * null one.
	 */
	private GoogleAnalyticsSortDirection _sortDirection = GoogleAnalyticsSortDirection.__DEFAULT;
	public GoogleAnalyticsSortDirection setSortDirection(GoogleAnalyticsSortDirection value) { _sortDirection = value; return value; }
	public GoogleAnalyticsSortDirection getSortDirection() { return _sortDirection; }

	public GoogleAnalyticsSortingObject(String field, GoogleAnalyticsSortDirection sort)
	{
		this.setFieldName(field);
		this.setSortDirection(sort);
	}
}
