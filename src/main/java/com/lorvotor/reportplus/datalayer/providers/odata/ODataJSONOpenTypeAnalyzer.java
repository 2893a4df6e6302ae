package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.JsonPushEventHandler;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.IRawData;
import com.lorvotor.reportplus.datalayer.RawDataAnalyzer;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/// The open types schema inferrer for OData providers.
public class ODataJSONOpenTypeAnalyzer implements JsonPushEventHandler, IRawData
{
	/**
	 * Depth starts at -1 so that the root container is depth 0. For {"value":[{...},{...}]} the
	 * root is 0, the "value" array is 1 and each entity is 2. That is why rows and properties are
	 * both taken at depth 2. Scalars never change the depth.
	 */
	private String _currentKey;
	private ArrayList _currentPath;
	private HashMap _currentRow;
	private int _currentDepth;
	private ArrayList _dataColumns;
	private ArrayList _dataRows;
	private int _targetRowDepth;
	private int _targetPropertyDepth;
	private ODataBaseType _type;
	private ODataServiceMetadata _metadata;

	/// Initializes the intance of the analyzer.
	/// <param name="type">The entity type to provide the schema.</param>
	/// <param name="metadata">The service metadata.</param>
	public ODataJSONOpenTypeAnalyzer(ODataBaseType type, ODataServiceMetadata metadata) {
		_currentKey = null;
		_currentPath = new ArrayList();
		_currentRow = null;
		_currentDepth = -1;
		_dataColumns = new ArrayList();
		_dataRows = new ArrayList();
		_targetRowDepth = 2;
		_targetPropertyDepth = 2;
		
		_type = type;
		_metadata = metadata;
	}
	
	public void didStartDocument() {}

	public void didEndDocument() {}
	
	public void didStartArray() {
		this.incDepth();
		if (_currentKey != null) {
			this.pushPathComponent(_currentKey);
			_currentKey = null;
		}
	}
	
	/**
	 * Ending a container pops the top path component back into _currentKey. For entities in an
	 * array, this pops the array's key, and the next entity's start pushes it again, which keeps
	 * the path balanced.
	 */
	public void didEndArray() {
		this.decDepth();
		_currentKey = this.popPathComponent();
	}
	
	public void didStartDictionary() {
		this.incDepth();
		this.startRow();
		if (_currentKey != null) {
			this.pushPathComponent(_currentKey);
			_currentKey = null;
		}
	}
	
	public void didEndDictionary() {
		this.endRow();
		this.decDepth();
		_currentKey = this.popPathComponent();
	}
	
	public void didAddBoolean(boolean value) {
		this.didAddValue(value);
	}
	
	public void didAddFloat(double value) {
		this.didAddValue(value);
	}
	
	public void didAddInteger(long value) {
		this.didAddValue(value);
	}
	
	/**
	 * Null values are not recorded, so such a property is absent from the row and isEmptyCell
	 * reports it as empty.
	 */
	public void didAddNull() {
	}
	
	public void didAddString(String value) {
		this.didAddValue(value);
	}
	
	public void didMapKey(String key) {
		_currentKey = key;
	}
	
	private void incDepth() {
		_currentDepth += 1;
	}
	
	private void decDepth() {
		_currentDepth -= 1;
	}
	
	private void startRow() {
		if (_currentDepth == _targetRowDepth) {
			_currentRow = new HashMap();
		}
	}
	
	private void endRow() {
		if (_currentDepth == _targetRowDepth && _currentRow != null) {
			_dataRows.add(_currentRow);
			_currentRow = null;
		}
	}
	
	private void didAddValue(Object value) {
		if (_currentDepth == _targetPropertyDepth) {
			ArrayList pathComp = ArrayUtility.copyCPList(_currentPath);
			// The "value" wrapper is dropped so that property names are relative to the entity.
			if (pathComp.size() > 0 && ((String)pathComp.get(0)).equals("value")) {
				pathComp.remove(0);
			}
			pathComp.add(_currentKey);
			// Only properties the type does not already define are collected, that is, the open
			// ones.
			if (!_type.existPropertyPath(pathComp, _metadata)) {
				// Nested path parts are joined with ".", so ["A","B"] gives "A.B".
				String propertyName = ArrayUtility.join(pathComp, ".");
				_currentRow.put(propertyName, value);
				// Columns keep first-seen order, and each name is listed once however many rows
				// contain it.
				if (!_dataColumns.contains(propertyName)) {
					_dataColumns.add(propertyName);
				}
			}
		}
	}
	
	private void pushPathComponent(String key) {
		_currentPath.add(key);
	}
	
	private String popPathComponent() {
		String value = null;
		int count = _currentPath.size();
		if (count > 0) {
			value = (String)_currentPath.get(count - 1);
			_currentPath.remove(count - 1);
		}
		return value;
	}
	
	/// The number of columns in the resulting table.
	public int getColumnCount() {
		return _dataColumns.size();
	}
	
	/// The number of rows in the resulting table.
	public int getRowCount() {
		return _dataRows.size();
	}
	
	/// The column name at the given column index.
	/// <param name="col">The column number for which to return the column name</param>
	public String getColumnName(int col) {
		return (String)_dataColumns.get(col);
	}
	
	/// Determines whether the given column has no value in the given row.
	/// <param name="row">The row to check for the cell value</param>
	/// <param name="col">The column to check for the cell value</param>
	public boolean isEmptyCell(int row, int col) {
		HashMap rowData = (HashMap)_dataRows.get(row);
		String columnName = this.getColumnName(col);
		return !rowData.containsKey(columnName);
	}
	
	/// The data at row/col index in the current table.
	/// <param name="row">The row for which the cell value is required</param>
	/// <param name="col">the column for which the cell value is required</param>
	public Object getDataAt(int row, int col) {
		HashMap rowData = (HashMap)_dataRows.get(row);
		String columnName = this.getColumnName(col);
		if (rowData.containsKey(columnName)) {
			return rowData.get(columnName);
		}
		return null;
	}


	/// Infers the schema from the specified data into the type.
	public void inferSchemaIntoType() {
		RawDataAnalyzer analyzer = new RawDataAnalyzer();
		// Every collected row is passed to type inference.
		ArrayList schema = analyzer.inferTypes(this, this.getRowCount(), null);

		for (Iterator i = schema.iterator(); i.hasNext();) {
			TableSchemaColumn column = (TableSchemaColumn)i.next();
			
			// Dotted names are not added to the type as properties.
			if (!NativeStringUtility.contains(column.getName(), ".")) {
				String edmType = ODataMetadataParser.mapDashboardDataTypeToEdmType(column.getType());
				_type.addProperty(new ODataProperty(column.getName(), edmType));
			}
		}
		
		// Set even when no property was added, so the type is marked as inferred after any run.
		_type.setOpenTypePropertiesAlreadyInfered(true);
	}
}
