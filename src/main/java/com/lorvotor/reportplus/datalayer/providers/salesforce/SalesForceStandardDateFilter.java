/*
 * Carries a column name and start and end date strings for a SalesForceParam named
 * "standardDateFilter". Each setter stores its string and returns it unchanged, with no parsing or
 * validation here, so callers must supply dates already formatted.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

public class SalesForceStandardDateFilter extends SalesForceParam {

    private String _column;


    private String _startDate;


    private String _endDate;

	public SalesForceStandardDateFilter()
	{
		super();
	}

	@Override
	public String getName() {
		return "standardDateFilter";
	}
	
	public String setColumn(String value) {
		_column = value;
		return value;
	}
	
	public String getColumn() {
		return _column;
	}
	
	public String setStartDate(String value) {
		_startDate = value;
		return value;
	}
	
	public String getStartDate() {
		return _startDate;
	}

	public String setEndDate(String value) {
		_endDate = value;
		return value;
	}
	
	public String getEndDate() {
		return _endDate;
	}
}
