/*
 * Holds the ordered list of fields a query selects and converts it to and from a JSON-style
 * HashMap. Reading walks the "SelectedFields" array and builds one EntitiesQueryField per element.
 * Writing hands the whole list to JsonUtility.saveContainer under the same key. clone goes through
 * the copy constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class EntitiesQuery implements IDashboardModelObject
{
    /**
     Represents the list of fields that should be selected in the query
     collection
     *
     */
    private ArrayList<EntitiesQueryField > _selectedFields;

    /**
     * Stores the list without copying it and returns it, so later changes to the caller's list
     * show through getSelectedFields.
     */
    public ArrayList<EntitiesQueryField > setSelectedFields(ArrayList<EntitiesQueryField > value)
    {
        _selectedFields = value;
        return value;
    }

    public ArrayList<EntitiesQueryField > getSelectedFields()
    {
        return _selectedFields;
    }

    public  EntitiesQuery()
    {
        // Starts with an empty list rather than null, so callers can add to getSelectedFields
        // right away.
        setSelectedFields(new ArrayList<EntitiesQueryField >());
    }

    public EntitiesQuery(EntitiesQuery  other)
    {
        // Copies the other query's entries through CloneListUtils into a fresh ArrayList passed as
        // the target, rather than sharing the source list.
        setSelectedFields(CloneListUtils.cloneList(other.getSelectedFields(),new ArrayList<EntitiesQueryField >()));
    }

    public EntitiesQuery(HashMap jobject)
    {
        // The list is set before the key check, so a map without "SelectedFields" still yields an
        // empty list, not null.
        setSelectedFields(new ArrayList<EntitiesQueryField >());
        if (JsonUtility.containsKey(jobject, "SelectedFields"))
        {
            ArrayList jsonSelectedFields =NativeDataLayerUtility.getJsonList(jobject,"SelectedFields");
            int jsonListSize = jsonSelectedFields.size();
            for (int i = 0;i < jsonListSize;i++)
            {
                getSelectedFields().add(new EntitiesQueryField(NativeDataLayerUtility.getJsonObject(jsonSelectedFields.get(i))));
            }

        }

    }

    public Object clone()
    {
        return new EntitiesQuery(this);
    }

    public HashMap toJson()
    {
        HashMap jobject = new HashMap();
        JsonUtility.saveContainer(jobject, "SelectedFields", getSelectedFields());
        return jobject;
    }

    public static EntitiesQuery fromJson(HashMap jobject)
    {
        return new EntitiesQuery(jobject);
    }

}
