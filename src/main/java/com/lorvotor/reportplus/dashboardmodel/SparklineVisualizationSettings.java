/*
 * Grid settings for sparkline cells: the chart type used in each cell, and whether to show the
 * last two values, the difference, and positive deltas in red. The no-argument constructor sets
 * the chart type to LINE, the last two values and the difference shown, and positive-is-red off.
 * The JSON constructor uses the same boolean defaults for missing keys. toJson writes the
 * inherited grid fields itself, then the four sparkline options.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class SparklineVisualizationSettings extends GridVisualizationSettings implements IDashboardModelObject
{
    /**
     * Starts as __DEFAULT. Every constructor here then sets it, either to LINE, to the copied
     * value, or to the value read from JSON.
     */
    private DashboardChartType _chartType = DashboardChartType.__DEFAULT;
    /// <summary>
    /// The chart type of the cell charts.
    /// </summary>
    public DashboardChartType setChartType(DashboardChartType value) { return _chartType = value; }
    public DashboardChartType getChartType() { return _chartType; }

    private boolean _showLastTwoValues;
    /// <summary>
    /// Whether to show the last two values. Defaults to true.
    /// </summary>
    public boolean setShowLastTwoValues(boolean value) { return _showLastTwoValues = value; }
    public boolean getShowLastTwoValues() { return _showLastTwoValues; }

    private boolean _showDifference;
    /// <summary>
    /// Whether to show the difference. Defaults to true.
    /// </summary>
    public boolean setShowDifference(boolean value) { return _showDifference = value; }
    public boolean getShowDifference() { return _showDifference; }

    private boolean _positiveIsRed;
    /// <summary>
    /// Whether positive delta value should be red. Defaults to false.
    /// </summary>
    public boolean setPositiveIsRed(boolean value) { return _positiveIsRed = value; }
    public boolean getPositiveIsRed() { return _positiveIsRed; }

    public SparklineVisualizationSettings()
    {
        // LINE is the chart type set by default, not __DEFAULT.
        this.setChartType(DashboardChartType.LINE);
        this.setShowLastTwoValues(true);
        this.setShowDifference(true);
        this.setPositiveIsRed(false);
    }

    public SparklineVisualizationSettings(SparklineVisualizationSettings other)
    {
        super(other);
        this.setChartType(other.getChartType());
        this.setShowLastTwoValues(other.getShowLastTwoValues());
        this.setShowDifference(other.getShowDifference());
        this.setPositiveIsRed(other.getPositiveIsRed());
    }

    public SparklineVisualizationSettings(HashMap source)
    {
        super(source);
        // The chart type is read from its stored string through DashboardEnumDeserialization.
        // Unlike the booleans below, no default is passed in here.
        this.setChartType(DashboardEnumDeserialization.readChartType(JsonUtility.loadString(source, "ChartType")));
        // The fallback values true, true and false match the no-argument constructor, so a map
        // missing these keys gives the same defaults.
        this.setShowLastTwoValues(JsonUtility.loadBool(source, "ShowLastTwoValues", true));
        this.setShowDifference(JsonUtility.loadBool(source, "ShowDifference", true));
        this.setPositiveIsRed(JsonUtility.loadBool(source, "PositiveIsRed", false));
    }

    public Object clone()
    {
        return new SparklineVisualizationSettings(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // The inherited grid fields are written one by one here, since the parent's toJson is not
        // called. A new parent field would also need a line here to be saved.
        JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
        JsonUtility.saveBool(json, "HideGrandTotals", this.getHideGrandTotals());
        JsonUtility.saveObject(json, "FontSize", DashboardEnumSerialization.writeFontSizeType(this.getFontSize()));
        JsonUtility.saveJsonObject(json, "Style", this.getStyle());
        JsonUtility.saveContainer(json, "VisualizationColumns", this.getVisualizationColumns());
    
        // The enum is written as a string through DashboardEnumSerialization, the counterpart of
        // the read done in the map constructor.
        JsonUtility.saveObject(json, "ChartType", DashboardEnumSerialization.writeChartType(this.getChartType()));
        JsonUtility.saveBool(json, "ShowLastTwoValues", this.getShowLastTwoValues());
        JsonUtility.saveBool(json, "ShowDifference", this.getShowDifference());
        JsonUtility.saveBool(json, "PositiveIsRed", this.getPositiveIsRed());

        return json;
    }
}
