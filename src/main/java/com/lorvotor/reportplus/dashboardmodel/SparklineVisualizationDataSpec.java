/*
 * Extends the indicator data layout with two sparkline options: how many periods to show and
 * whether to show the indicator. The defaults are 12 periods and the indicator shown. The
 * no-argument constructor and the JSON constructor both use these defaults, and the copy
 * constructor takes the values from the other instance. toJson writes the inherited indicator
 * fields plus these two options. getIsEmpty adds one more condition to the parent's: the labels
 * collection must not be empty.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class SparklineVisualizationDataSpec extends IndicatorVisualizationDataSpec implements IDashboardModelObject
{
    private int _numberOfPeriods;
    /// <summary>
    /// The number of periods to show. Defaults to 12.
    /// </summary>
    public int setNumberOfPeriods(int value) { return _numberOfPeriods = value; }
    public int getNumberOfPeriods() { return _numberOfPeriods; }

    private boolean _showIndicator;
    /// <summary>
    /// Whether to show an indicator.
    /// </summary>
    public boolean setShowIndicator(boolean value) { return _showIndicator = value; }
    public boolean getShowIndicator() { return _showIndicator; }

    public SparklineVisualizationDataSpec()
    {
        // These defaults match the fallbacks the JSON constructor uses, so a new instance and one
        // read from a map without these keys end up the same.
        this.setNumberOfPeriods(12);
        this.setShowIndicator(true);
    }

    public SparklineVisualizationDataSpec(SparklineVisualizationDataSpec other)
    {
        super(other);
        this.setNumberOfPeriods(other.getNumberOfPeriods());
        this.setShowIndicator(other.getShowIndicator());
    }

    public SparklineVisualizationDataSpec(HashMap source)
    {
        super(source);
        // If "NumberOfPeriods" is missing, 12 is used. A stored 0 is kept as 0, since only a
        // missing key falls back.
        this.setNumberOfPeriods(JsonUtility.loadInt(source, "NumberOfPeriods", 12));
        this.setShowIndicator(JsonUtility.loadBool(source, "ShowIndicator", true));
    }

    public Object clone()
    {
        return new SparklineVisualizationDataSpec(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveOptionalInt(json, "AdHocFields", this.getAdHocFields());
        JsonUtility.saveInt(json, "FormatVersion", this.getFormatVersion());
        JsonUtility.saveContainer(json, "AdHocExpandedElements", this.getAdHocExpandedElements());
        JsonUtility.saveContainer(json, "Rows", this.getRows());
        JsonUtility.saveJsonObject(json, "Date", this.getDate());
        JsonUtility.saveContainer(json, "Value", this.getValue());
        // The indicator type is written through DashboardEnumSerialization instead of being stored
        // as the raw enum.
        JsonUtility.saveObject(json, "IndicatorType", DashboardEnumSerialization.writeIndicatorVisualizationType(this.getIndicatorType()));
        JsonUtility.saveInt(json, "NumberOfPeriods", this.getNumberOfPeriods());
        JsonUtility.saveBool(json, "ShowIndicator", this.getShowIndicator());

        return json;
    }

    public boolean getIsEmpty()
    {
        // The sparkline also counts as empty when it has no label entries, even if the parent's
        // data is complete.
        return super.getIsEmpty() || this.getLabels().size() == 0;
    }
}
