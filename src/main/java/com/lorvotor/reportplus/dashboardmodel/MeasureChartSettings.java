package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/** This class represents a chart-specific settings for a measure associated with a specific column. */
public class MeasureChartSettings implements IDashboardModelObject
{

    
    /** Gets or sets whether to show the data labels in the chart. */
    private boolean _showDataLabels;
    public boolean setShowDataLabels(boolean value) { return _showDataLabels = value; }
    public boolean getShowDataLabels(){ return _showDataLabels; }

    
    public MeasureChartSettings()
    {
        // Data labels are shown by default.
        setShowDataLabels(true);
    }
    
    public MeasureChartSettings(MeasureChartSettings other)
    {
        setShowDataLabels(other.getShowDataLabels());
    }
    
    public MeasureChartSettings(HashMap json)
    {
        // The true fallback matches the default constructor, so JSON without this key keeps data
        // labels shown.
        setShowDataLabels(JsonUtility.loadBool(json, "ShowDataLabels", true));
    }

    public Object clone()
    {
        return new MeasureChartSettings(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveBool(json, "ShowDataLabels", getShowDataLabels());
        return json;
    }
}
