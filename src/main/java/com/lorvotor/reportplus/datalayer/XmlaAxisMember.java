/*
 * Describes one member of an XMLA axis as plain properties that round-trip through a map. The map
 * constructor reads the same keys that toJson writes, so toJson output fed back in rebuilds an
 * equal member, and clone copies every property into a new instance. Each setter returns the value
 * it assigned.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;

import java.util.HashMap;

public class XmlaAxisMember implements IDashboardModelObject
{
	private String _caption;

	public String setCaption(String value)
	{
		return this._caption = value;
	}

	public String getCaption()
	{
		return this._caption;
	}

	private String _uniqueName;

	public String setUniqueName(String value)
	{
		return this._uniqueName = value;
	}

	public String getUniqueName()
	{
		return this._uniqueName;
	}

	private int _level;

	public int setLevel(int value)
	{
		return this._level = value;
	}

	public int getLevel()
	{
		return this._level;
	}

	private String _hierarchy;

	public String setHierarchy(String value)
	{
		return this._hierarchy = value;
	}

	public String getHierarchy()
	{
		return this._hierarchy;
	}

	private int _maxLevel;

	public int setMaxLevel(int value)
	{
		return this._maxLevel = value;
	}

	public int getMaxLevel()
	{
		return this._maxLevel;
	}

	private int _childCount;

	public int setChildCount(int value)
	{
		return this._childCount = value;
	}

	public int getChildCount()
	{
		return this._childCount;
	}

	private boolean _drilledDown;

	public boolean setDrilledDown(boolean value)
	{
		return this._drilledDown = value;
	}

	public boolean getDrilledDown()
	{
		return this._drilledDown;
	}

	/**
	 * Leaves the strings null, the ints at 0 and the flag false; clone fills it afterwards.
	 */
	public XmlaAxisMember()
	{

	}

	/**
	 * The keys here must stay identical to those written by toJson, or a round trip loses that
	 * property.
	 */
	public XmlaAxisMember(HashMap json)
	{
		this.setCaption(JsonUtility.loadString(json, "Caption"));
		this.setUniqueName(JsonUtility.loadString(json, "UniqueName"));
		this.setLevel(JsonUtility.loadInt(json, "Level"));
		this.setHierarchy(JsonUtility.loadString(json, "Hierarchy"));
		this.setMaxLevel(JsonUtility.loadInt(json, "MaxLevel"));
		this.setChildCount(JsonUtility.loadInt(json, "ChildCount"));
		this.setDrilledDown(JsonUtility.loadBool(json, "DrilledDown"));
	}

	/**
	 * Builds the copy by hand instead of calling Object.clone, so no CloneNotSupportedException
	 * can arise. Copying the string references is enough because strings are immutable.
	 */
	public Object clone()
	{
		var newMember = new XmlaAxisMember();
		newMember.setCaption(this.getCaption());
		newMember.setUniqueName(this.getUniqueName());
		newMember.setLevel(this.getLevel());
		newMember.setHierarchy(this.getHierarchy());
		newMember.setMaxLevel(this.getMaxLevel());
		newMember.setChildCount(this.getChildCount());
		newMember.setDrilledDown(this.getDrilledDown());
		return newMember;
	}

	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// Strings are written through saveObject, the ints through saveInt and the flag through
		// saveBool, matching the loaders the map constructor uses.
		JsonUtility.saveObject(json, "Caption", this.getCaption());
		JsonUtility.saveObject(json, "UniqueName", this.getUniqueName());
		JsonUtility.saveInt(json, "Level", this.getLevel());
		JsonUtility.saveObject(json, "Hierarchy", this.getHierarchy());
		JsonUtility.saveInt(json, "MaxLevel", this.getMaxLevel());
		JsonUtility.saveInt(json, "ChildCount", this.getChildCount());
		JsonUtility.saveBool(json, "DrilledDown", this.getDrilledDown());

		return json;
	}
}
