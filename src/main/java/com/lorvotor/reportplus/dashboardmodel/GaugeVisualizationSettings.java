/*
 * Describes how a gauge visualization is drawn: its view style, optional minimum and maximum
 * bounds, the list of coloured bands, the data columns that supply the value, label and target,
 * and whether single-value formatting applies. An instance is built from defaults, copied from
 * another, or parsed from a JSON map, and toJson writes the same keys back along with _type and
 * the visualization type from the base class. Bounds and bands are nested objects: parsing builds
 * new ones from their own maps, and copying hands them to the clone helpers.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class GaugeVisualizationSettings extends VisualizationSettings implements IDashboardModelObject
{
	private DashboardGaugeViewType _viewType = DashboardGaugeViewType.__DEFAULT;
	/**
	 * Minimum and maximum stay null until they are set or loaded; neither the default constructor
	 * nor a JSON map without the key assigns one.
	 */
	private Bound _minimum;
	private Bound _maximum;
	private ArrayList<GaugeBand> _gaugeBands;
	private String _valueColumnName;
	private String _labelColumnName;
	private String _targetColumnName;
	private boolean _singleValueFormattingEnabled;
	public DashboardGaugeViewType setViewType(DashboardGaugeViewType value)
	{
		_viewType = value;
		return value;
	}
	public DashboardGaugeViewType getViewType()
	{
		return _viewType;
	}
	public Bound setMinimum(Bound value)
	{
		_minimum = value;
		return value;
	}
	public Bound getMinimum()
	{
		return _minimum;
	}
	public Bound setMaximum(Bound value)
	{
		_maximum = value;
		return value;
	}
	public Bound getMaximum()
	{
		return _maximum;
	}
	public ArrayList<GaugeBand> setGaugeBands(ArrayList<GaugeBand> value)
	{
		_gaugeBands = value;
		return value;
	}
	public ArrayList<GaugeBand> getGaugeBands()
	{
		return _gaugeBands;
	}
	public String setValueColumnName(String value)
	{
		_valueColumnName = value;
		return value;
	}
	public String getValueColumnName()
	{
		return _valueColumnName;
	}
	public String setLabelColumnName(String value)
	{
		_labelColumnName = value;
		return value;
	}
	public String getLabelColumnName()
	{
		return _labelColumnName;
	}
	public String setTargetColumnName(String value)
	{
		_targetColumnName = value;
		return value;
	}
	public String getTargetColumnName()
	{
		return _targetColumnName;
	}
	public boolean setSingleValueFormattingEnabled(boolean value)
	{
		_singleValueFormattingEnabled = value;
		return value;
	}
	public boolean getSingleValueFormattingEnabled()
	{
		return _singleValueFormattingEnabled;
	}
	
	/**
	 * Starts with an empty band list so callers can add to it at once, while bounds and column
	 * names stay null.
	 */
	public GaugeVisualizationSettings()
	{
		setGaugeBands(new ArrayList());
		setViewType(DashboardGaugeViewType.CIRCULAR);
		setSingleValueFormattingEnabled(true);
	}
	
	public GaugeVisualizationSettings(GaugeVisualizationSettings other)
	{
		super(other);
		setViewType(other.getViewType());
		// The bounds and the band list go through the clone helpers, while the strings, the enum
		// and the flag are assigned directly because they hold no nested state.
		setMinimum((Bound) CloneUtils.cloneObject(other.getMinimum()));
		setMaximum((Bound) CloneUtils.cloneObject(other.getMaximum()));
		setGaugeBands((ArrayList<GaugeBand>) CloneListUtils.cloneList(other.getGaugeBands(), new ArrayList()));
		setValueColumnName(other.getValueColumnName());
		setLabelColumnName(other.getLabelColumnName());
		setTargetColumnName(other.getTargetColumnName());
		setSingleValueFormattingEnabled(other.getSingleValueFormattingEnabled());
	}
	
	public GaugeVisualizationSettings(HashMap json)
	{
		super(json);
		setViewType(DashboardEnumDeserialization.readGaugeViewType(JsonUtility.loadString(json, "ViewType")));
		if (JsonUtility.containsKey(json, "Minimum"))
	{
		setMinimum(new Bound(NativeDataLayerUtility.getJsonObject(json.get("Minimum"))));
	}
		if (JsonUtility.containsKey(json, "Maximum"))
	{
		setMaximum(new Bound(NativeDataLayerUtility.getJsonObject(json.get("Maximum"))));
	}
		// The list is replaced with an empty one before reading, so a map without GaugeBands still
		// yields a list that can be used.
		setGaugeBands(new ArrayList<GaugeBand>());
		if (JsonUtility.containsKey(json, "GaugeBands")) 
	{
			ArrayList jsonArray = NativeDataLayerUtility.getJsonList(json, "GaugeBands");
			int jsonListSize = jsonArray.size();
			
			// Each entry is a nested map that becomes a GaugeBand, and the JSON array order is
			// kept.
			for (int i = 0; i < jsonListSize; i++) 
	{
				getGaugeBands().add(new GaugeBand(NativeDataLayerUtility.getJsonObject(jsonArray.get(i))));
			}
		}
		setValueColumnName(JsonUtility.loadString(json, "ValueColumnName"));
		setLabelColumnName(JsonUtility.loadString(json, "LabelColumnName"));
		setTargetColumnName(JsonUtility.loadString(json, "TargetColumnName"));
		// A missing key defaults to true, which matches the default constructor.
		setSingleValueFormattingEnabled(JsonUtility.loadBool(json, "SingleValueFormattingEnabled", true));
	}
	
	public Object clone() {
		return new GaugeVisualizationSettings(this);
	}
	
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		
			JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
	
			JsonUtility.saveObject(json, "VisualizationType", getVisualizationType());
		
			JsonUtility.saveObject(json, "ViewType", DashboardEnumSerialization.writeGaugeViewType(getViewType()));
		
			// Bounds are written as nested objects through saveJsonObject and bands as a
			// container, which mirrors how the constructor reads them back.
			JsonUtility.saveJsonObject(json, "Minimum", getMinimum());
		
			JsonUtility.saveJsonObject(json, "Maximum", getMaximum());
		
			JsonUtility.saveContainer(json, "GaugeBands", getGaugeBands());
	
			JsonUtility.saveObject(json, "ValueColumnName", getValueColumnName());
		
			JsonUtility.saveObject(json, "LabelColumnName", getLabelColumnName());
		
			JsonUtility.saveObject(json, "TargetColumnName", getTargetColumnName());
		
			JsonUtility.saveBool(json, "SingleValueFormattingEnabled", getSingleValueFormattingEnabled());
			return json;
	}
}
