/*
 * Holds one column of tabular data: a name, a label, a type, per-row content kept as numeric
 * values or as label objects, and optional per-row cell objects. Columns are built from a parsed
 * JSON map, from a schema column plus an array, or from raw values. toJson writes the same keys
 * the JSON constructor reads, so the two must change together. Row reads prefer values over
 * labels. The copy, truncate and insert methods reshape the row arrays while carrying over name,
 * label, type and the total flag.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A table column is described with a name, a label, a list of values and a list
 * of labels.
 * Values, if present, are stored in number format.
 * Labels can be dates, numbers or strings.
 * This label type is expressed by the type property.
 */

public class DataColumn {
	/**
	 * Read from and written to the IsTotalColumn JSON key, and carried over by clone,
	 * shallowClone, truncatedCopy and both schema constructors.
	 */
	private boolean _isTotalColumn;
	/**
	 * Returns the value just stored, so the call can sit inside an expression.
	 */
	public boolean setIsTotalColumn(boolean value) {
		return this._isTotalColumn = value;
	}
	public boolean getIsTotalColumn() {
		return this._isTotalColumn;
	}
	/**
	 * The column data type.
	 */
	
	public DashboardDataType type = DashboardDataType.__DEFAULT;
	/**
	 * The column name.
	 */
	
	public String name;
	/**
	 * The column label.
	 */
	
	public String label;
	/**
	 * An array of labels; used when the column has no numerical values.
	 */
	
	public Object[] labels;
	/**
	 * The column numerical values.
	 */
	
	public double[] values;
	
	/**
	 * Per-row cell objects indexed like values and labels; toJson reads cells[r] for each row r.
	 */
	public Object[] cells;
	
	/**
	 * Used only by the copy methods, which then set name, label, type and the total flag
	 * themselves.
	 */
	private DataColumn() {
	}
	public DataColumn(String colName, String colLabel, DashboardDataType colType) {
		name = colName;
		label = colLabel;
		type = colType;
	}
	
	/**
	 * Labels, Values and Cells stay null when their key is absent from the map.
	 */
	public DataColumn(HashMap json) {
		this.type = DashboardEnumDeserialization.readDataType(JsonUtility.loadString(json, "Type"));
		this.name = JsonUtility.loadString(json, "Name");
		this.label = JsonUtility.loadString(json, "Label");
		
		if (JsonUtility.containsKey(json, "Labels")) {
			// The third argument is true only for DATE, DATE_TIME and TIME, matching the flag
			// toJson passes when writing Labels, so reading and writing treat these types alike.
			this.labels = NativeDataLayerUtility.getJsonObjectArray(json, "Labels",(this.type == DashboardDataType.DATE || this.type == DashboardDataType.DATE_TIME || this.type == DashboardDataType.TIME));
		}
		
		if (JsonUtility.containsKey(json, "Values")) {
			this.values = NativeDataLayerUtility.getJsonDoubleArray(json, "Values");
		}
		
		ArrayList jsonCells = JsonUtility.containsKey(json, "Cells") ? NativeDataLayerUtility.getJsonList(json, "Cells") : null;
		if (jsonCells != null) {
			int cellCount = jsonCells.size();
			this.cells = new Object[cellCount];
			for (int i = 0; i < cellCount; i++) {
				HashMap jsonCell = NativeDataLayerUtility.getJsonObject(jsonCells.get(i));
				// TableCellType yields a TableCell, HierarchyCellType a HierarchyCell, and any
				// other tag leaves that slot null.
				String instanceType = JsonUtility.loadString(jsonCell, "_type");
				if (instanceType.equals("TableCellType")) {
					this.cells[i] = new TableCell(jsonCell);
				}
				else if (instanceType.equals("HierarchyCellType")) {
					this.cells[i] = new HierarchyCell(jsonCell);
				}
			}
		}
		
		this.setIsTotalColumn(JsonUtility.loadBool(json, "IsTotalColumn"));
	}
	/**
	 * Unlike getValue, this ignores the type and does not turn NaN or infinity into null.
	 */
	public Object getObjectValue(int row) {
		if (this.values == null) {
			return this.labels[row];
		}
		return NativeDataLayerUtility.wrapDouble(this.values[row]);
	}
	
	@Override
	public DataColumn clone() {
		// Arrays go through the utility copy helpers, and each cell is cast to TableCell and
		// replaced by its own clone.
		DataColumn newColumn = new DataColumn();
		newColumn.name = this.name;
		newColumn.label = this.label;
		newColumn.type = this.type;
		if (this.labels != null) {
			newColumn.labels = NativeDataLayerUtility.copyObjectArray(this.labels);
		}
		if (this.values != null) {
			newColumn.values = NativeDataLayerUtility.copyDoubleArray(this.values);
		}
		if (this.cells != null) {
			// The copied array only supplies the slots; each slot is then overwritten with a clone
			// of the original cell.
			Object[] newCells = newColumn.cells = NativeDataLayerUtility.copyObjectArray(this.cells);
			for (int i = 0; i < this.cells.length; i++) {
				newCells[i] = ((TableCell)this.cells[i]).clone();
			}
		}
		newColumn.setIsTotalColumn(this.getIsTotalColumn());
		return newColumn;
	}
	
	/**
	 * The labels, values and cells arrays are shared, so writing an element through one column
	 * changes it in both.
	 */
	public DataColumn shallowClone() {
		DataColumn newColumn = new DataColumn();
		newColumn.name = this.name;
		newColumn.label = this.label;
		newColumn.type = this.type;
		newColumn.labels = this.labels;
		newColumn.values = this.values;
		newColumn.cells = this.cells;
		newColumn.setIsTotalColumn(this.getIsTotalColumn());
		return newColumn;
	}
	
	/**
	 * Leaves this column unchanged; truncate applies the same helpers in place.
	 */
	public DataColumn truncatedCopy(int maxRows) {
		DataColumn newColumn = new DataColumn();
		newColumn.name = this.name;
		newColumn.label = this.label;
		newColumn.type = this.type;
		if (this.labels != null) {
			newColumn.labels = NativeDataLayerUtility.truncateObjectArray(this.labels, maxRows);
		}
		if (this.values != null) {
			newColumn.values = NativeDataLayerUtility.truncateDoubleArray(this.values, maxRows);
		}
		if (this.cells != null) {
			newColumn.cells = NativeDataLayerUtility.truncateObjectArray(this.cells, maxRows);
		}
		newColumn.setIsTotalColumn(this.getIsTotalColumn());
		return newColumn;
	}
	
	public void truncate(int maxRows) {
		if (this.labels != null) {
			this.labels = NativeDataLayerUtility.truncateObjectArray(this.labels, maxRows);
		}
		if (this.values != null) {
			this.values = NativeDataLayerUtility.truncateDoubleArray(this.values, maxRows);
		}
		if (this.cells != null) {
			this.cells = NativeDataLayerUtility.truncateObjectArray(this.cells, maxRows);
		}
	}
	
	public HashMap toJson() {
		HashMap json = new HashMap();
		json.put("Type", DashboardEnumSerialization.writeDataType(this.type));
		JsonUtility.saveObject(json, "Name", this.name);
		JsonUtility.saveObject(json, "Label", this.label);
		JsonUtility.saveObjectArray(json, "Labels", this.labels, (this.type == DashboardDataType.DATE || this.type == DashboardDataType.DATE_TIME || this.type == DashboardDataType.TIME));
		JsonUtility.saveDoubleArray(json, "Values", this.values);
		if (this.cells != null) {
			// Rows come from values, then labels, then 0: with 3 values and 5 cells only cells 0
			// to 2 are written, and with neither array an empty Cells list is still written.
			int rowCount = this.values != null ? this.values.length : (this.labels != null ? this.labels.length : 0);
			ArrayList jsonCells = new ArrayList();
			for (int r = 0; r < rowCount; r++) {
				TableCell cell = (TableCell)this.cells[r];
				jsonCells.add(cell.toJson());
			}
			json.put("Cells", jsonCells);
		}
		JsonUtility.saveBool(json, "IsTotalColumn", this.getIsTotalColumn());
		return json;
	}

	/**
	 * Stores the caller's array itself without copying, so later changes to it show in the column.
	 */
	public  static DataColumn createWithValues(String colName, String colLabel, DashboardDataType colType, double[] cValues) {
		DataColumn newDataColumn = new DataColumn(colName, colLabel, colType);
		newDataColumn.values = cValues;
		return newDataColumn;
	}
	
	public Object getValue(int row) {
		if (this.type == DashboardDataType.NUMBER && this.values != null) {
			double value = this.values[row];
			// if value is Inf or NaN return null
			if (Double.isNaN(value) || Double.isInfinite(value)) {
				return null;
			}
			else {
				return NativeDataLayerUtility.toObject(value);
			}
		}
		else {
			// Used for non-NUMBER columns and for NUMBER columns without values; the label passes
			// through unwrapNull first.
			return NativeDataLayerUtility.unwrapNull(this.labels[row]);
		}
	}
	
	/**
	 * Only arrays this column already has are merged with other's; an array that is null here
	 * stays null even if other has it.
	 */
	public void insertDataOfDataColumnAtIndex(DataColumn other, int insertAtIndex) {
		if (this.labels != null) {
			this.labels = NativeDataLayerUtility.insertObjectArrayIntoAnother(this.labels, other.labels, insertAtIndex);
		}
		if (this.values != null) {
			this.values = NativeDataLayerUtility.insertDoubleArrayIntoAnother(this.values, other.values, insertAtIndex);
		}
		if (this.cells != null) {
			this.cells = NativeDataLayerUtility.insertObjectArrayIntoAnother(this.cells, other.cells, insertAtIndex);
		}
	}
	
	
	public int getLength() {
		return this.values != null ? this.values.length : this.labels.length;
	}
	/**
	 * Label-based column built from schema metadata; values stay null, so row reads use labels.
	 */
	public DataColumn(TableSchemaColumn column, Object[] labelsArray) {
		name = column.getName();
		label = column.getLabel();
		labels = labelsArray;
		type = column.getType();
		this.setIsTotalColumn(column.getIsTotalColumn());
	}
	
	public DataColumn(TableSchemaColumn column, double[] valuesArray) {
		name = column.getName();
		label = column.getLabel();
		values = valuesArray;
		type = column.getType();
		this.setIsTotalColumn(column.getIsTotalColumn());
	}
}
