/*
 * Holds an optional axis title and converts it to and from a JSON map. fromJson and the map
 * constructor follow the same path, and clone builds a new instance through the copy constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class ColumnAxisSpec implements IDashboardModelObject
{

    private String _title;
    
    public String setTitle(String value)
    {
        _title = value;
        return value;
    }
    public String getTitle()
    {
        return _title;
    }


    public ColumnAxisSpec()
    {
        super();
    }


    public ColumnAxisSpec(HashMap json)
    {
        this.setTitle(JsonUtility.loadString(json, "Title"));
    }


    public ColumnAxisSpec(ColumnAxisSpec other)
    {
        this.setTitle(other.getTitle());
    }


    public Object clone()
    {
        return new ColumnAxisSpec(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();

        
        // A null title is left out of the map entirely rather than written as a null entry.
        if (this.getTitle() != null)
        {
            JsonUtility.saveObject(json, "Title", this.getTitle());
        }

        return json;
    }


    public static ColumnAxisSpec fromJson(HashMap json)
    {
        return new ColumnAxisSpec(json);
    }

}
