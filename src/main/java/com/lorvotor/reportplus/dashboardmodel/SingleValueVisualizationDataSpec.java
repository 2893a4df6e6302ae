/*
 * Holds the data layout of a visualization built from a single list of numeric value columns, with
 * no inherited sections. It can be built empty, copied, or read from a JSON map, and toJson writes
 * only the type and the value list. Every add, insert and remove goes to that one list whatever
 * section name is passed. The visualization counts as renderable only when exactly one measure in
 * the list is visible.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class SingleValueVisualizationDataSpec extends VisualizationDataSpec implements IDashboardModelObject
{
    /// <summary>
    /// The value column collection.
    /// </summary>
    // type=ArrayList item=MeasureColumnSpec
    private ArrayList<MeasureColumnSpec> _value;
    public ArrayList<MeasureColumnSpec> setValue(ArrayList<MeasureColumnSpec> value) { return _value = value; }
    public ArrayList<MeasureColumnSpec> getValue() { return _value; }

    public SingleValueVisualizationDataSpec()
    {
        // prepare empty collections, starting with the root collections
        this.setValue(new ArrayList());
    }

    public SingleValueVisualizationDataSpec(SingleValueVisualizationDataSpec other)
    {
        super(other);
        this.setValue(CloneListUtils.cloneList(other.getValue(), new ArrayList()));
    }

    public SingleValueVisualizationDataSpec(HashMap source)
    {
        super(source);
        // prepare empty collections, starting with the root collections
        this.setValue(new ArrayList());

        if(JsonUtility.containsKey(source, "Value"))
        {
            ArrayList jsonList = NativeDataLayerUtility.getJsonList(source,"Value");
            int count = jsonList.size();
            for(int i=0; i <count; i++)
                this.getValue().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonList.get(i))));
        }
    }

    public Object clone()
    {
        return new SingleValueVisualizationDataSpec(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));

        // Only the "_type" and "Value" keys are written, because this class adds no other state.
        JsonUtility.saveContainer(json, "Value", this.getValue());

        return json;
    }

    public ArrayList getAllColumns()
    {
        // Starts from a new empty list instead of the parent's result, so only value columns are
        // returned.
        ArrayList allColumns = new ArrayList();

        addMeasureColumns(allColumns, this.getValue(), singleValueSection);

        return allColumns;
    }

    public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
    {
        // Returns a single section. Nothing is added from a parent list, so the editor shows only
        // the value section.
        ArrayList sections = new ArrayList();

        sections.add( new VisualizationEditorSectionInfo(singleValueSection, 1, true, false, false, false, dataSpec.getIsXmla()));

        return sections;
    }

    public boolean getIsEmpty()
    {
        // Both an empty list and two visible measures give true, so exactly one visible measure is
        // needed to render.
        return getVisibleMeasureCount(this.getValue()) != 1;
    }

    public void addColumn(String section, BaseColumnSpec column)
    {
            // The section argument is ignored. Any column goes into the value list, and the cast
            // throws ClassCastException if the column is not a MeasureColumnSpec.
            this.getValue().add((MeasureColumnSpec)column);
    }

    public void insertColumn(String section, int insertIndex, BaseColumnSpec column)
    {
            // An out-of-range index appends instead of throwing. With three values, an index of 3
            // or -2 both end up at position 3.
            this.getValue().add(insertIndex >= 0 && insertIndex <= this.getValue().size() ? insertIndex : this.getValue().size(), (MeasureColumnSpec)column);
    }

    public int removeColumn(String section, String fieldName)
    {
            // The section is ignored here too. The result comes straight from removeFromMeasures
            // on the value list.
            return removeFromMeasures(this.getValue(), fieldName);
    }

    protected ArrayList loadFromColumns(ArrayList columns) {
        // Takes at most one numeric column from the given list and returns what addNumericColumns
        // hands back.
        columns = addNumericColumns(singleValueSection, columns, 1);
        return columns;
    }
}
