package com.lorvotor.reportplus.datalayer;

// Represents a query object that accepts native SQL.
public class SqlCustomQuery extends CustomQuery
{	
	// Gets or sets the query.
	private String _query;
	/**
	 * The setter returns the assigned value, so it can be used inside an expression.
	 */
	public String setQuery(String value) { return (this._query = value); } 
	public String getQuery() { return this._query; } 
}
