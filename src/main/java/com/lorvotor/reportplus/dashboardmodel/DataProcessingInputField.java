/*
 * Holds three string settings for a data-processing input field (a result column name, an input
 * column name and a fixed value), and copies them or converts them to and from a JSON map under
 * the keys ResultColumnName, InputColumnName and FixedValue. Unlike
 * DataBasedGlobalFilterBindingTarget, it writes no "_type" key, so its map does not name its
 * class.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class DataProcessingInputField implements IDashboardModelObject
{

	private String _resultColumnName;
    public String setResultColumnName(String value) { return _resultColumnName = value; }
    public String getResultColumnName() { return _resultColumnName; }

    private String _inputColumnName;
    public String setInputColumnName(String value) { return _inputColumnName = value; }
    public String getInputColumnName() { return _inputColumnName; }

    private String _fixedValue;
    public String setFixedValue(String value) { return _fixedValue = value; }
    public String getFixedValue() { return _fixedValue; }

	public DataProcessingInputField() {}

    /**
     * Copies field by field; Strings are immutable, so sharing them with other works the same as a
     * deep copy.
     */
    public DataProcessingInputField(DataProcessingInputField other)
    {
        setResultColumnName(other.getResultColumnName());
        setInputColumnName(other.getInputColumnName());
        setFixedValue(other.getFixedValue());
    }

    @SuppressWarnings("unchecked")
    public DataProcessingInputField(HashMap json)
    {
        setResultColumnName(JsonUtility.loadString(json, "ResultColumnName"));
        setInputColumnName(JsonUtility.loadString(json, "InputColumnName"));
        setFixedValue(JsonUtility.loadString(json, "FixedValue"));
    }

    @Override
    public Object clone()
    {
        return new DataProcessingInputField(this);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public HashMap toJson()
    {
        // Uses the same three keys the map constructor reads, so toJson output fed back through
        // fromJson gives an equal set of fields.
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "ResultColumnName", getResultColumnName());
        JsonUtility.saveObject(json, "InputColumnName", getInputColumnName());
        JsonUtility.saveObject(json, "FixedValue", getFixedValue());
        return json;
    }

    /**
     * Static factory that only delegates to the map constructor.
     */
    public static DataProcessingInputField fromJson(HashMap json)
    {
        return new DataProcessingInputField(json);
    }
}
