/*
 * Pairs a result table with its provider totals. The setters are private and only the constructor
 * calls them, so both references are fixed once an instance is built. Either one is null if null
 * was passed in.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.InMemoryDataTable;

public class InMemoryQueryResult {
	
	private InMemoryDataTable _table;
	private InMemoryDataTable setTable(InMemoryDataTable value) {
		_table = value;
		return value;
	}
	public InMemoryDataTable getTable() {
		return _table;
	}
	
	private ProviderTotalResults _totals;
	private ProviderTotalResults setTotals(ProviderTotalResults value) {
		_totals =  value;
		return value;
	}
	public ProviderTotalResults getTotals() {
		return _totals;
	}
	
	public InMemoryQueryResult(InMemoryDataTable dataTable, ProviderTotalResults totalResults) {
		setTable(dataTable);
		setTotals(totalResults);
	}
	
}
