/*
 * Describes a whole dashboard layout: theme name, creator text, format number and an ordered list
 * of item layouts, all held in plain fields.
 */
package com.lorvotor.reportplus.dashboardmodel;

import java.util.ArrayList;

public class DashboardLayoutDescription
{
	private String _themeName;
	public String setThemeName(String value)
	{
		_themeName = value;
		return value;
	}

	public String getThemeName()
	{
		return _themeName;
	}

	private String _createdWith;
	public String setCreatedWith(String value)
	{
		_createdWith = value;
		return value;
	}

	public String getCreatedWith()
	{
		return _createdWith;
	}

	private int _formatVersion;
	public int setFormatVersion(int value)
	{
		_formatVersion = value;
		return value;
	}

	public int getFormatVersion()
	{
		return _formatVersion;
	}

	/**
	 * Starts as an empty list from the constructor; getItems returns the same list object, so
	 * adding to it changes this layout.
	 */
	private ArrayList<DashboardItemLayoutDescription> _items;
	public ArrayList<DashboardItemLayoutDescription> setItems(ArrayList<DashboardItemLayoutDescription> value)
	{
		_items = value;
		return value;
	}

	public ArrayList<DashboardItemLayoutDescription> getItems()
	{
		return _items;
	}
	public DashboardLayoutDescription()
	{
	    setItems(new ArrayList<DashboardItemLayoutDescription>());
	}

}
