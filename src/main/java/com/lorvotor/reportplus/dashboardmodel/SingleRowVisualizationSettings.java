package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/**
Contains single row visualization settings.
*/
public class SingleRowVisualizationSettings extends VisualizationSettings implements IDashboardModelObject
{
	/**
	Initializes a new instance.
	*/
	public SingleRowVisualizationSettings()
	{
	}

	/**
	Initializes a new instance from another instance (used to clone).
	*/
	public SingleRowVisualizationSettings(SingleRowVisualizationSettings other)
	{
		// No fields of its own: all state comes from the base class.
		super(other);
	}

	/**
	Initializes a new instance from a JSON dictionary.
	*/
	public SingleRowVisualizationSettings(HashMap json)
	{
		// Reading relies entirely on the base class constructor.
		super(json);
	}

	/**
	Clones the current object fully (deep clone).
	*/
	public Object clone()
	{
		return new SingleRowVisualizationSettings(this);
	}

	/**
	Converts the current object to a JSON dictionary.
	*/
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// Only _type and VisualizationType are written. Any other base-class setting is not saved
		// by this method.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
		return json;
	}
}
