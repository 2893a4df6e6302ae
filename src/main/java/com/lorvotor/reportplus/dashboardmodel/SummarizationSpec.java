/*
 * Describes how a summary is laid out: dimension fields on rows and columns, value fields,
 * expanded ad hoc elements and flags for grand totals. A spec is built empty, copied through the
 * copy constructor, or read from a JSON map, and toJson writes the same keys the JSON constructor
 * reads. The drill-down queries treat a first row that is a SummarizationDateField as one
 * hierarchy whose levels are that row's drill-down elements. Otherwise each row counts as one
 * level for as long as it has a drill-down element. The copy and remove helpers either return an
 * adjusted copy or change this spec's lists directly.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class SummarizationSpec implements IDashboardModelObject {
	private boolean _hideGrandTotalRow;
	public boolean setHideGrandTotalRow(boolean value) {
		_hideGrandTotalRow = value;
		return value;
	}
	public boolean getHideGrandTotalRow() {
		return _hideGrandTotalRow;
	}

	private boolean _hideGrandTotalCol;
	public boolean setHideGrandTotalCol(boolean value) {
		_hideGrandTotalCol = value;
		return value;
	}
	public boolean getHideGrandTotalCol() {
		return _hideGrandTotalCol;
	}

	
	/**
	 * Held as a Number so that it can be null, which the optional-int JSON helpers read and write.
	 */
	private Number _adHocFields;
	public Number setAdHocFields(Number value) {
		_adHocFields = value;
		return value;
	}
	public Number /*int or null*/ getAdHocFields() {
		return _adHocFields;
	}

	/**
	 * True unless both the grand total row and the grand total column are hidden.
	 */
	public boolean hasGrandTotals() {
		return !this.getHideGrandTotalCol() || !this.getHideGrandTotalRow();
	}

	/**
	 * Keeps the stored order and picks each element whose path AdHocExpandedElement.isParent
	 * accepts for parentPath; a null element list yields an empty result instead of an exception.
	 */
	public ArrayList<AdHocExpandedElement> getAdHocExpandedElementsUnder(ArrayList<String> parentPath) {
		ArrayList<AdHocExpandedElement> result = new ArrayList<AdHocExpandedElement>();
		ArrayList<AdHocExpandedElement> elements = this.getAdHocExpandedElements();
		if (elements == null) {
			return result;
		}
		for (int i = 0; i < elements.size(); i++) {
			AdHocExpandedElement elem = elements.get(i);
			if (AdHocExpandedElement.isParent(elem.getPath(), parentPath)) {
				result.add(elem);
			}
		}
		return result;
	}

	private ArrayList<SummarizationDimensionField> _rows;
	public ArrayList<SummarizationDimensionField> setRows(ArrayList<SummarizationDimensionField> value) {
		_rows = value;
		return value;
	}
	public ArrayList<SummarizationDimensionField> getRows() {
		return _rows;
	}

	private ArrayList<SummarizationDimensionField> _columns;
	public ArrayList<SummarizationDimensionField> setColumns(ArrayList<SummarizationDimensionField> value) {
		_columns = value;
		return value;
	}
	public ArrayList<SummarizationDimensionField> getColumns() {
		return _columns;
	}

	private ArrayList<SummarizationValueField> _values;
	public ArrayList<SummarizationValueField> setValues(ArrayList<SummarizationValueField> value) {
		_values = value;
		return value;
	}
	public ArrayList<SummarizationValueField> getValues() {
		return _values;
	}

	/**
	 * An empty row list gives false, because the size check runs before get(0).
	 */
	public boolean getIsDateHierarchy() {
		return getRows().size() > 0 && getRows().get(0) instanceof SummarizationDateField;
	}

	/**
	 * Date case: with row 0 drilled to ["a","b"], the result is a new list ["a","b"], so changing
	 * it leaves the field alone. Other case: rows with drill-downs ["x"], ["y","z"] and [] give
	 * ["x","y"], one element per row.
	 */
	public ArrayList<String> getDrillDownPath() {
		if (getIsDateHierarchy()) {
			ArrayList<String> elems =
				getRows().get(0).getDrillDownElements();
			return 
				elems != null ? (ArrayList<String>)CloneListUtils.cloneList(elems, new ArrayList<String>()) : new ArrayList<String>();
		}
		else {
			ArrayList<String> path = new ArrayList<String>();
			// The loop stops at the first row whose drill-down list is null or empty, so later
			// rows never add to the path even if they are drilled.
			for (int i = 0; i < getRows().size() &&
					getRows().get(i).getDrillDownElements() != null &&
					getRows().get(i).getDrillDownElements().size() > 0; i++) {
				path.add(getRows().get(i).getDrillDownElements().get(0));
			}
			return path;
		}
	}

	/**
	 * Uses the same rules as getDrillDownPath, so the count always equals that path's size; in the
	 * examples there, both cases give 2.
	 */
	public int getDrillDownLevelsCount() {
		if (getIsDateHierarchy()) {
			SummarizationDimensionField row = getRows().get(0);
			return row.getDrillDownElements() != null ? row.getDrillDownElements().size() : 0;
		}
		else {
			int count = 0;
			for (int i = 0; i < getRows().size() &&
					getRows().get(i).getDrillDownElements() != null &&
					getRows().get(i).getDrillDownElements().size() > 0; i++) {
				count++;
			}
			return count;
		}
	}

        /**
         * In the date case a level is present when it is below the size of row 0's drill-down
         * list. With ["a","b"], level 1 is true and level 2 is false. In the other case, level
         * must be below getRows().size(), or ArrayList.get throws.
         */
        public boolean hasDrillDown(int level) {
            if (getIsDateHierarchy()) {
                ArrayList<String> dd =
                    getRows().get(0).getDrillDownElements();
                return dd != null && level < dd.size();
            }
            else {
                ArrayList<String> dd =
					getRows().get(level).getDrillDownElements();
                return dd != null && dd.size() > 0;
            }
        }
		
	/**
	 * No checks are made here, so callers should confirm the level with hasDrillDown first. Date
	 * case: element level of row 0. Other case: the first element of row level.
	 */
	public String drillDownElementAtLevel(int level) {
		if (getIsDateHierarchy()) {
			return getRows().get(0).getDrillDownElements().get(level);
		}
		else {
			return getRows().get(level).getDrillDownElements().get(0);
		}
	}

	/**
	 * Works on a copy made by the copy constructor, so clearing its lists leaves this spec's rows
	 * and columns unchanged.
	 */
	public SummarizationSpec copyRemovingAxes(boolean removeRows, boolean removeCols) {
		SummarizationSpec newSpec = new SummarizationSpec(this);

		if (removeRows) {
			newSpec.getRows().clear();
		}
		if (removeCols) {
			newSpec.getColumns().clear();
		}
		return newSpec;
	}

	public boolean hasPostCalculatedValues() {
		for (SummarizationValueField valueField : getValues()) {
			if (valueField.getIsCalculated()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The copy is filtered, not this spec, through the in-place removePostCalculated.
	 */
	public SummarizationSpec copyRemovingPostCalculated() {
		SummarizationSpec newSpec = new SummarizationSpec(this);
		newSpec.removePostCalculated();
		return newSpec;
	}

	/**
	 * Builds a new list of the non-calculated fields and swaps it in, so a list object fetched
	 * earlier through getValues keeps the calculated entries.
	 */
	public void removePostCalculated() {
		ArrayList<SummarizationValueField> newValues = new ArrayList<SummarizationValueField>();
		for (SummarizationValueField valueField : getValues()) {
			if (!valueField.getIsCalculated()) {
				newValues.add(valueField);
			}
		}
		this.setValues(newValues);
	}

        /**
         * Clears the filter on each value field in this spec, which makes hasFilteringInValues
         * return false afterwards.
         */
        public void removeFilteringInValues() {
		for (SummarizationValueField valueField : getValues()) {
			valueField.setFilter(null);
		}
        }

        public void removeHiddenValues() {
            // Walks backwards so that removing index i does not shift any index still to be
            // visited.
            for (int i = getValues().size() - 1; i >= 0; i--) {
                SummarizationValueField v = getValues().get(i);
                if (v.getIsHidden()) {
                    getValues().remove(i);
                }
            }
        }


	private ArrayList<AdHocExpandedElement> _adHocExpandedElements;
	public ArrayList<AdHocExpandedElement> setAdHocExpandedElements(ArrayList<AdHocExpandedElement> value) {
		_adHocExpandedElements = value;
		return value;
	}
	public ArrayList<AdHocExpandedElement> getAdHocExpandedElements() {
		return _adHocExpandedElements;
	}

	/**
	 * Every list starts empty, so the getters used by the queries above never return null for a
	 * spec built this way.
	 */
	public SummarizationSpec() {
		
		this.setRows(new ArrayList<SummarizationDimensionField>());
		this.setColumns(new ArrayList<SummarizationDimensionField>());
		this.setValues(new ArrayList<SummarizationValueField>());
		this.setAdHocExpandedElements(new ArrayList<AdHocExpandedElement>());
	}

	/**
	 * Each list is copied through CloneListUtils.cloneList into a new ArrayList. The two extra
	 * flags are copied last by copyAdditionalProperties, because the JSON paths do not carry them.
	 */
	public SummarizationSpec(SummarizationSpec other) {
		
		this.setHideGrandTotalRow(other.getHideGrandTotalRow());
		this.setHideGrandTotalCol(other.getHideGrandTotalCol());
		this.setAdHocFields(other.getAdHocFields());
		this.setRows((ArrayList<SummarizationDimensionField>)CloneListUtils.cloneList(other.getRows(), new ArrayList<SummarizationDimensionField>()));
		this.setColumns((ArrayList<SummarizationDimensionField>)CloneListUtils.cloneList(other.getColumns(), new ArrayList<SummarizationDimensionField>()));
		this.setValues((ArrayList<SummarizationValueField>)CloneListUtils.cloneList(other.getValues(), new ArrayList<SummarizationValueField>()));
		this.setAdHocExpandedElements((ArrayList<AdHocExpandedElement>)CloneListUtils.cloneList(other.getAdHocExpandedElements(), new ArrayList<AdHocExpandedElement>()));
		this.copyAdditionalProperties(other);
	}

	/**
	 * A missing key leaves its list empty and never null. The optional AdHocFields can end up
	 * null.
	 */
	public SummarizationSpec(HashMap json) {

		this.setHideGrandTotalRow(JsonUtility.loadBool(json, "HideGrandTotalRow"));
		this.setHideGrandTotalCol(JsonUtility.loadBool(json, "HideGrandTotalCol"));
		this.setAdHocFields(JsonUtility.loadOptionalInt(json, "AdHocFields"));
		this.setRows(new ArrayList<SummarizationDimensionField>());
		if (JsonUtility.containsKey(json, "Rows")) {
			ArrayList jsonRows = NativeDataLayerUtility.getJsonList(json, "Rows");
			int rowCount = jsonRows.size();
			for (int i1 = 0; i1 < rowCount; i1++) {
				// The cast sees only the result of fromJson. Entries for which fromJson returns
				// null are dropped, so the row count can be lower than the JSON list size.
				SummarizationDimensionField rowField = (SummarizationDimensionField)SummarizationDimensionField.fromJson(NativeDataLayerUtility.getJsonObject(jsonRows.get(i1)));
				if (rowField != null) {
					this.getRows().add(rowField);
				}
			}
		}
		this.setColumns(new ArrayList<SummarizationDimensionField>());
		if (JsonUtility.containsKey(json, "Columns")) {
			ArrayList jsonColumns = NativeDataLayerUtility.getJsonList(json, "Columns");
			int columnCount = jsonColumns.size();
			for (int i1 = 0; i1 < columnCount; i1++) {
				SummarizationDimensionField columnField = (SummarizationDimensionField)SummarizationDimensionField.fromJson(
					NativeDataLayerUtility.getJsonObject(jsonColumns.get(i1)));
				if (columnField != null) {
					this.getColumns().add(columnField);
				}
			}
		}
		this.setValues(new ArrayList<SummarizationValueField>());
		if (JsonUtility.containsKey(json, "Values")) {
			ArrayList jsonValues = NativeDataLayerUtility.getJsonList(json, "Values");
			int valueCount = jsonValues.size();
			for (int i = 0; i < valueCount; i++) {
				// Unlike rows and columns, each value entry is built directly as a
				// SummarizationValueField and added without a null check.
				this.getValues().add(new SummarizationValueField(NativeDataLayerUtility.getJsonObject(jsonValues.get(i))));
			}
		}
		this.setAdHocExpandedElements(new ArrayList<AdHocExpandedElement>());
		if (JsonUtility.containsKey(json, "AdHocExpandedElements")) {
			ArrayList jsonAdHocExpandedElements = NativeDataLayerUtility.getJsonList(json, "AdHocExpandedElements");
			int adHocCount = jsonAdHocExpandedElements.size();
			for (int i1 = 0; i1 < adHocCount; i1++) {
				this.getAdHocExpandedElements().add(new AdHocExpandedElement(
					NativeDataLayerUtility.getJsonObject(jsonAdHocExpandedElements.get(i1))));
			}
		}
	}

	public Object clone() {
		return new SummarizationSpec(this);
	}

	/**
	 * KeepOriginalNameForAggregatedFields and OptionalTotals are not written, so a spec read back
	 * from this map has both set to false.
	 */
	public HashMap toJson() {
		HashMap json = new HashMap();

		JsonUtility.saveBool(json, "HideGrandTotalRow", this.getHideGrandTotalRow());
		JsonUtility.saveBool(json, "HideGrandTotalCol", this.getHideGrandTotalCol());
		JsonUtility.saveOptionalInt(json, "AdHocFields", this.getAdHocFields());
		JsonUtility.saveContainer(json, "Rows", this.getRows());
		JsonUtility.saveContainer(json, "Columns", this.getColumns());
		JsonUtility.saveContainer(json, "Values", this.getValues());
		JsonUtility.saveContainer(json, "AdHocExpandedElements", this.getAdHocExpandedElements());
		return json;
	}

	public static SummarizationSpec fromJson(HashMap json) {
		return new SummarizationSpec(json);
	}
	
	private boolean _keepOriginalNameForAggregatedFields;
	public boolean setKeepOriginalNameForAggregatedFields(boolean value) {
		_keepOriginalNameForAggregatedFields = value;
		return value;
	}
	public boolean getKeepOriginalNameForAggregatedFields() {
		return _keepOriginalNameForAggregatedFields;
	}

	private boolean _optionalTotals;
	public boolean setOptionalTotals(boolean value) {
		_optionalTotals = value;
		return value;
	}
	public boolean getOptionalTotals() {
		return _optionalTotals;
	}

	/**
	 * The lookup by name goes to DashboardModelUtils.getValueField over the current value list;
	 * filterValueFields treats a null result as no match.
	 */
	public SummarizationValueField valueField(String fieldName) {
		return DashboardModelUtils.getValueField(getValues(), fieldName);
	}

	public ArrayList<SummarizationValueField> getNonCalculatedValueFields() {
		ArrayList<SummarizationValueField> list = new ArrayList<SummarizationValueField>();
		for (SummarizationValueField vf : getValues()) {
			if (!vf.getIsCalculated()) {
				list.add(vf);
			}
		}
		return list;
	}

	public ArrayList<SummarizationValueField> getCalculatedValueFields() {
		ArrayList<SummarizationValueField> list = new ArrayList<SummarizationValueField>();
		for (SummarizationValueField vf : getValues()) {
			if (vf.getIsCalculated()) {
				list.add(vf);
			}
		}
		return list;
	}

	/**
	 * Keeps the order and length of the input, including duplicates, and fails on a null input
	 * list.
	 */
	public static ArrayList<String> getValueFieldNames(ArrayList<SummarizationValueField> valueFields) {
		ArrayList<String> list = new ArrayList<String>();
		for (SummarizationValueField vf : valueFields) {
			list.add(vf.getFieldName());
		}
		return list;
	}

	private void copyAdditionalProperties(SummarizationSpec other) {
		this.setKeepOriginalNameForAggregatedFields(other.getKeepOriginalNameForAggregatedFields());
		this.setOptionalTotals(other.getOptionalTotals());
	}
	
	public void addRegularRow(String fieldName) {
		SummarizationRegularField sField = new SummarizationRegularField();
		sField.setFieldName(fieldName);
		this.getRows().add(sField);
	}
	
	/**
	 * Counts dimension fields on both axes; value fields are not included.
	 */
	public int getAxesCount() {
		return getRows().size() + getColumns().size();
	}
	
	/**
	 * Keeps each Field whose name matches a value field of this spec, in the input order.
	 */
	public ArrayList<Field> filterValueFields(ArrayList<Field> list) {
		ArrayList<Field> filtered = new ArrayList<Field>();
		for (Field f : list) {
			if (this.valueField(f.getFieldName()) != null) {
				filtered.add(f);
			}
		}
		return filtered;
	}
	
	public boolean hasVisibleValues() {
		for (SummarizationValueField v : getValues()) {
			if (!v.getIsHidden()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasSortingInValues() {
		for (SummarizationValueField valueField : getValues()) {
			if (valueField.getSorting() != DashboardSortingType.NONE) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A value field counts only when it has a filter and FilterUtility.isFilterFiltering accepts
	 * that filter.
	 */
	public boolean hasFilteringInValues() {
		for (SummarizationValueField valueField : getValues()) {
			if (valueField.getFilter() != null && FilterUtility.isFilterFiltering(valueField.getFilter())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True as soon as any row or column field has a non-null sort-by name, checking rows first.
	 */
	public boolean isSortByFieldUsed() {
		for (SummarizationDimensionField sf : getRows()) {
			if (sf.getSortByField() != null) {
				return true;
			}
		}
		for (SummarizationDimensionField sf : getColumns()) {
			if (sf.getSortByField() != null) {
				return true;
			}
		}
		return false;
	}
}
