package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.engine.DatasetField;

import java.util.ArrayList;

/**
 * Represents an SQL query.
 */
public class SqlQuery implements IQuery
{
		/**
		 * SQL query string.
		 */
		private String _query;
		/**
		 * SQL query string.
		 */
		private String setQuery(String value) { return (this._query = value); } 
		/**
		 * SQL query string.
		 */
		public String getQuery() { return this._query; } 
		
		/**
		 * Field definitions for query's result fields.
		 */
		private ArrayList<DatasetField> _resultFields;
		/**
		 * Returns the list given to the constructor, not a copy.
		 */
		@Override
		public ArrayList<DatasetField> getResultFields() { return this._resultFields; } 
		private ArrayList<DatasetField> setResultFields(ArrayList<DatasetField> value) { return (this._resultFields = value); } 
		
		/**
		 * Values bound, in order, to the "?" placeholders of the query; empty when the values
		 * stand in the SQL text.
		 */
		private ArrayList _parameters = new ArrayList();
		public ArrayList getParameters() { return this._parameters; }

		public SqlQuery(String sql, ArrayList<DatasetField> fields, ArrayList parameters)
		{
				this(sql, fields);
				this._parameters = parameters;
		}

		/**
		 * Creates query from SQL query source and result fields.
		 */
		public SqlQuery(String sql, ArrayList<DatasetField> fields)
		{
				// The setters are private, so the query text and the field list reference are
				// fixed once the constructor runs.
				setQuery(sql);
				setResultFields(fields);
		}
}
