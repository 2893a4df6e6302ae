/*
 * Holds the queries produced for one summarization: a main summary query plus separate queries for
 * total columns, total rows and grand total cells, along with a flag for missing post filters and
 * an error. Each setter stores its argument and returns that same value, so an assignment can be
 * used inline. Fields never set stay null, and the flag stays false.
 */
package com.lorvotor.reportplus.datalayer;

public class SummarizationQueries 
	{
		private IQuery _summarizationQuery;
		public IQuery setSummarizationQuery(IQuery value) { return (this._summarizationQuery = value); } 
		public IQuery getSummarizationQuery() { return this._summarizationQuery; } 
		
		private IQuery _totalColumnQuery;
		public IQuery setTotalColumnQuery(IQuery value) { return (this._totalColumnQuery = value); } 
		public IQuery getTotalColumnQuery() { return this._totalColumnQuery; } 
		
		private IQuery _totalRowQuery;
		public IQuery setTotalRowQuery(IQuery value) { return (this._totalRowQuery = value); } 
		public IQuery getTotalRowQuery() { return this._totalRowQuery; } 
		
		private IQuery _grandTotalCellsQuery;
		public IQuery setGrandTotalCellsQuery(IQuery value) { return (this._grandTotalCellsQuery = value); } 		
		public IQuery getGrandTotalCellsQuery() { return this._grandTotalCellsQuery; } 
		
		private boolean _postFiltersMissing;
		public boolean setPostFiltersMissing(boolean value) { return (this._postFiltersMissing = value); } 
		public boolean getPostFiltersMissing() { return this._postFiltersMissing; } 
				
		private ReportPlusError _error;
		public ReportPlusError setError(ReportPlusError value) { return (this._error = value); } 
		public ReportPlusError getError() { return this._error; } 
	}
