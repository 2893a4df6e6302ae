/*
 * Grid styling options: whether the left columns stay fixed, and how text, numbers and dates are
 * aligned. Instances are built with every alignment set to INHERIT, copied field by field, or read
 * from a JSON map. toJson writes the same four keys back, storing alignments as strings through
 * the enum serialization helpers.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class GridVisualizationStyle implements IDashboardModelObject
{
	private boolean _fixedLeftColumns;
	public boolean setFixedLeftColumns(boolean value) {
		_fixedLeftColumns = value;
		return value;
	}
	public boolean getFixedLeftColumns() {
		return _fixedLeftColumns;
	}
	
	/**
	 * Each constructor replaces this __DEFAULT initializer: the default one sets INHERIT, the copy
	 * one takes the source value, and the JSON one uses the parsed string.
	 */
	private DashboardTextAlignment _textAlignment = DashboardTextAlignment.__DEFAULT;
	public DashboardTextAlignment setTextAlignment(DashboardTextAlignment value) {
		_textAlignment = value;
		return value;
	}
	public DashboardTextAlignment getTextAlignment() {
		return _textAlignment;
	}
	
	private DashboardTextAlignment _numericAlignment = DashboardTextAlignment.__DEFAULT;
	public DashboardTextAlignment setNumericAlignment(DashboardTextAlignment value) {
		_numericAlignment = value;
		return value;
	}
	public DashboardTextAlignment getNumericAlignment() {
		return _numericAlignment;
	}
	
	private DashboardTextAlignment _dateAlignment = DashboardTextAlignment.__DEFAULT;
	public DashboardTextAlignment setDateAlignment(DashboardTextAlignment value) {
		_dateAlignment = value;
		return value;
	}
	public DashboardTextAlignment getDateAlignment() {
		return _dateAlignment;
	}
	
	
	/**
	 * fixedLeftColumns keeps its Java default of false here.
	 */
	public GridVisualizationStyle()
	{
		this.setTextAlignment(DashboardTextAlignment.INHERIT);
		this.setNumericAlignment(DashboardTextAlignment.INHERIT);
		this.setDateAlignment(DashboardTextAlignment.INHERIT);
	}
	public GridVisualizationStyle(GridVisualizationStyle other)
	{
		this.setFixedLeftColumns(other.getFixedLeftColumns());
		this.setTextAlignment(other.getTextAlignment());
		this.setNumericAlignment(other.getNumericAlignment());
		this.setDateAlignment(other.getDateAlignment());
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public GridVisualizationStyle(HashMap json)
	{
		// Each alignment is read as a string and turned back into the enum by readTextAlignment,
		// which is paired with writeTextAlignment in toJson.
		this.setFixedLeftColumns(JsonUtility.loadBool(json, "FixedLeftColumns"));
		this.setTextAlignment(DashboardEnumDeserialization.readTextAlignment(JsonUtility.loadString(json, "TextAlignment")));
		this.setNumericAlignment(DashboardEnumDeserialization.readTextAlignment(JsonUtility.loadString(json, "NumericAlignment")));
		this.setDateAlignment(DashboardEnumDeserialization.readTextAlignment(JsonUtility.loadString(json, "DateAlignment")));
	}
	
	@Override
	public Object clone() {
		return new GridVisualizationStyle(this);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HashMap toJson()
	{
		// No _type tag is written; the static fromJson rebuilds an instance straight from such a
		// map.
		HashMap json = new HashMap();
		
		JsonUtility.saveBool(json, "FixedLeftColumns", this.getFixedLeftColumns());
		
		JsonUtility.saveObject(json, "TextAlignment",
								DashboardEnumSerialization.writeTextAlignment(this.getTextAlignment()));
		JsonUtility.saveObject(json, "NumericAlignment",
								DashboardEnumSerialization.writeTextAlignment(this.getNumericAlignment()));
		JsonUtility.saveObject(json, "DateAlignment",
								DashboardEnumSerialization.writeTextAlignment(this.getDateAlignment()));
		
		return json;
	}
	
	/**
	 * Same as calling the JSON constructor.
	 */
	@SuppressWarnings("rawtypes")
	public static GridVisualizationStyle fromJson(HashMap json)
	{
		return new GridVisualizationStyle(json);
	}
}
