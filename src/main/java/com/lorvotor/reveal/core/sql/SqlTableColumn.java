/*
 * Holds one column's name, display name, data type and description, and each setter returns the
 * value it stored.
 */
package com.lorvotor.reveal.core.sql;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

/**
 * Represents a column of an SQL table or view.
 */
public class SqlTableColumn
{
    private String _name;
        
    /**
     * Returning the stored value lets a caller assign it and use it in the same expression.
     */
    public String setName(String value)
    {
        _name = value;
        return value;
    }
    
    public String getName()
    {
        return _name;
    }
    
    private String _displayName;
        
    public String setDisplayName(String value)
    {
        _displayName = value;
        return value;
    }
    
    public String getDisplayName()
    {
        return _displayName;
    }
    
    /**
     * Starts at DashboardDataType.__DEFAULT, so a column whose type was never set reports that
     * default until setDataType is called.
     */
    private DashboardDataType _dataType = DashboardDataType.__DEFAULT;
        
    public DashboardDataType setDataType(DashboardDataType value)
    {
        _dataType = value;
        return value;
    }
    
    public DashboardDataType getDataType()
    {
        return _dataType;
    }
    
    private String _description;
        
    public String setDescription(String value)
    {
        _description = value;
        return value;
    }
    
    public String getDescription()
    {
        return _description;
    }
}
