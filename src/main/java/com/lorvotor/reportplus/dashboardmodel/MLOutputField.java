/*
 * Describes one output column: its name, the result column it comes from, a data type, a feature
 * name, a boolean flag and an optional reference column. An instance is created empty with STRING1
 * as its type, copied field by field, or loaded from a JSON map. toJson writes the same six keys
 * back. DataType is stored as a string, written through DashboardEnumSerialization and read back
 * through DashboardEnumDeserialization.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class MLOutputField implements IDashboardModelObject
{

    
    /** The name of the output field. */
    private String _outputColumnName;
    public String setOutputColumnName(String value) { return _outputColumnName = value; }
    public String getOutputColumnName(){ return _outputColumnName; }

    
    /** The result column that holds this field's value. */
    private String _resultColumnName;
    public String setResultColumnName(String value) { return _resultColumnName = value; }
    public String getResultColumnName(){ return _resultColumnName; }

    
    /** The data type to use for the field values. */
    private DashboardDataType _dataType;
    public DashboardDataType setDataType(DashboardDataType value) { return _dataType = value; }
    public DashboardDataType getDataType(){ return _dataType; }

    
    /** A custom text friendly name to associate to the feature. */
    private String _featureName;
    public String setFeatureName(String value) { return _featureName = value; }
    public String getFeatureName(){ return _featureName; }

    
    /** Indicates whether the field's categories are Boolean. */
    private boolean _isBoolean;
    public boolean setIsBoolean(boolean value) { return _isBoolean = value; }
    public boolean getIsBoolean(){ return _isBoolean; }

    
    /** An optional result column to use as reference. */
    private String _referenceColumn;
    public String setReferenceColumn(String value) { return _referenceColumn = value; }
    public String getReferenceColumn(){ return _referenceColumn; }

    
    public MLOutputField()
    {
        // Only the data type gets a default; the strings stay null and the flag stays false.
        setDataType(DashboardDataType.STRING1);
    }
    
    public MLOutputField(MLOutputField other)
    {
        setOutputColumnName(other.getOutputColumnName());
        setResultColumnName(other.getResultColumnName());
        setDataType(other.getDataType());
        setFeatureName(other.getFeatureName());
        setIsBoolean(other.getIsBoolean());
        setReferenceColumn(other.getReferenceColumn());
    }
    
    public MLOutputField(HashMap json)
    {
        setOutputColumnName(JsonUtility.loadString(json, "OutputColumnName"));
        setResultColumnName(JsonUtility.loadString(json, "ResultColumnName"));
        // The stored string is turned back into the enum by readDataType, which must stay in step
        // with writeDataType in toJson for a save and load to keep the type.
        setDataType(DashboardEnumDeserialization.readDataType(JsonUtility.loadString(json, "DataType")));
        setFeatureName(JsonUtility.loadString(json, "FeatureName"));
        // loadBool is called without a default value, unlike the default-taking form used for
        // AppendResults in MLPostTransformation.
        setIsBoolean(JsonUtility.loadBool(json, "IsBoolean"));
        setReferenceColumn(JsonUtility.loadString(json, "ReferenceColumn"));
    }

    public Object clone()
    {
        return new MLOutputField(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "OutputColumnName", getOutputColumnName());
        JsonUtility.saveObject(json, "ResultColumnName", getResultColumnName());
        // The enum is written as the string produced by writeDataType rather than as the enum
        // object.
        JsonUtility.saveObject(json, "DataType", DashboardEnumSerialization.writeDataType(getDataType()));
        JsonUtility.saveObject(json, "FeatureName", getFeatureName());
        JsonUtility.saveBool(json, "IsBoolean", getIsBoolean());
        JsonUtility.saveObject(json, "ReferenceColumn", getReferenceColumn());
        return json;
    }

    public static MLOutputField fromJson(HashMap json)
    {
        return new MLOutputField(json);
    }
    
}
