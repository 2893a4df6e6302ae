/*
 * Holds the visualization type string that every visualization settings object carries, and builds
 * the right concrete settings object from a JSON map. fromJson reads the "_type" key, picks the
 * subclass whose type name matches, and hands that subclass the whole map. The protected map
 * constructor here reads "VisualizationType" for any subclass that chains to it. Writing back to
 * JSON is left to each subclass's toJson.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public abstract class VisualizationSettings implements IJSONSerializable
{
	private String _visualizationType;
	
	
	/**
	 * Returns the value it stored, so the call can be used inside an expression.
	 */
	public String setVisualizationType(String value)
	{
		_visualizationType = value;
		return value;
	}
	
	public String getVisualizationType()
	{
		return _visualizationType;
	}
	
	protected VisualizationSettings()
	{
	}
	
	/**
	 * Copies only the type string; each subclass copies its own fields.
	 */
	protected VisualizationSettings(VisualizationSettings other)
	{
		setVisualizationType(other.getVisualizationType());
	}
	
	protected VisualizationSettings(HashMap json)
	{
		setVisualizationType(JsonUtility.loadString(json, "VisualizationType"));
	}
	
	@Override
	public abstract HashMap toJson();
	
	/**
	 * Returns null when "_type" is missing, maps to null, or names a type not listed below. For
	 * example, a map with "_type" = "GaugeVisualizationSettingsType" yields a
	 * GaugeVisualizationSettings built from that same map. A "_type" value that is not a String
	 * throws ClassCastException at the cast.
	 */
	public static VisualizationSettings fromJson(HashMap json)
	{
		String instanceType = json.containsKey("_type") ? (String) json.get("_type") : null;
		if (instanceType == null)
		{
			return null;
		}
		if (instanceType.equals("AssetVisualizationSettingsType"))
		{
			return new AssetVisualizationSettings(json);
		}
		else if (instanceType.equals("ChartVisualizationSettingsType"))
		{
			return new ChartVisualizationSettings(json);
		}
		else if (instanceType.equals("ChoroplethMapVisualizationSettingsType"))
		{
			return new ChoroplethMapVisualizationSettings(json);
		}
		else if (instanceType.equals("DIYVisualizationSettingsType"))
		{
			return new DIYVisualizationSettings(json);
		}
		else if (instanceType.equals("GaugeVisualizationSettingsType"))
		{
			return new GaugeVisualizationSettings(json);
		}
		else if (instanceType.equals("GeoMapBaseVisualizationSettingsType"))
		{
			return new GeoMapBaseVisualizationSettings(json);
		}
		else if (instanceType.equals("GridVisualizationSettingsType"))
		{
			return new GridVisualizationSettings(json);
		}
		else if (instanceType.equals("HeatMapVisualizationSettingsType"))
		{
			return new HeatMapVisualizationSettings(json);
		}
		else if (instanceType.equals("IndicatorTargetVisualizationSettingsType"))
		{
			return new IndicatorTargetVisualizationSettings(json);
		}
		else if (instanceType.equals("IndicatorVisualizationSettingsType"))
		{
			return new IndicatorVisualizationSettings(json);
		}
		else if (instanceType.equals("MapVisualizationSettingsType"))
		{
			return new MapVisualizationSettings(json);
		}
		else if (instanceType.equals("PivotVisualizationSettingsType"))
		{
			return new PivotVisualizationSettings(json);
		}
		else if (instanceType.equals("ScatterMapVisualizationSettingsType"))
		{
			return new ScatterMapVisualizationSettings(json);
		}
		else if (instanceType.equals("ScriptVisualizationSettingsType"))
		{
			return new ScriptVisualizationSettings(json);
		}
		else if (instanceType.equals("SingleRowVisualizationSettingsType"))
		{
			return new SingleRowVisualizationSettings(json);
		}
		else if (instanceType.equals("SparklineVisualizationSettingsType"))
		{
			return new SparklineVisualizationSettings(json);
		}
		else if (instanceType.equals("TextBoxVisualizationSettingsType"))
		{
			return new TextBoxVisualizationSettings(json);
		}
		else if (instanceType.equals("TreeMapVisualizationSettingsType"))
		{
			return new TreeMapVisualizationSettings(json);
		}
		// Unmatched type names end up here and give null rather than an exception.
		return null;
	}
}
