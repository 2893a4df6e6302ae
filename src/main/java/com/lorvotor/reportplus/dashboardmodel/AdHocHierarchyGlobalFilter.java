/*
 * Extends HierarchicalGlobalFilter with a list of hierarchy field entries. Each entry names a
 * field and its secondary descriptive fields. The copy constructor and the JSON constructor both
 * let the superclass set up its own state first, and then build the field list. toJson does not
 * call the superclass. It writes the type tag, every inherited property and HierarchyFields into
 * one flat map itself.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

///<summary>
///Serves as a container for data of global filter static elements configured for hierarchy ad-hoc dialogs.
///</summary>
public class AdHocHierarchyGlobalFilter extends com.lorvotor.reportplus.dashboardmodel.HierarchicalGlobalFilter implements IDashboardModelObject
{
    ///<internalonly/>
    private ArrayList<AdHocHierarchyGlobalFilterField> _hierarchyFields;
    ///<summary>A collection of <see cref="LorvotorWPF4.DockManagerDocklet.Dashboard.DashboardDataModel.AdHocHierarchyGlobalFilterField">AdHocHierarchyGlobalFilterField</see> instances defining hierarchy fields contained within the control and their additional (secondary) descriptive fields.
    ///</summary>
    public ArrayList<AdHocHierarchyGlobalFilterField> setHierarchyFields(ArrayList<AdHocHierarchyGlobalFilterField> value) { return _hierarchyFields = value; } 
    public ArrayList<AdHocHierarchyGlobalFilterField> getHierarchyFields() { return _hierarchyFields; }
    

    ///<internalonly/>
    public AdHocHierarchyGlobalFilter()
    {
        // The list starts empty, so the getter returns an empty list rather than null.
        setHierarchyFields(new ArrayList<AdHocHierarchyGlobalFilterField>());
    }
    
    ///<internalonly/>
    public AdHocHierarchyGlobalFilter(AdHocHierarchyGlobalFilter other)
    {
        // The superclass copies the inherited filter state first. The hierarchy field list is then
        // cloned into a new ArrayList instead of sharing the other filter's list object.
        super(other);
        
            setHierarchyFields((ArrayList<AdHocHierarchyGlobalFilterField>)CloneListUtils.cloneList(other.getHierarchyFields(), new ArrayList<AdHocHierarchyGlobalFilterField>()));
    }
    
    public AdHocHierarchyGlobalFilter(HashMap json)
    {
        // The superclass reads its own keys from the same map that this constructor reads
        // HierarchyFields from.
        super(json);
        
            // The list is created before the key check, so a map with no HierarchyFields key
            // leaves an empty list rather than null.
            setHierarchyFields(new ArrayList<AdHocHierarchyGlobalFilterField>());
            if (JsonUtility.containsKey(json, "HierarchyFields"))
            {
                ArrayList jsonHierarchyFields = NativeDataLayerUtility.getJsonList(json, "HierarchyFields");
                int jsonListSize = jsonHierarchyFields.size();
                // Each list entry is turned into a map and parsed into a field entry, keeping the
                // order from the JSON.
                for (int i = 0; i < jsonListSize; i++)
                    
                        getHierarchyFields().add(new AdHocHierarchyGlobalFilterField(NativeDataLayerUtility.getJsonObject(jsonHierarchyFields.get(i))));
            }
    }
    ///<internalonly/>
    public Object clone()
    {
        return new AdHocHierarchyGlobalFilter(this);
    }
    ///<internalonly/>
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        
        // A _type entry taken from JsonUtility.getClassTypeName(this) goes first. Because
        // super.toJson is not used, any property added to the base class has to be added to this
        // list by hand, or it will not be saved.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "Id", getId());
        JsonUtility.saveObject(json, "Title", getTitle());
        JsonUtility.saveBool(json, "IsHidden", getIsHidden());
        JsonUtility.saveBool(json, "IsDynamic", getIsDynamic());
        JsonUtility.saveBool(json, "AllowMultipleSelection", getAllowMultipleSelection());
        JsonUtility.saveBool(json, "AllowEmptySelection", getAllowEmptySelection());
        JsonUtility.saveBool(json, "SortByLabel", getSortByLabel());
        JsonUtility.saveBool(json, "IsReadOnly", getIsReadOnly());
        JsonUtility.saveContainer(json, "SelectedItems", getSelectedItems());
        JsonUtility.saveObject(json, "MetadataId", getMetadataId());
        JsonUtility.saveJsonObject(json, "DataSpec", getDataSpec());
        JsonUtility.saveObject(json, "SelectedFieldName", getSelectedFieldName());
        // This is written under the same key that the JSON constructor reads back.
        JsonUtility.saveContainer(json, "HierarchyFields", getHierarchyFields());
        JsonUtility.saveObject(json, "CrossFilteringSourceWidgetId", getCrossFilteringSourceWidgetId());
        
        return json;
    }

}
