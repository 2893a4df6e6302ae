/*
 * Records one expanded element of the AdHoc dialog as the list of segment strings from the root to
 * that element, and saves it to and loads it from the Path key. Static helpers compare paths
 * segment by segment with equals. isParent tests for a parent exactly one level up, and
 * isPathInList does a linear scan for an exact path match.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

///<summary>
///Represents a single element on the AdHoc dialog that is expanded by the user.
///</summary>
public class AdHocExpandedElement implements IDashboardModelObject
{
    ///<internalonly/>
    private ArrayList<String> _path;
    ///<summary>A value indicating the unique identifier of the selected element, from root to that element.
    ///</summary>
    public ArrayList<String> setPath(ArrayList<String> value) { return _path = value; } 
    public ArrayList<String> getPath() { return _path; }
    

    ///<internalonly/>
    public AdHocExpandedElement()
    {
        setPath(new ArrayList<String>());
    }
    
    ///<internalonly/>
    public AdHocExpandedElement(AdHocExpandedElement other)
    {
        
            setPath((ArrayList<String>)CloneListUtils.cloneList(other.getPath(), new ArrayList<String>()));
    }
    
    public AdHocExpandedElement(HashMap json)
    {
        
            setPath(JsonUtility.loadStringList(json, "Path"));
    }
    ///<internalonly/>
    public AdHocExpandedElement(ArrayList<String> path)
    {
        
        
        // Stores the caller's list reference, so later changes to that list show up in this
        // element.
        setPath(path);
    }
    ///<internalonly/>
    public Object clone()
    {
        return new AdHocExpandedElement(this);
    }
    ///<internalonly/>
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        
        JsonUtility.saveStringList(json, "Path", getPath());
        
        return json;
    }
    ///<internalonly/>
    public static AdHocExpandedElement fromJson(HashMap json)
    {
        return new AdHocExpandedElement(json);
    }


    private static boolean isSamePath(ArrayList<String> path1, ArrayList<String> path2)
    {
        // Needs equal sizes and every segment matching. For example, [a,b] against [a,b] is true,
        // and [a] against [a,b] is false.
        return (path1.size() == path2.size()) && compareSegments(path1, path2, path1.size());
    }

    public static boolean isParent(ArrayList<String> path, ArrayList<String> parent)
    {
        // The parent must be exactly one segment shorter. Path [a,b,c] has the parent [a,b], but
        // neither the grandparent [a] nor itself.
        if (path.size() != parent.size() + 1)
            return false;

        return compareSegments(path, parent, parent.size());
    }

    public static boolean compareSegments(ArrayList<String> path1, ArrayList<String> path2, int segments)
    {
        // This guard keeps get(i) in range, so asking for more segments than either list holds
        // returns false instead of throwing. Zero segments returns true.
        if (path1.size() < segments || path2.size() < segments)
            return false;

        for (int i = 0; i < segments; i++) {
            if (!path1.get(i).equals(path2.get(i)))
                return false;
        }
        return true;
    }

    public static boolean isPathInList(ArrayList<AdHocExpandedElement> list, AdHocExpandedElement e)
    {
        // Returns at the first match, and returns false for an empty list.
        for (int i = 0; i < list.size(); i++)
        {
            if (isSamePath(e.getPath(), list.get(i).getPath()))
                return true;
        }
        return false;
    }
}
