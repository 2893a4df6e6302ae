/*
 * Describes the columns of a two-chart composite visualization: label columns handled by
 * LabelsVisualizationDataSpec plus one list of MeasureColumnSpec per chart. Instances come from
 * the default, copy or JSON-map constructor and go back out through toJson. Column edits name a
 * section string: the label section is passed to the parent, each chart section goes to its own
 * list, and any other section is ignored or reported as -1. getIsEmpty, getAllColumns and
 * getSections each extend the parent's answer with both chart lists.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class CompositeChartVisualizationDataSpec extends LabelsVisualizationDataSpec implements IDashboardModelObject
{
    private ArrayList<MeasureColumnSpec> _chart1;
    /**
     * Like every setter in these classes, returns the value it just stored.
     */
    public ArrayList<MeasureColumnSpec> setChart1(ArrayList<MeasureColumnSpec> value) { return this._chart1 = value; }
    public ArrayList<MeasureColumnSpec> getChart1() { return this._chart1; }
    
    private ArrayList<MeasureColumnSpec> _chart2;
    public ArrayList<MeasureColumnSpec> setChart2(ArrayList<MeasureColumnSpec> value) { return this._chart2 = value; }
    public ArrayList<MeasureColumnSpec> getChart2() { return this._chart2; }
    
    public CompositeChartVisualizationDataSpec()
    {
        super();
        // Both lists start empty, so getChart1 and getChart2 return a list after construction
        // unless a setter later stores null.
        setChart1(new ArrayList<MeasureColumnSpec>());
        setChart2(new ArrayList<MeasureColumnSpec>());

    }
    
    public CompositeChartVisualizationDataSpec(CompositeChartVisualizationDataSpec other)
    {
        super(other);
        // Each chart list is rebuilt through CloneListUtils.cloneList into a newly created
        // ArrayList rather than assigned from the other instance.
        setChart1(CloneListUtils.<MeasureColumnSpec>cloneList(other.getChart1(), new ArrayList<MeasureColumnSpec>()));
        setChart2(CloneListUtils.<MeasureColumnSpec>cloneList(other.getChart2(), new ArrayList<MeasureColumnSpec>()));

    }
    
    public CompositeChartVisualizationDataSpec(HashMap json)
    {
        super(json);
        // The list is set before the key test, so JSON without a Chart1 entry still yields an
        // empty list; Chart2 below follows the same pattern.
        setChart1(new ArrayList<MeasureColumnSpec>());
        if (JsonUtility.containsKey(json, "Chart1"))
        {
            ArrayList jsonChart1 = NativeDataLayerUtility.getJsonList(json, "Chart1");
            int jsonChart1Size = jsonChart1.size();
            for (int i=0; i < jsonChart1Size; i++)
            {
                // Each array element is turned into a map by getJsonObject and then into a
                // MeasureColumnSpec, keeping the array order.
                getChart1().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonChart1.get(i))));
            }
        }
        setChart2(new ArrayList<MeasureColumnSpec>());
        if (JsonUtility.containsKey(json, "Chart2"))
        {
            ArrayList jsonChart2 = NativeDataLayerUtility.getJsonList(json, "Chart2");
            int jsonChart2Size = jsonChart2.size();
            for (int i=0; i < jsonChart2Size; i++)
            {
                getChart2().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonChart2.get(i))));
            }
        }

    }
    
    public Object clone()
    {
        return new CompositeChartVisualizationDataSpec(this);
    }
    
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        // Parent fields are written one by one here instead of through a parent toJson, so a field
        // added to the parent is not saved unless it is also added to this list.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveOptionalInt(json, "AdHocFields", getAdHocFields());
        JsonUtility.saveInt(json, "FormatVersion", getFormatVersion());
        JsonUtility.saveContainer(json, "AdHocExpandedElements", getAdHocExpandedElements());
        JsonUtility.saveContainer(json, "Rows", getRows());
        JsonUtility.saveContainer(json, "Chart1", getChart1());
        JsonUtility.saveContainer(json, "Chart2", getChart2());

        return json;
    }
    
    public ArrayList getAllColumns()
    {
        ArrayList list = super.getAllColumns();
        // Chart1 measures go after the parent's columns and before chart2's, each call passed its
        // own section name.
        addMeasureColumns(list, getChart1(), VisualizationDataSpec.chart1Section);
        addMeasureColumns(list, getChart2(), VisualizationDataSpec.chart2Section);

        return list;
    }
    
    public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
    {
        ArrayList list = super.getSections(dataSpec, settings);
        // Both chart sections are added after the parent's sections, with the same arguments apart
        // from the section name.
        list.add(new VisualizationEditorSectionInfo(VisualizationDataSpec.chart1Section, -1, true, false, false, false, dataSpec.getIsXmla()));
        list.add(new VisualizationEditorSectionInfo(VisualizationDataSpec.chart2Section, -1, true, false, false, false, dataSpec.getIsXmla()));

        return list;
    }
    
    public boolean getIsEmpty()
    {
        // A chart without a visible measure makes the whole spec empty: with two visible measures
        // in chart1 and none in chart2, the chart2 count is 0 and the result is true.
        return super.getIsEmpty() || (getVisibleMeasureCount(getChart1()) == 0) ||  (getVisibleMeasureCount(getChart2()) == 0);
    }
    
    public void addColumn(String section, BaseColumnSpec column)
    {
        // section must not be null, since equals is called on it; a column for a chart section
        // must be a MeasureColumnSpec or the cast throws ClassCastException; an unknown section
        // adds nothing.
        if (section.equals(VisualizationDataSpec.labelSection))
        {
            super.addColumn(section, column);
        }
        else if (section.equals(VisualizationDataSpec.chart1Section))
        {
            getChart1().add((MeasureColumnSpec)column);
        }
        else if (section.equals(VisualizationDataSpec.chart2Section))
        {
            getChart2().add((MeasureColumnSpec)column);
        }
    }
    
    public void insertColumn(String section, int position, BaseColumnSpec column)
    {
        if (section.equals(VisualizationDataSpec.labelSection))
        {
            super.insertColumn(section, position, column);
        }
        else if (section.equals(VisualizationDataSpec.chart1Section))
        {
            // Positions outside 0..size append instead of throwing: with three measures, position
            // 5 or -1 gives index 3, and position 3 also appends.
            getChart1().add((position >= 0) && (position <= getChart1().size()) ? position : getChart1().size(), (MeasureColumnSpec)column);
        }
        else if (section.equals(VisualizationDataSpec.chart2Section))
        {
            getChart2().add((position >= 0) && (position <= getChart2().size()) ? position : getChart2().size(), (MeasureColumnSpec)column);
        }
    }
    
    public int removeColumn(String section, String identifier)
    {
        if (section.equals(VisualizationDataSpec.labelSection))
        {
            return super.removeColumn(section, identifier);
        }

        if (section.equals(VisualizationDataSpec.chart1Section))
        {
            return removeFromMeasures(getChart1(), identifier);
        }
        if (section.equals(VisualizationDataSpec.chart2Section))
        {
            return removeFromMeasures(getChart2(), identifier);
        }
        return -1;
    }
    
    protected ArrayList loadFromColumns(ArrayList columns)
    {
        // Each call receives the list the previous one returned, parent first, then chart1, then
        // chart2, and the last result is returned.
        columns = super.loadFromColumns(columns);
        columns = this.<MeasureColumnSpec>addNumericColumns(VisualizationDataSpec.chart1Section, columns, 1);
        columns = this.<MeasureColumnSpec>addNumericColumns(VisualizationDataSpec.chart2Section, columns, 1);

        return columns;
    }
}
