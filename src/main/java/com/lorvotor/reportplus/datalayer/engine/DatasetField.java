/*
 * Describes one dataset column. Name and type are set only by the constructor because their
 * setters are private. Label, date format, expression and primary-key flag can be changed
 * afterwards. Each setter returns the value it assigned.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

public class DatasetField {
    private DashboardDataType setType(DashboardDataType value) {
        _type = value;
        return value;
    }
    public DashboardDataType getType() {
        return _type;
    }
    /**
     * This default is always overwritten by the constructor, so a null fieldType leaves the type
     * null.
     */
    private DashboardDataType _type = DashboardDataType.__DEFAULT;
    
    private String setName(String value) {
        _name = value;
        return value;
    }
    public String getName() {
        return _name;
    }
    private String _name;
    
    public String setLabel(String value) {
        _label = value;
        return value;
    }
    public String getLabel() {
        return _label;
    }
    private String _label;
    
    public String setDateFormat(String value) {
        _dateFormat = value;
        return value;
    }
    public String getDateFormat() {
        return _dateFormat;
    }
    private String _dateFormat;
    
    public String setExpression(String value) {
        _expression = value;
        return value;
    }
    public String getExpression() {
        return _expression;
    }
    private String _expression;
    
    public boolean setPrimaryKey(boolean value) {
        _primaryKey = value;
        return value;
    }
    public boolean getPrimaryKey() {
        return _primaryKey;
    }
    /**
     * Defaults to false until setPrimaryKey is called.
     */
    private boolean _primaryKey;
    
    public DatasetField(String fieldName, DashboardDataType fieldType) {
        setName(fieldName);
        setType(fieldType);
    }
}
