/*
 * A pair of column names, an input column and a result column, that can be copied, read from a
 * JSON map and written back under the same two keys.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class MLInputField implements IDashboardModelObject
{

    
    /** The name of the result column. */
    private String _resultColumnName;
    public String setResultColumnName(String value) { return _resultColumnName = value; }
    public String getResultColumnName(){ return _resultColumnName; }

    
    private String _inputColumnName;
    public String setInputColumnName(String value) { return _inputColumnName = value; }
    public String getInputColumnName(){ return _inputColumnName; }

    
    /**
     * Both names stay null until they are set.
     */
    public MLInputField()
    {
    }
    
    public MLInputField(MLInputField other)
    {
        setResultColumnName(other.getResultColumnName());
        setInputColumnName(other.getInputColumnName());
    }
    
    public MLInputField(HashMap json)
    {
        // The keys read here match those written by toJson, so a save followed by a load keeps
        // both names.
        setResultColumnName(JsonUtility.loadString(json, "ResultColumnName"));
        setInputColumnName(JsonUtility.loadString(json, "InputColumnName"));
    }

    public Object clone()
    {
        return new MLInputField(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "ResultColumnName", getResultColumnName());
        JsonUtility.saveObject(json, "InputColumnName", getInputColumnName());
        return json;
    }

    /**
     * A static factory that does the same as the JSON constructor.
     */
    public static MLInputField fromJson(HashMap json)
    {
        return new MLInputField(json);
    }
    
}
