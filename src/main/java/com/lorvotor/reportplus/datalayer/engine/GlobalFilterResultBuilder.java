/*
 * Turns each row of an in-memory table into a global filter value whose dictionary maps each
 * column name to that row's cell. The value's label comes from the main field, formatted through
 * QuickFilterResultBuilder. In hierarchical mode each value also carries the expansion path and a
 * level name one deeper than that path. Among null or empty main-field cells, only the first one
 * in a STRING1 column is kept, as an empty string. A second helper lists the column names in
 * column order.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.Caster;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValue;
import com.lorvotor.reportplus.datalayer.api.HierarchicalGlobalFilterValue;

import java.util.ArrayList;

public class GlobalFilterResultBuilder {

	public static ArrayList<GlobalFilterValue> loadValues(IDataLayerContext context, InMemoryDataTable data, String mainFieldName, boolean hierarchical, ArrayList<GlobalFilterValue> expansionPath, String language) {
		ArrayList<GlobalFilterValue> values = new ArrayList<GlobalFilterValue>();
		ArrayList columns = data.getDataColumns();
		int colCount = data.getColumnCount();
		int rowCount = data.getRowCount();
		boolean alreadyHasNullOrEmptyFilterValue = false;
		if (expansionPath == null)
			expansionPath = new ArrayList<GlobalFilterValue>();
		// Both branches give size plus one: a null or empty path yields "Level1", and a path of
		// two values yields "Level3".
		int level = expansionPath.size() == 0 ? 1 : expansionPath.size() + 1;
		String levelName = "Level" + level;
		for (int r = 0; r < rowCount; r++) {
			GlobalFilterValue rowValue;
			if (hierarchical) {
				// Every hierarchical value receives the same expansionPath reference, which is the
				// caller's list or the empty list created above.
				rowValue = new HierarchicalGlobalFilterValue();
				((HierarchicalGlobalFilterValue)rowValue).setPath(expansionPath);
				((HierarchicalGlobalFilterValue)rowValue).setLevelName(levelName);
			}
			else {
				rowValue = new GlobalFilterValue();
			}
			rowValue.setValues(new NativeTypedDictionary());
			for (int c = 0; c < colCount; c++) {
				DataColumn column = (DataColumn)columns.get(c);
				Object value;
				// Labels take precedence over raw values, and a column with neither contributes
				// null.
				if (column.labels != null) {
					value = column.labels[r];
				}
				else {
					if (column.values != null) {
						value = column.values[r];
					}
					else {
						value = null;
					}
				}
				// Example: main-field cells null, "", null in a STRING1 column give "" for the
				// first row; the other two rows get neither the main field in their dictionary nor
				// a label. In other column types such cells are always left out.
				if (column.name.equals(mainFieldName) && (value == null || (value instanceof String && Caster.dynamicCast(value, String.class).equals("")))) {
					// Different null and empty strings are considered repetitive values
					if (alreadyHasNullOrEmptyFilterValue || column.type != DashboardDataType.STRING1)
						continue;
					alreadyHasNullOrEmptyFilterValue = true;
					value = "";
				}
				if (column.name.equals(mainFieldName)) {
					rowValue.setLabel(QuickFilterResultBuilder.getFilterValueLabel(context, column.type, null, value, false, language));
				}
				rowValue.getValues().setObjectValue(column.name, value);
			}
			// A row is dropped only when no column was stored, for example a one-column table
			// whose main cell was skipped above.
			if (rowValue.getValues().getCount() > 0)
				values.add(rowValue);
		}
		return values;
	}

	/**
	 * Reads each DataColumn's name in list order, so an empty list gives an empty result.
	 */
	public static ArrayList<String> getFieldNames(ArrayList dataColumns){
		ArrayList<String> fieldNames = new ArrayList<String>();
		int colCount = dataColumns.size();
		for (int c = 0; c < colCount; c++) {
			fieldNames.add(((DataColumn)dataColumns.get(c)).name);
		}
		return fieldNames;
	}
}
