/*
 * Describes one selected field by a name and a list of path strings. It offers a copy constructor,
 * reads the "Name" and "Path" keys from a map, and has a toJson that writes the same two keys, so
 * its output can be read back by fromJson.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class EntitiesQueryField implements IDashboardModelObject
{
    private String _name;

    public String setName(String value)
    {
        _name = value;
        return value;
    }

    public String getName()
    {
        return _name;
    }

    /**
     Represents a value specifying the location of the field
     *
     */
    private ArrayList<String > _path;

    public ArrayList<String > setPath(ArrayList<String > value)
    {
        _path = value;
        return value;
    }

    public ArrayList<String > getPath()
    {
        return _path;
    }

    public  EntitiesQueryField()
    {
        // Only the path gets a starting value; the name stays null until it is set.
        setPath(new ArrayList<String >());
    }

    public EntitiesQueryField(EntitiesQueryField  other)
    {
        setName(other.getName());
        // The path is copied through CloneListUtils into a new list target instead of being shared
        // with the other field.
        setPath(CloneListUtils.cloneList(other.getPath(),new ArrayList<String >()));
    }

    public EntitiesQueryField(HashMap jobject)
    {
        setName(JsonUtility.loadString(jobject, "Name"));
        // The path comes from JsonUtility.loadStringList; what a missing "Path" key yields is left
        // to that method.
        setPath(JsonUtility.loadStringList(jobject, "Path"));
    }

    public Object clone()
    {
        return new EntitiesQueryField(this);
    }

    public HashMap toJson()
    {
        HashMap jobject = new HashMap();
        JsonUtility.saveObject(jobject, "Name", getName());
        JsonUtility.saveStringList(jobject, "Path", getPath());
        return jobject;
    }

    public static EntitiesQueryField fromJson(HashMap jobject)
    {
        return new EntitiesQueryField(jobject);
    }

}
