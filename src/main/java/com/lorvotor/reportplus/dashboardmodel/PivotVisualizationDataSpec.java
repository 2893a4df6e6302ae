/*
 * A pivot data spec that adds column dimensions, measure values and a grand-totals flag to the
 * inherited rows-based hierarchy spec. Both lists go through copying, JSON loading and JSON
 * saving. insertColumn and removeColumn send work by section name: rows go to the superclass,
 * while columns and values use this class's lists. getAllColumns and getSections first take the
 * inherited results and then append values and columns. loadFromColumns fills the values section,
 * then the inherited sections, then the columns section, passing each step's returned list to the
 * next.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class PivotVisualizationDataSpec extends HierarchyVisualizationDataSpec implements IDashboardModelObject {
    /**
     * The dimensions in the columns section, saved under "Columns".
     */
    private ArrayList<DimensionColumnSpec> _columns;
    /**
     * The measures in the values section, saved under "Values".
     */
    private ArrayList<MeasureColumnSpec> _values;
    private boolean _showGrandTotals;

    public ArrayList<DimensionColumnSpec> setColumns(ArrayList<DimensionColumnSpec> value) { _columns = value; return value; }
    public ArrayList<DimensionColumnSpec> getColumns() { return _columns; }
    public ArrayList<MeasureColumnSpec> setValues(ArrayList<MeasureColumnSpec> value) { _values = value; return value; }
    public ArrayList<MeasureColumnSpec> getValues() { return _values; }
    public boolean setShowGrandTotals(boolean value) { _showGrandTotals = value; return value; }
    public boolean getShowGrandTotals() { return _showGrandTotals; }

    public PivotVisualizationDataSpec() {
        super();

        setColumns(new ArrayList<DimensionColumnSpec>());
        setValues(new ArrayList<MeasureColumnSpec>());
    }

    public PivotVisualizationDataSpec(PivotVisualizationDataSpec other) {
        super(other);

        setColumns(CloneListUtils.cloneList(other.getColumns(), new ArrayList<DimensionColumnSpec>()));
        setValues(CloneListUtils.cloneList(other.getValues(), new ArrayList<MeasureColumnSpec>()));
        setShowGrandTotals(other.getShowGrandTotals());
    }

    public PivotVisualizationDataSpec(HashMap json) {
        super(json);

        // Both lists are reset to empty before their key checks, so a missing key gives an empty
        // list rather than null. Entries keep their array order.
        setColumns(new ArrayList<DimensionColumnSpec>());
        if (JsonUtility.containsKey(json, "Columns")) {
            ArrayList jsonColumns = NativeDataLayerUtility.getJsonList(json, "Columns");
            int jsonListSize = jsonColumns.size();
            for (int i = 0; i < jsonListSize; ++i) {
                this.getColumns().add(new DimensionColumnSpec(NativeDataLayerUtility.getJsonObject(jsonColumns.get(i))));
            }
        }
        setValues(new ArrayList<MeasureColumnSpec>());
        if (JsonUtility.containsKey(json, "Values")) {
            ArrayList jsonValues = NativeDataLayerUtility.getJsonList(json, "Values");
            int jsonListSize = jsonValues.size();
            for (int i = 0; i < jsonListSize; ++i) {
                this.getValues().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonValues.get(i))));
            }
        }
        // Read after both lists are built, from the "ShowGrandTotals" key.
        setShowGrandTotals(JsonUtility.loadBool(json, "ShowGrandTotals"));
    }

    public Object clone() {
        return new PivotVisualizationDataSpec(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // The first four keys hold inherited properties and must stay in step with what the
        // superclass JSON constructor reads.
        JsonUtility.saveOptionalInt(json, "AdHocFields", getAdHocFields());
        JsonUtility.saveInt(json, "FormatVersion", getFormatVersion());
        JsonUtility.saveContainer(json, "AdHocExpandedElements", getAdHocExpandedElements());
        JsonUtility.saveContainer(json, "Rows", getRows());
        JsonUtility.saveContainer(json, "Columns", getColumns());
        JsonUtility.saveContainer(json, "Values", getValues());
        JsonUtility.saveBool(json, "ShowGrandTotals", getShowGrandTotals());

        return json;
    }

    public boolean getIsEmpty() {
        // Columns are not checked. For example, no visible measures with null or zero rows is
        // empty, while one visible measure and zero rows is not empty. Hidden measures do not
        // count.
        return getVisibleMeasureCount(getValues()) == 0 && (getRows() == null || getRows().size() == 0);
    }

    public ArrayList getAllColumns() {
        ArrayList list = super.getAllColumns();
        // Values are appended before columns, after whatever the superclass put in the list.
        addMeasureColumns(list, getValues(), valuesSection);
        addDimensionColumns(list, getColumns(), columnsSection);
        return list;
    }

    public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings) {
        ArrayList list = super.getSections(dataSpec, settings);
        // The values section is added first and the columns section second. Their boolean flags
        // differ, and both pass the data spec's XMLA flag.
        list.add(new VisualizationEditorSectionInfo(valuesSection, -1, true, false, false, false, dataSpec.getIsXmla()));
        list.add(new VisualizationEditorSectionInfo(columnsSection, -1, false, false, false, true, dataSpec.getIsXmla()));
        return list;
    }

    /**
     * Passes position -1, which insertColumn treats as out of range, so the column is appended at
     * the end.
     */
    public void addColumn(String section, BaseColumnSpec column) {
        insertColumn(section, -1, column);
    }

    /**
     * A null section throws at section.equals, and an unknown section name changes nothing.
     */
    public void insertColumn(String section, int position, BaseColumnSpec column) {
        if (section.equals(rowsSection)) {
            super.insertColumn(section, position, column);
        }
        else if (section.equals(columnsSection)) {
            // An out-of-range position appends instead of throwing. With two columns, position 5
            // or -1 inserts at index 2, while position 1 inserts at index 1. A column that is not
            // a DimensionColumnSpec throws ClassCastException at the cast.
            getColumns().add(position >= 0 && position <= getColumns().size() ? position : getColumns().size(), ((DimensionColumnSpec)column));
        }
        else if (section.equals(valuesSection)) {
            // Same clamping as for columns. A column that is not a MeasureColumnSpec throws
            // ClassCastException.
            getValues().add(position >= 0 && position <= getValues().size() ? position : getValues().size(), ((MeasureColumnSpec)column));
        }
    }

    public int removeColumn(String section, String identifier) {
        if (section.equals(rowsSection)) {
            return super.removeColumn(section, identifier);
        }
        else if (section.equals(columnsSection)) {
            return removeFromDimensions(getColumns(), identifier);
        }
        else if (section.equals(valuesSection)) {
            return removeFromMeasures(getValues(), identifier);
        }
        // Returned only when the section matches none of the three names.
        return -1;
    }

    protected ArrayList loadFromColumns(ArrayList columns) {
        // The values section is filled first, before the superclass and the columns section see
        // the list returned by this call.
        columns = addNumericColumns(valuesSection, columns, 3);
        columns = super.loadFromColumns(columns);
        columns = addSectionColumns(columnsSection, columns, categorySection);
        return columns;
    }

}
