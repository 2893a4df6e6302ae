/*
 * Holds six settings of a data-processing output field (output column name, result column name,
 * data type, feature name, a boolean flag and a reference column), and can be copied or converted
 * to and from a JSON map. In JSON the data type is written as a string through
 * DashboardEnumSerialization and read through DashboardEnumDeserialization rather than as an
 * integer code. IsBoolean goes through the JsonUtility bool helpers.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class DataProcessingOutputField implements IDashboardModelObject
{

	private String _outputColumnName;
    public String setOutputColumnName(String value) { return _outputColumnName = value; }
    public String getOutputColumnName() { return _outputColumnName; }

    private String _resultColumnName;
    public String setResultColumnName(String value) { return _resultColumnName = value; }
    public String getResultColumnName() { return _resultColumnName; }

    /**
     * Starts at DashboardDataType.__DEFAULT. Only the no-argument constructor replaces it with
     * STRING1, while the copy and map constructors overwrite it from their source.
     */
    private DashboardDataType _dataType = DashboardDataType.__DEFAULT;
    public DashboardDataType setDataType(DashboardDataType value) { return _dataType = value; }
    public DashboardDataType getDataType() { return _dataType; }

    private String _featureName;
    public String setFeatureName(String value) { return _featureName = value; }
    public String getFeatureName() { return _featureName; }

    private boolean _isBoolean;
    public boolean setIsBoolean(boolean value) { return _isBoolean = value; }
    public boolean getIsBoolean() { return _isBoolean; }

    private String _referenceColumn;
    public String setReferenceColumn(String value) { return _referenceColumn = value; }
    public String getReferenceColumn() { return _referenceColumn; }

	public DataProcessingOutputField()
    {
        setDataType( DashboardDataType.STRING1 );
    }

    /**
     * Copies all six fields; the data type is an enum constant and the rest are Strings or a
     * boolean, so the copy shares nothing mutable with other.
     */
    public DataProcessingOutputField(DataProcessingOutputField other)
    {
        setOutputColumnName(other.getOutputColumnName());
        setResultColumnName(other.getResultColumnName());
        setDataType(other.getDataType());
        setFeatureName(other.getFeatureName());
        setIsBoolean(other.getIsBoolean());
        setReferenceColumn(other.getReferenceColumn());
    }

    @SuppressWarnings("unchecked")
    public DataProcessingOutputField(HashMap json)
    {
        setOutputColumnName(JsonUtility.loadString(json, "OutputColumnName"));
        setResultColumnName(JsonUtility.loadString(json, "ResultColumnName"));
        // The stored string is converted by DashboardEnumDeserialization.readDataType, the
        // counterpart of the writeDataType call in toJson, so a round trip through JSON keeps the
        // type.
        setDataType(DashboardEnumDeserialization.readDataType(JsonUtility.loadString(json, "DataType")));
        setFeatureName(JsonUtility.loadString(json, "FeatureName"));
        // Read with loadBool because toJson writes the flag with saveBool.
        setIsBoolean(JsonUtility.loadBool(json, "IsBoolean"));
        setReferenceColumn(JsonUtility.loadString(json, "ReferenceColumn"));
    }

    @Override
    public Object clone()
    {
        return new DataProcessingOutputField(this);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "OutputColumnName", getOutputColumnName());
        JsonUtility.saveObject(json, "ResultColumnName", getResultColumnName());
        JsonUtility.saveObject(json, "DataType", DashboardEnumSerialization.writeDataType(getDataType()));
        JsonUtility.saveObject(json, "FeatureName", getFeatureName());
        JsonUtility.saveBool(json, "IsBoolean", getIsBoolean());
        JsonUtility.saveObject(json, "ReferenceColumn", getReferenceColumn());
        return json;
    }

    public static DataProcessingOutputField fromJson(HashMap json)
    {
        return new DataProcessingOutputField(json);
    }
}
