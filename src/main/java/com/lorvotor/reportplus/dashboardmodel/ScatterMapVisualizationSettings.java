/*
 * Holds scatter map settings on top of the geo map base settings, and builds them in three ways:
 * from defaults, as a deep copy of another instance, or from a JSON dictionary. The JSON
 * constructor and toJson read and write the same keys, so a new field needs a matching load and
 * save to survive a round trip. The boolean and int defaults in the no-argument constructor match
 * the fallbacks used when a JSON key is absent.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

/**
Bubble map visualization settings.
*/
public class ScatterMapVisualizationSettings extends GeoMapBaseVisualizationSettings implements IDashboardModelObject
{
	private boolean _useDifferentMarkers;
	/**
	Gets or sets whether the map should use different markers.
	*/
	public boolean setUseDifferentMarkers(boolean value) { return _useDifferentMarkers = value; }
	public boolean getUseDifferentMarkers() { return _useDifferentMarkers; }

	/**
	 * Every constructor shown assigns the colorization mode in its body, so this initializer value
	 * is always replaced before construction finishes.
	 */
	private DashboardScatterMapColorizationModeType _colorizationMode = DashboardScatterMapColorizationModeType.__DEFAULT;
	private ConditionalFormattingSpec _conditionalFormatting;
	private boolean _showTileSource;
	/**
	 * Defaults to 3 both in the no-argument constructor and when ZoomThreshold is missing from
	 * JSON.
	 */
	private int _zoomThreshold;
	private DashboardRectangle _zoomRectangle;
	/**
	Gets or sets the colorization mode.
	*/
	public DashboardScatterMapColorizationModeType setColorizationMode(DashboardScatterMapColorizationModeType value) { return _colorizationMode = value; }
	public DashboardScatterMapColorizationModeType getColorizationMode() { return _colorizationMode; }
	/**
	Gets or sets the conditional formatting.
	*/
	public ConditionalFormattingSpec setConditionalFormatting(ConditionalFormattingSpec value) { return _conditionalFormatting = value; }
	public ConditionalFormattingSpec getConditionalFormatting() { return _conditionalFormatting; }
	/**
	Gets or sets a value indicating whether to show tile source.
	*/
	public boolean setShowTileSource(boolean value) { return _showTileSource = value; }
	public boolean getShowTileSource() { return _showTileSource; }
	/**
	Gets or sets a zoom threshold.
	*/
	public int setZoomThreshold(int value) { return _zoomThreshold = value; }
	public int getZoomThreshold() { return _zoomThreshold; }
	/**
	Gets or sets the zoom rectangle.
	*/
	public DashboardRectangle setZoomRectangle(DashboardRectangle value) { return _zoomRectangle = value; }
	public DashboardRectangle getZoomRectangle() { return _zoomRectangle; }

	/**
	Initializes a new instance.
	*/
	public ScatterMapVisualizationSettings()
	{
		setUseDifferentMarkers(false);
		// New instances start in RANGE mode; the JSON path instead takes whatever the enum reader
		// returns for the stored string.
		setColorizationMode(DashboardScatterMapColorizationModeType.RANGE);
		setShowTileSource(true);
		setZoomThreshold(3);
	}

	/**
	Initializes a new instance from another instance (used to clone).
	*/
	public ScatterMapVisualizationSettings(ScatterMapVisualizationSettings other)
	{
		// Copies the base-class state first, so this subclass only has to copy its own fields.
		super(other);
		setUseDifferentMarkers(other.getUseDifferentMarkers());
		setColorizationMode(other.getColorizationMode());
		// The conditional formatting and the zoom rectangle go through CloneUtils rather than
		// plain assignment, so the copy gets objects of its own for these two fields.
		setConditionalFormatting((ConditionalFormattingSpec)CloneUtils.cloneObject(other.getConditionalFormatting()));
		setShowTileSource(other.getShowTileSource());
		setZoomThreshold(other.getZoomThreshold());
		setZoomRectangle((DashboardRectangle)CloneUtils.cloneObject(other.getZoomRectangle()));
	}

	/**
	Initializes a new instance from a JSON dictionary.
	*/
	public ScatterMapVisualizationSettings(HashMap json)
	{
		super(json);
		setUseDifferentMarkers(JsonUtility.loadBool(json, "UseDifferentMarkers", false));
		setColorizationMode(DashboardEnumDeserialization.readScatterMapColorizationModeType(JsonUtility.loadString(json, "ColorizationMode")));
		// Conditional formatting is built only when its key is present; otherwise the field keeps
		// its initial null.
		if (JsonUtility.containsKey(json, "ConditionalFormatting"))
			setConditionalFormatting(new ConditionalFormattingSpec(NativeDataLayerUtility.getJsonObject(json.get("ConditionalFormatting"))));
		setShowTileSource(JsonUtility.loadBool(json, "ShowTileSource", true));
		setZoomThreshold(JsonUtility.loadInt(json, "ZoomThreshold", 3));
		// As with conditional formatting, an absent ZoomRectangle key leaves the rectangle null.
		if (JsonUtility.containsKey(json, "ZoomRectangle"))
			setZoomRectangle(new DashboardRectangle(NativeDataLayerUtility.getJsonObject(json.get("ZoomRectangle"))));
	}

	/**
	Clones the current object fully (deep clone).
	*/
	public Object clone()
	{
		// Delegates to the copy constructor, so changes to copying belong there.
		return new ScatterMapVisualizationSettings(this);
	}

	/**
	Converts the current object to a JSON dictionary.
	*/
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// Records the concrete class name under "_type" ahead of the data fields.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		// toJson starts from an empty map instead of extending a base-class result, so the
		// inherited properties written here must be kept in step with the base class by hand.
		JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
		JsonUtility.saveBool(json, "ShowLegends", this.getShowLegends());
		JsonUtility.saveObject(json, "Region", this.getRegion());
		JsonUtility.saveOptionalInt(json, "ColorIndex", this.getColorIndex());
		JsonUtility.saveBool(json, "UseDifferentMarkers", this.getUseDifferentMarkers());
		JsonUtility.saveObject(json, "ColorizationMode", DashboardEnumSerialization.writeScatterMapColorizationModeType(this.getColorizationMode()));
		JsonUtility.saveJsonObject(json, "ConditionalFormatting", this.getConditionalFormatting());
		JsonUtility.saveBool(json, "ShowTileSource", this.getShowTileSource());
		JsonUtility.saveInt(json, "ZoomThreshold", this.getZoomThreshold());
		JsonUtility.saveJsonObject(json, "ZoomRectangle", this.getZoomRectangle());
		return json;
	}
}
