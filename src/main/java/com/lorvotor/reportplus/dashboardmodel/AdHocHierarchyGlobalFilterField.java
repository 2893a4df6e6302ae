/*
 * Names one field of an ad-hoc hierarchy global filter, together with the names of its secondary
 * descriptive fields. It copies both values, and saves and loads them under the keys
 * SelectedFieldName and AdditionalFields.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

///<summary>
///Specifies a field within an ad-hoc hierarchy global filter.
///</summary>
public class AdHocHierarchyGlobalFilterField implements IDashboardModelObject
{
    ///<internalonly/>
    private String _selectedFieldName;
    ///<summary>A value indicating the name of the hierarchy field.
    ///</summary>
    public String setSelectedFieldName(String value) { return _selectedFieldName = value; } 
    public String getSelectedFieldName() { return _selectedFieldName; }
    
    ///<internalonly/>
    private ArrayList<String> _additionalFields;
    ///<summary>A value indicating the names of the additional (secondary) descriptive fields.
    ///</summary>
    public ArrayList<String> setAdditionalFields(ArrayList<String> value) { return _additionalFields = value; } 
    public ArrayList<String> getAdditionalFields() { return _additionalFields; }
    

    ///<internalonly/>
    public AdHocHierarchyGlobalFilterField()
    {
        // Only the list is set up here. The selected field name stays null until it is set.
        setAdditionalFields(new ArrayList<String>());
    }
    
    ///<internalonly/>
    public AdHocHierarchyGlobalFilterField(AdHocHierarchyGlobalFilterField other)
    {
        
            setSelectedFieldName(other.getSelectedFieldName());
            // The name string is shared, which is harmless because strings are immutable. The list
            // is cloned into a new ArrayList so the two objects do not share one list.
            setAdditionalFields((ArrayList<String>)CloneListUtils.cloneList(other.getAdditionalFields(), new ArrayList<String>()));
    }
    
    public AdHocHierarchyGlobalFilterField(HashMap json)
    {
        
            setSelectedFieldName(JsonUtility.loadString(json, "SelectedFieldName"));
            // The list is stored exactly as JsonUtility.loadStringList returns it. Unlike the
            // no-argument constructor, this code does not supply an empty list itself.
            setAdditionalFields(JsonUtility.loadStringList(json, "AdditionalFields"));
    }
    ///<internalonly/>
    public Object clone()
    {
        return new AdHocHierarchyGlobalFilterField(this);
    }
    ///<internalonly/>
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        
        JsonUtility.saveObject(json, "SelectedFieldName", getSelectedFieldName());
        // This mirrors loadStringList under the same key, so toJson output can be loaded back by
        // the map constructor.
        JsonUtility.saveStringList(json, "AdditionalFields", getAdditionalFields());
        
        return json;
    }
    ///<internalonly/>
    public static AdHocHierarchyGlobalFilterField fromJson(HashMap json)
    {
        return new AdHocHierarchyGlobalFilterField(json);
    }

}
