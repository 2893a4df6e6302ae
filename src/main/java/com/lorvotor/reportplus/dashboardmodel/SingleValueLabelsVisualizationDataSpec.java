/*
 * Holds the data layout of a visualization that has one numeric value column on top of the
 * inherited labels setup. It can be built empty, copied, or read from a parsed JSON map, and
 * toJson writes it back under the same keys. Each column operation (list, add, insert, remove, and
 * the editor's section list) first does the inherited labels work, then handles the extra single
 * value section. getIsEmpty ties the two together: the inherited check must pass and exactly one
 * measure must be visible.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class SingleValueLabelsVisualizationDataSpec extends LabelsVisualizationDataSpec implements IDashboardModelObject
{
    /// <summary>
    /// The value column collection.
    /// </summary>
    // type=ArrayList item=MeasureColumnSpec
    private ArrayList<MeasureColumnSpec> _value;
    public ArrayList<MeasureColumnSpec> setValue(ArrayList<MeasureColumnSpec> value) { return _value = value; }
    public ArrayList<MeasureColumnSpec> getValue() { return _value; }

    public SingleValueLabelsVisualizationDataSpec()
    {
        // prepare empty collections, starting with the root collections
        this.setValue(new ArrayList());
    }

    public SingleValueLabelsVisualizationDataSpec(SingleValueLabelsVisualizationDataSpec other)
    {
        super(other);
        // The value list is rebuilt through CloneListUtils into a new ArrayList, so adding to or
        // removing from this copy does not change the other instance's list.
        this.setValue(CloneListUtils.cloneList(other.getValue(), new ArrayList()));
    }

    public SingleValueLabelsVisualizationDataSpec(HashMap source)
    {
        super(source);
        // prepare empty collections, starting with the root collections
        this.setValue(new ArrayList());

        // A missing "Value" key leaves the empty list set on the line above, so getValue is not
        // null after this constructor.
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
        return new SingleValueLabelsVisualizationDataSpec(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveOptionalInt(json, "AdHocFields", this.getAdHocFields());

        JsonUtility.saveInt(json, "FormatVersion", this.getFormatVersion());
        JsonUtility.saveContainer(json, "AdHocExpandedElements", this.getAdHocExpandedElements());
        JsonUtility.saveContainer(json, "Rows", this.getRows());
        // Keys go into the map in this order: the inherited AdHoc and Rows data first, then the
        // value list. The "Value" key matches the one the map constructor reads.
        JsonUtility.saveContainer(json, "Value", this.getValue());

        return json;
    }

    public ArrayList getAllColumns()
    {
        ArrayList allColumns = super.getAllColumns();

        // Value columns are added after the inherited ones, so callers see label columns before
        // the single value column.
        addMeasureColumns(allColumns, this.getValue(), singleValueSection);

        return allColumns;
    }

    public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
    {
        ArrayList sections = super.getSections(dataSpec,settings);

        // The single value section comes after the inherited sections, which sets its place in the
        // editor. The 1 matches the single visible measure that getIsEmpty needs.
        sections.add( new VisualizationEditorSectionInfo(singleValueSection, 1, true, false, false, false, dataSpec.getIsXmla()));

        return sections;
    }

    public boolean getIsEmpty()
    {
        // The count must be exactly one. With zero or two visible measures the visualization is
        // treated as empty, even if the inherited check passes.
        return super.getIsEmpty() || getVisibleMeasureCount(this.getValue()) != 1;
    }

    public void addColumn(String section, BaseColumnSpec column)
    {
        // Sections other than the single value one are passed to the parent, so the label section
        // keeps its own rules.
        if (section.equals(singleValueSection))
        {
            this.getValue().add((MeasureColumnSpec)column);
        }
        else
        {
            super.addColumn(section, column);
        }
    }

    public void insertColumn(String section, int insertIndex, BaseColumnSpec column)
    {
        if (section.equals(singleValueSection))
        {
            // The index is kept in range by appending when it is out of range. With two values, an
            // index of 1 inserts between them, while 5 or -1 appends at position 2.
            this.getValue().add(insertIndex >= 0 && insertIndex <= this.getValue().size() ? insertIndex : this.getValue().size(), (MeasureColumnSpec)column);
        }
        else
        {
            super.insertColumn(section, insertIndex, column);
        }
    }

    public int removeColumn(String section, String fieldName)
    {
        if (section.equals(singleValueSection))
        {
            return removeFromMeasures(this.getValue(), fieldName);
        }

        // Any section that is not the single value section falls through to the parent's removal
        // and its return value.
        return super.removeColumn(section, fieldName);
    }

    protected ArrayList loadFromColumns(ArrayList columns) {
        columns = super.loadFromColumns(columns);

        // Runs after the parent has taken its columns, so only the columns left over can fill the
        // single value section, with at most one numeric column.
        columns = addNumericColumns(singleValueSection, columns, 1);
        return columns;
    }
}
