package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;

import java.util.ArrayList;

/**
 * Describes a column in a tabular data schema.
 */
public class TableSchemaColumn 
{
		/**
		 * Gets or sets system column name.
		 */
		private String _name;
		public String setName(String value) { return (this._name = value); } 
		public String getName() { return this._name; } 
		
		/**
		 * Gets or sets user-friendly column label.
		 */
		private String _label;
		public String setLabel(String value) { return (this._label = value); } 
		public String getLabel() { return this._label; } 
		
		/**
		 * Gets or sets columns position tuple in a composite column or row axis.
		 */
		private ArrayList<String> _tuple;
		/**
		 * Stored by reference, not copied.
		 */
		public ArrayList<String> setTuple(ArrayList<String> value) { return (this._tuple = value); } 
		public ArrayList<String> getTuple() { return this._tuple; } 
		
		/**
		 * Gets the type of column's data.
		 */
		private DashboardDataType _type = DashboardDataType.__DEFAULT;
		public DashboardDataType setType(DashboardDataType value) { return (this._type = value); } 
		public DashboardDataType getType() { return this._type; } 
		
		/**
		 * Gets or sets date aggregation for the column, if relevant.
		 */
		private DashboardDateAggregationType _dateAggregation = DashboardDateAggregationType.__DEFAULT;
		public DashboardDateAggregationType setDateAggregation(DashboardDateAggregationType value) { return (this._dateAggregation = value); } 
		public DashboardDateAggregationType getDateAggregation() { return this._dateAggregation; } 
		
		/**
		 * The format string used by the date aggregation (if any specified).
		 */
		private String _dateFormat;
		public String setDateFormat(String value) { return (this._dateFormat = value); } 
		public String getDateFormat() { return this._dateFormat; } 
		
		/**
		 * Gets or sets a value indicating whether the column is calculated as
		 * an aggregated value over all original (tabular data spec) rows.
		 */
		private boolean _isTotalColumn;
		/**
		 * Starts false, so a column counts as ordinary unless it is flagged.
		 */
		public boolean setIsTotalColumn(boolean value) { return (this._isTotalColumn = value); } 
		public boolean getIsTotalColumn() { return this._isTotalColumn; } 
		
		/**
		 * Gets or sets column's specific properties.
		 */
		private NativeTypedDictionary _properties;
		/**
		 * Starts null. No constructor here creates a dictionary.
		 */
		public NativeTypedDictionary setProperties(NativeTypedDictionary value) { return (this._properties = value); } 
		public NativeTypedDictionary getProperties() { return this._properties; } 
		
		
		/**
		 * Name, label, tuple, date format and properties stay null. Type and date aggregation stay
		 * at __DEFAULT.
		 */
		public TableSchemaColumn() 
		{
				
		}
		
		/**
		 * Creates a new instance of TableSchemaColumn class.
		 */
		public TableSchemaColumn(String columnName, String columnLabel, DashboardDataType columnType) 
		{
				// Only the name, label and type are set here. The tuple, date format and
				// properties remain null, and isTotalColumn remains false.
				this.setName(columnName);
				this.setLabel(columnLabel);
				this.setType(columnType);
		}
}
