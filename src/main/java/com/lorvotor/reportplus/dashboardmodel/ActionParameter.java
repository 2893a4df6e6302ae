/*
 * Holds one action parameter as a namespace, a name, a source type and a value, and converts it to
 * and from a HashMap JSON form. The map constructor reads the keys Namespace, Name, Type and
 * Value, and decodes Type through DashboardEnumDeserialization. toJson writes the same four keys
 * and encodes Type through DashboardEnumSerialization, so a map from toJson can be fed back into
 * fromJson. clone goes through the copy constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

///<summary>
///Specifies a parameter of an action.
///</summary>
public class ActionParameter implements IDashboardModelObject
{
    ///<internalonly/>
    private String _namespace;
    /**
     * Each setter returns the value it assigned, so a call can be used as an expression.
     */
    public String setNamespace(String value) { return _namespace = value; } 
    public String getNamespace() { return _namespace; }
    
    ///<internalonly/>
    private String _name;
    ///<summary>A value indicating the parameter's name.</summary>
    public String setName(String value) { return _name = value; } 
    public String getName() { return _name; }
    
    ///<internalonly/>
    private DashboardActionParameterSourceType _type = DashboardActionParameterSourceType.__DEFAULT;
    ///<summary>A value indicating the type of the target of the parameter.</summary>
    public DashboardActionParameterSourceType setType(DashboardActionParameterSourceType value) { return _type = value; } 
    public DashboardActionParameterSourceType getType() { return _type; }
    
    ///<internalonly/>
    private String _value;
    ///<summary>A value indicating the source of the parameter.</summary>
    public String setValue(String value) { return _value = value; } 
    public String getValue() { return _value; }
    

    ///<internalonly/>
    public ActionParameter()
    {
        
        {
        
            // This replaces the __DEFAULT initializer, so only instances built with this
            // constructor start as COLUMN. The JSON constructor takes whatever the Type string
            // decodes to.
            setType(DashboardActionParameterSourceType.COLUMN);
        }
    }
    
    ///<internalonly/>
    public ActionParameter(ActionParameter other)
    {
        
            // Strings and enum constants are immutable, so copying the references gives a copy
            // that later setter calls on the original cannot change.
            setNamespace(other.getNamespace());
            setName(other.getName());
            setType(other.getType());
            setValue(other.getValue());
    }
    
    public ActionParameter(HashMap json)
    {
        
            setNamespace(JsonUtility.loadString(json, "Namespace"));
            setName(JsonUtility.loadString(json, "Name"));
            setType(DashboardEnumDeserialization.readActionParameterSourceType(JsonUtility.loadString(json, "Type")));
            setValue(JsonUtility.loadString(json, "Value"));
    }
    ///<internalonly/>
    public Object clone()
    {
        return new ActionParameter(this);
    }
    ///<internalonly/>
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        
        JsonUtility.saveObject(json, "Namespace", getNamespace());
        JsonUtility.saveObject(json, "Name", getName());
        // The enum is stored as its serialized string, not as the enum object, to match how the
        // JSON constructor decodes it.
        JsonUtility.saveObject(json, "Type", DashboardEnumSerialization.writeActionParameterSourceType(getType()));
        JsonUtility.saveObject(json, "Value", getValue());
        
        return json;
    }
    ///<internalonly/>
    public static ActionParameter fromJson(HashMap json)
    {
        return new ActionParameter(json);
    }

}
