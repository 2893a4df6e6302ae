package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/** The settings used by image visualizations. **/
public class ResourceVisualizationSettings extends VisualizationSettings implements IDashboardModelObject
{

	private boolean _zoomEnabled;
	/** Gets or sets whether image can be zoomed in/out. **/
	public boolean setZoomEnabled(boolean value)
	{
		_zoomEnabled = value;
		return value;
	}

	public boolean getZoomEnabled()
	{
		return _zoomEnabled;
	}

	private DashboardContentModeType _imageContentMode;
	/** Gets or sets the image content mode. **/
	public DashboardContentModeType setImageContentMode(DashboardContentModeType value)
	{
		_imageContentMode = value;
		return value;
	}

	public DashboardContentModeType getImageContentMode()
	{
		return _imageContentMode;
	}

	/** Creates an instance. **/
	public ResourceVisualizationSettings()
	{
		this.setZoomEnabled(false);
		// The defaults are zoom off and ASPECT_FILL.
		this.setImageContentMode(DashboardContentModeType.ASPECT_FILL);
	}

	/** Creates a copy of the specified object. **/
	public ResourceVisualizationSettings(ResourceVisualizationSettings other)
	{
		super(other);
		this.setZoomEnabled(other.getZoomEnabled());
		this.setImageContentMode(other.getImageContentMode());
	}

	/** Creates an instance initialized from the
	 * specified JSON object. **/
	public ResourceVisualizationSettings(HashMap json)
	{
		super(json);
		// This constructor does not chain to the no-arg one, so the defaults above do not apply.
		// Both values come only from what the JSON loaders return.
		setZoomEnabled(JsonUtility.loadBool(json, "ZoomEnabled"));
		setImageContentMode(DashboardEnumDeserialization.readContentModeType(JsonUtility.loadString(json, "ImageContentMode")));
	}

	/** Creates a copy of the current instance. **/
	@Override
	public Object clone()
	{
		return new ResourceVisualizationSettings(this);
	}

	/** Returns this instance as a JSON object. **/
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		// Only the type tag, VisualizationType and the two image fields are written.
		JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
		JsonUtility.saveBool(json, "ZoomEnabled", getZoomEnabled());
		JsonUtility.saveObject(json, "ImageContentMode", DashboardEnumSerialization.writeContentModeType(getImageContentMode()));
		return json;
	}

}
