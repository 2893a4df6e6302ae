/*
 * Abstract base for dashboard filters that share an id, a title, a hidden flag, a cross-filtering
 * source widget and a read-only flag. A static factory builds the concrete filter named by the
 * _type key of a JSON map. An id that starts with the xFiltering_ prefix marks a cross filter,
 * which reports itself read-only whatever flag was stored.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class GlobalFilter implements IJSONSerializable
{
	private String _id;
	public String setId(String value)
	{
		_id = value;
		return value;
	}
	public String getId()
	{
		return _id;
	}
	private String _title;
	public String setTitle(String value)
	{
		_title = value;
		return value;
	}
	public String getTitle()
	{
		return _title;
	}
	private boolean _isHidden;
	public boolean setIsHidden(boolean value)
	{
		_isHidden = value;
		return value;
	}
	public boolean getIsHidden()
	{
		return _isHidden;
	}
	private String _crossFilteringSourceWidgetId;
	public String setCrossFilteringSourceWidgetId(String value)
	{
		_crossFilteringSourceWidgetId = value;
		return value;
	}
	public String getCrossFilteringSourceWidgetId()
	{
		return _crossFilteringSourceWidgetId;
	}
	
	protected GlobalFilter()
	{ 
	}
	
	protected GlobalFilter(GlobalFilter other)
	{
		setId(other.getId());
		setTitle(other.getTitle());
		setIsHidden(other.getIsHidden());
		setCrossFilteringSourceWidgetId(other.getCrossFilteringSourceWidgetId());
		// Copies through getIsReadOnly, so a cross-filter source gives the copy a stored flag of
		// true.
		setIsReadOnly(other.getIsReadOnly());
		
	}
	
	/**
	 * The read-only flag is not among the keys read here, so it starts false.
	 */
	protected GlobalFilter(HashMap json)
	{
		setId(JsonUtility.loadString(json, "Id"));
		setTitle(JsonUtility.loadString(json, "Title"));
		setIsHidden(JsonUtility.loadBool(json, "IsHidden"));
		setCrossFilteringSourceWidgetId(JsonUtility.loadString(json, "CrossFilteringSourceWidgetId"));
	}
	
	abstract public HashMap toJson();
	
	/**
	 * Returns null when _type is missing or matches none of the seven known type names.
	 */
	public static GlobalFilter fromJson(HashMap json) {
		String instanceType = json.containsKey("_type") ? (String) json.get("_type") : null;
				if (instanceType == null) 
		{
			return null;
		}
				if (instanceType.equals("AdHocHierarchyGlobalFilterType")) 
		{
			return new AdHocHierarchyGlobalFilter(json);
		}
			if (instanceType.equals("DateGlobalFilterType")) 
		{
			return new DateGlobalFilter(json);
		}
			if (instanceType.equals("HierarchicalGlobalFilterType")) 
		{
			return new HierarchicalGlobalFilter(json);
		}
			if (instanceType.equals("ParameterBasedHierarchyGlobalFilterType")) 
		{
			return new ParameterBasedHierarchyGlobalFilter(json);
		}
			if (instanceType.equals("ParentChildHierarchyGlobalFilterType")) 
		{
			return new ParentChildHierarchyGlobalFilter(json);
		}
			if (instanceType.equals("TabularGlobalFilterType")) 
		{
			return new TabularGlobalFilter(json);
		}
			if (instanceType.equals("XmlaGlobalFilterType")) 
		{
			return new XmlaGlobalFilter(json);
		}
			return null;
	}

	protected static String x_FILTERING_PREFIX = "xFiltering_";
	private boolean set_isReadOnly(boolean value)
	{
		__isReadOnly = value;
		return value;
	}
	private boolean get_isReadOnly()
	{
		return __isReadOnly;
	}
	private boolean __isReadOnly;
	public boolean setIsReadOnly(boolean value)
	{
		 set_isReadOnly(value); 
		return value;
	}
	public boolean getIsReadOnly()
	{
		// A cross-filter id overrides the stored flag: with the id xFiltering_w1, this still
		// returns true after setIsReadOnly(false).
		if (getIsCrossFilter()) { return true; }
		return get_isReadOnly();
	}
	public boolean getIsCrossFilter()
	{
		return isCrossFilterId(getId());
	}
	public static boolean isCrossFilterId(String id)
	{
		// A null id is never a cross filter; any other id must begin with x_FILTERING_PREFIX.
		return id != null && NativeStringUtility.startsWith(id, x_FILTERING_PREFIX);
	}
	public static boolean isCrossFilterBinding(Binding binding)
	{
		// Checks the filter id on the binding's target, and a null binding gives false before any
		// lookup.
		return binding != null && isCrossFilterId(binding.getTarget().getGlobalFilterId());
	}
	public ArrayList getSelectedValuesFromFilter()
	{		
		// The base implementation has no selected values and returns null.
		return null;
	}
}
