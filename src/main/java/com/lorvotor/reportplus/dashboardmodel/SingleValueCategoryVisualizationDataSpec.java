package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Labels data spec with two more sections: a list of measures under "Value" and at most one
 * category dimension. The category is null until one is set or loaded.
 */
public class SingleValueCategoryVisualizationDataSpec extends LabelsVisualizationDataSpec implements IDashboardModelObject
{
    /// <summary>
    /// The value column collection.
    /// </summary>
    // type=ArrayList item=MeasureColumnSpec
    private ArrayList<MeasureColumnSpec> _value;
    public ArrayList<MeasureColumnSpec> setValue(ArrayList<MeasureColumnSpec> value) { return _value = value; }
    public ArrayList<MeasureColumnSpec> getValue() { return _value; }

    private DimensionColumnSpec _category;
    public DimensionColumnSpec setCategory(DimensionColumnSpec value) { return _category = value; }
    public DimensionColumnSpec getCategory() { return _category; }


    public SingleValueCategoryVisualizationDataSpec()
    {
        // prepare empty collections, starting with the root collections
        this.setValue(new ArrayList());
    }

    public SingleValueCategoryVisualizationDataSpec(SingleValueCategoryVisualizationDataSpec other)
    {
        super(other);
        // Both the value list and the category go through the clone helpers, so the copy holds
        // whatever those helpers return rather than the other spec's own references.
        this.setValue(CloneListUtils.cloneList(other.getValue(), new ArrayList()));
        this.setCategory((DimensionColumnSpec) CloneUtils.cloneObject(other.getCategory()));
    }

    public SingleValueCategoryVisualizationDataSpec(HashMap source)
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
        if(JsonUtility.containsKey(source, "Category"))
            this.setCategory(new DimensionColumnSpec(NativeDataLayerUtility.getJsonObject(source.get("Category"))));
    }

    public Object clone()
    {
        return new SingleValueCategoryVisualizationDataSpec(this);
    }

    /**
     * The key names written here must match those read by the HashMap constructor and by
     * super(source); a renamed key loads back as empty or default.
     */
    public HashMap toJson()
    {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveOptionalInt(json, "AdHocFields", this.getAdHocFields());

        JsonUtility.saveInt(json, "FormatVersion", this.getFormatVersion());
        JsonUtility.saveContainer(json, "AdHocExpandedElements", this.getAdHocExpandedElements());
        JsonUtility.saveContainer(json, "Rows", this.getRows());
        JsonUtility.saveContainer(json, "Value", this.getValue());
        JsonUtility.saveJsonObject(json, "Category", this.getCategory());

        return json;
    }

    /// <summary>
    /// Returns the list of all data columns configured on the visualization.
    /// </summary>
    /// <remarks>
    /// This includes all columns in all sections as well as any temporary columns that are not currently added to the configuration
    /// (for example fields added to the AdHoc collection).
    /// </remarks>
    public ArrayList getAllColumns()
    {
        // The base (label) columns come first, then the value columns, then the category. Callers
        // see them in that order.
        ArrayList allColumns = super.getAllColumns();

        addMeasureColumns(allColumns, this.getValue(), singleValueSection);
        addDimensionColumn(allColumns, this.getCategory(), categorySection);

        return allColumns;
    }

    /// <summary>
    /// Returns the configuration of the visualization editor section's in the visualization configuration dialog.
    /// </summary>
    ///  <param name="dataSpec">The dataspec of the visualization.</param>
    /// <param name="settings">The settings of the visualization.</param>
    /// <remarks>
    /// The order of each section in this method determines the order of the section displayed in the editor.
    /// </remarks>
    public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
    {
        ArrayList sections = super.getSections(dataSpec,settings);

        // The value section is listed before the category section, and that is the order the
        // editor shows them in.
        sections.add( new VisualizationEditorSectionInfo(singleValueSection, 1, true, false, false, false, dataSpec.getIsXmla()));
        sections.add( new VisualizationEditorSectionInfo(categorySection, 1, false, false, false, true, dataSpec.getIsXmla()));

        return sections;
    }

    /// <summary>
    /// Returns whether the visualization can be rendered.
    /// </summary>
    public boolean getIsEmpty()
    {
        // Only exactly one visible measure can be rendered; zero or two visible measures both
        // count as empty. The category is not checked here, so a spec without one can still
        // render.
        return super.getIsEmpty() || getVisibleMeasureCount(this.getValue()) != 1;
    }

    /// <summary>
    /// Adds the specified column to the specified section collection.
    /// </summary>
    /// <param name="section">The visualization section.</param>
    /// <param name="column">The column specification to be added.</param>
    /// <remarks>
    /// This method must always add the specified column to the collection.
    /// If necessary, existing columns must be replaced accordingly.
    /// </remarks>
    public void addColumn(String section, BaseColumnSpec column)
    {
        // A section name matching none of the three is ignored. The value section appends, so it
        // can collect a second measure, and getIsEmpty then reports the spec as empty. The
        // category section replaces any earlier category. A column of the wrong type throws
        // ClassCastException.
        if (section.equals(labelSection))
        {
            super.addColumn(section, column);
        }
        else if (section.equals(singleValueSection))
        {
            this.getValue().add((MeasureColumnSpec)column);
        }
        else if (section.equals(categorySection))
        {
            this.setCategory((DimensionColumnSpec)column);
        }
    }

    /// <summary>
    /// Inserts the specified column at the specified index of a section collection.
    /// </summary>
    /// <param name="section">The visualization section.</param>
    /// <param name="insertIndex">Optional index of where to insert the column if the collection supports custom ordering.</param>
    /// <param name="column">The column specification to be added.</param>
    /// <remarks>
    /// This method must always add the specified column to the collection.
    /// If necessary, existing columns must be replaced accordingly.
    /// </remarks>
    public void insertColumn(String section, int insertIndex, BaseColumnSpec column)
    {
        if (section.equals(labelSection))
        {
            super.insertColumn(section, insertIndex, column);
        }
        else if (section.equals(singleValueSection))
        {
            // An index out of range appends instead of throwing. With 2 values, index 5 or -1 both
            // insert at position 2.
            this.getValue().add(insertIndex >= 0 && insertIndex <= this.getValue().size() ? insertIndex : this.getValue().size(), (MeasureColumnSpec)column);
        }
        else if (section.equals(categorySection))
        {
            // The index has no meaning for the single category; the new column replaces the old
            // one.
            this.setCategory((DimensionColumnSpec)column);
        }
    }


    /// <summary>
    /// Removes the specified column from the specified section collection.
    /// </summary>
    /// <param name="section">The visualization section.</param>
    /// <param name="fieldName">The name of the field.</param>
    /// <remarks>
    /// This method must always remove the specified column from the collection.
    /// If necessary, existing columns must be replaced accordingly.
    /// </remarks>
    public int removeColumn(String section, String fieldName)
    {
        if (section.equals(labelSection))
        {
            return super.removeColumn(section, fieldName);
        }
        else if (section.equals(singleValueSection))
        {
            return removeFromMeasures(this.getValue(), fieldName);
        }

        else if (section.equals(categorySection))
        {
            // The field name is not compared; whatever category is set gets cleared. Returns 0 if
            // one was set, -1 if none was.
            int index = this.getCategory() == null ? -1 : 0;
            this.setCategory(null);
            return index;
        }
        // An unknown section returns -1, the same as when nothing was found.
        return -1;
    }

    protected ArrayList loadFromColumns(ArrayList columns) {
        // Order matters: the labels take their columns first, then one numeric column goes to the
        // value, then the category is filled.
        columns = super.loadFromColumns(columns);

        columns = addNumericColumns(singleValueSection, columns, 1);
        columns = addSectionColumns(categorySection, columns, categorySection, 1);
        // columnsSection is tried only when the category pass left the category unset.
        if(this.getCategory() == null)
            columns = addSectionColumns(categorySection, columns, columnsSection, 1);

        return columns;
    }
}
