/*
 * A gauge band that reuses every field of BandBase and adds only cloning and JSON output.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class GaugeBand extends BandBase implements IDashboardModelObject
{
	
	public GaugeBand() 
	{
	}
	
	public GaugeBand(GaugeBand other)
	{
		super(other);
	}
	
	public GaugeBand(HashMap json)
	{
		super(json);
	}
	
	public Object clone() {
		return new GaugeBand(this);
	}
	
	/**
	 * Writes the BandBase type, colour and shape as enum strings and the value as an optional
	 * double, tagged with _type.
	 */
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		
			JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
	
			JsonUtility.saveObject(json, "Type", DashboardEnumSerialization.writeBandType(getType()));
		
			JsonUtility.saveObject(json, "Color", DashboardEnumSerialization.writeBandColorType(getColor()));
		
			JsonUtility.saveOptionalDouble(json, "Value", getValue());
		
			JsonUtility.saveObject(json, "Shape", DashboardEnumSerialization.writeShapeType(getShape()));
			return json;
	}
}
