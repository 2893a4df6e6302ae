/*
 * Settings for the target indicator. It has the same difference mode and the same red and today
 * flags as IndicatorVisualizationSettings. Every constructor forwards to that parent, and clone
 * uses the copy constructor, so the copy stays this subclass.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class IndicatorTargetVisualizationSettings extends IndicatorVisualizationSettings implements IDashboardModelObject
{
	public IndicatorTargetVisualizationSettings()
	{
		super();
	}
	
	public IndicatorTargetVisualizationSettings(IndicatorTargetVisualizationSettings other)
	{
		super(other);
	}
	
	public IndicatorTargetVisualizationSettings(HashMap json)
	{
		super(json);
	}
	
	@Override
	public Object clone()
	{
		return new IndicatorTargetVisualizationSettings(this);
	}
	
	@Override
	public HashMap toJson()
	{
		// Writes the same keys as the parent's toJson; only the "_type" value comes from this
		// subclass instance.
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
	
		JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
		JsonUtility.saveObject(json, "DifferenceMode", DashboardEnumSerialization.writeIndicatorDifferenceMode(this.getDifferenceMode()));
		JsonUtility.saveBool(json, "PositiveIsRed", this.getPositiveIsRed());
		JsonUtility.saveBool(json, "IncludeToday", this.getIncludeToday());
		return json;
	}
}
