/*
 * Describes one Google Ads field: the resource it belongs to, its name and data type, whether it
 * can be filtered, sorted or repeated, and its own and its parent resource's display names. It
 * also holds shared strings for property keys and data type names. Each value is set in the
 * constructor through private setters, so other classes can read a field's attributes but cannot
 * change them later.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

public class GoogleAdsField
{
	/**
	 * These two strings and dataType_IsArray are property keys; the other dataType_ strings are
	 * data type names.
	 */
	public static String dataTypeProperty = "GoogleAdsFieldDataType";
	public static String parentResourceDisplayNameProperty = "ParentResourceDisplayName";
	public static String dataType_IsArray = "GoogleAdsIsArrayDataType";
	public static String dataType_UNKNOWN = "UNKNOWN";
	public static String dataType_BOOLEAN = "BOOLEAN";
	public static String dataType_DATE = "DATE";
	public static String dataType_DOUBLE = "DOUBLE";
	public static String dataType_ENUM = "ENUM";
	public static String dataType_FLOAT = "FLOAT";
	public static String dataType_INT32 = "INT32";
	public static String dataType_INT64 = "INT64";
	public static String dataType_MESSAGE = "MESSAGE";
	public static String dataType_RESOURCE_NAME = "RESOURCE_NAME";
	public static String dataType_STRING = "STRING";
	public static String dataType_UINT64 = "UINT64";
	
	private String _resourceName;
	/**
	 * Private, like the other setters, so only the constructor assigns values; each setter returns
	 * the value it stored.
	 */
	private String setResourceName(String value)
	{
		_resourceName = value;
		return value;
	}
	public String getResourceName()
	{
		return _resourceName;
	}
	
	private String _name;
	private String setName(String value)
	{
		_name = value;
		return value;
	}
	public String getName()
	{
		return _name;
	}
	
	private String _dataType;
	private String setDataType(String value)
	{
		_dataType = value;
		return value;
	}
	public String getDataType()
	{
		return _dataType;
	}
	
	private boolean _filterable;
	private boolean setFilterable(boolean value)
	{
		_filterable = value;
		return value;
	}
	public boolean getFilterable()
	{
		return _filterable;
	}
	
	private boolean _sortable;
	private boolean setSortable(boolean value)
	{
		_sortable = value;
		return value;
	}
	public boolean getSortable()
	{
		return _sortable;
	}
	
	private boolean _isRepeated;
	private boolean setIsRepeated(boolean value)
	{
		_isRepeated = value;
		return value;
	}
	public boolean getIsRepeated()
	{
		return _isRepeated;
	}
	
	private String _displayName;
	private String setDisplayName(String value)
	{
		_displayName = value;
		return value;
	}
	public String getDisplayName()
	{
		return _displayName;
	}

	private String _parentResourceDisplayName;
	private String setParentResourceDisplayName(String value)
	{
		_parentResourceDisplayName = value;
		return value;
	}
	public String getParentResourceDisplayName()
	{
		return _parentResourceDisplayName;
	}	
    
	/**
	 * Arguments are stored as given, with no checks, so a null string comes back unchanged from
	 * its getter; parentDisplayName is the value behind getParentResourceDisplayName.
	 */
	public GoogleAdsField( String resourceName, String name, String dataType, boolean filterable, boolean sortable, 
							boolean isRepeated, String displayName, String parentDisplayName )
    {
        setResourceName(resourceName);
        setName(name);
        setDataType(dataType);
        setFilterable(filterable);
        setSortable(sortable);
        setIsRepeated(isRepeated);
        setDisplayName(displayName);
        setParentResourceDisplayName(parentDisplayName);
    }
}
