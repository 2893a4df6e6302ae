/*
 * Holds chart export settings: titles, series colours, visualization settings, a composite field
 * count, sparkline labels and sparkline colour ints. The map constructor reads the same
 * capitalized keys that toJson writes, so the output of toJson can be read back.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class RPExportChartObject {

    private String _title;
    public String setTitle(String value)
    { return _title = value; }
    public String getTitle() {
        return _title;
    }
    
    private ArrayList _seriesColors;
    public ArrayList setSeriesColors(ArrayList value)
    {return _seriesColors = value; }
    public ArrayList getSeriesColors()
    { return _seriesColors; }

    private VisualizationSettings _visualizationSettings;
    public VisualizationSettings setVisualizationSettings(VisualizationSettings value) {
        return _visualizationSettings = value;
    }
    public VisualizationSettings getVisualizationSettings() {
        return _visualizationSettings;
    }

    /**
     * A Number so it can be absent; it is read and written with the optional-int helpers.
     */
    private Number _compositeChart1FieldsCount;
    public Number setCompositeChart1FieldsCount(Number value)
    { return _compositeChart1FieldsCount = value; }
    public Number getCompositeChart1FieldsCount() {
        return _compositeChart1FieldsCount;
    }

    private String _xAxisTitle;
    public String setXAxisTitle(String value)
    {return _xAxisTitle = value; }
    public String getXAxisTitle()
    { return _xAxisTitle; }

    private String _yAxisTitle;
    public String setYAxisTitle(String value)
    {return _yAxisTitle = value; }
    public String getYAxisTitle()
    { return _yAxisTitle; }

    private String _sparklineNoticeText;
    public String setSparklineNoticeText(String value)
    {return _sparklineNoticeText = value; }
    public String getSparklineNoticeText()
    { return _sparklineNoticeText; }

    private String _sparklineDifferenceLabel;
    public String setSparklineDifferenceLabel(String value)
    {return _sparklineDifferenceLabel = value; }
    public String getSparklineDifferenceLabel()
    { return _sparklineDifferenceLabel; }

    /**
     * The sparkline colours are plain ints and are saved unconditionally, so an unset colour is
     * written as 0.
     */
    private int _sparklineRedColor;
    public int setSparklineRedColor(int value)
    {return _sparklineRedColor = value; }
    public int getSparklineRedColor()
    { return _sparklineRedColor; }

    private int _sparklineGreenColor;
    public int setSparklineGreenColor(int value)
    {return _sparklineGreenColor = value; }
    public int getSparklineGreenColor()
    { return _sparklineGreenColor; }

    private int _sparklineColor;
    public int setSparklineColor(int value)
    {return _sparklineColor = value; }
    public int getSparklineColor()
    { return _sparklineColor; }
    
    /**
     * Leaves every reference field null and every colour at 0.
     */
    public RPExportChartObject() {
        
    }
    
    public RPExportChartObject(HashMap json) {
        setTitle(JsonUtility.loadString(json, "Title"));
        // The stored value is cast to ArrayList, so a "SeriesColors" entry of another type throws
        // a ClassCastException.
        setSeriesColors((ArrayList)JsonUtility.loadObject(json, "SeriesColors"));

        // Without this key the visualization settings stay null.
        if (JsonUtility.containsKey(json, "VisualizationSettings"))
            setVisualizationSettings(VisualizationSettings.fromJson((HashMap)JsonUtility.loadObject(json, "VisualizationSettings")));

        setCompositeChart1FieldsCount(JsonUtility.loadOptionalInt(json, "CompositeChart1FieldsCount"));
        setXAxisTitle(JsonUtility.loadString(json, "XAxisTitle"));
        setYAxisTitle(JsonUtility.loadString(json, "YAxisTitle"));

        setSparklineNoticeText(JsonUtility.loadString(json, "SparklineNoticeText"));
        setSparklineDifferenceLabel(JsonUtility.loadString(json, "SparklineDifferenceLabel"));
        setSparklineRedColor(JsonUtility.loadInt(json, "SparklineRedColor"));
        setSparklineGreenColor(JsonUtility.loadInt(json, "SparklineGreenColor"));
        setSparklineColor(JsonUtility.loadInt(json, "SparklineColor"));
    }
    
    public HashMap toJson() {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "Title", getTitle());
        JsonUtility.saveObject(json, "SeriesColors", getSeriesColors());

        // Null visualization settings are left out, so the map constructor later skips them
        // through its own containsKey check.
        if (getVisualizationSettings() != null) {
            JsonUtility.saveJsonObject(json, "VisualizationSettings", getVisualizationSettings().toJson());
        }

        JsonUtility.saveOptionalInt(json, "CompositeChart1FieldsCount", getCompositeChart1FieldsCount());
        JsonUtility.saveObject(json, "XAxisTitle", getXAxisTitle());
        JsonUtility.saveObject(json, "YAxisTitle", getYAxisTitle());
        JsonUtility.saveObject(json, "SparklineNoticeText", getSparklineNoticeText());
        JsonUtility.saveObject(json, "SparklineDifferenceLabel", getSparklineDifferenceLabel());
        JsonUtility.saveInt(json, "SparklineRedColor", getSparklineRedColor());
        JsonUtility.saveInt(json, "SparklineGreenColor", getSparklineGreenColor());
        JsonUtility.saveInt(json, "SparklineColor", getSparklineColor());
        
        return json;
    }
}
