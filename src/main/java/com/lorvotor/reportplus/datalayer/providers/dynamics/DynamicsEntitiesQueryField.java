/*
 * Represents a field reference as a name plus a list of path components;
 * entitiesQueryFieldFromFieldRef builds one from a dotted string and getAbsolutePath joins it back
 * into dotted form.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.NativeStringUtility;

import java.util.ArrayList;

public class DynamicsEntitiesQueryField {
    private String _name;
    public String setName(String value){
        _name = value;
        return value;
    }

    public String getName(){ return _name; }

    private ArrayList _path;
    public ArrayList setPath(ArrayList value){
        _path = value;
        return value;
    }

    public ArrayList getPath(){ return _path; }

    public DynamicsEntitiesQueryField(){
		setPath(new ArrayList());
	}

    /**
     * Joins the path components with dots and then appends the name, so path [a, b] with name x
     * gives "a.b.x"; a null or empty path yields the bare name.
     */
    public String getAbsolutePath(){
		if (getPath() != null && getPath().size() > 0){
			String absolutePath = "";
            for(int i = 0;i<getPath().size();i++){
				boolean useDot = absolutePath.length() > 0;
                String currentPath = (String)getPath().get(i);

				if (useDot){
					absolutePath = absolutePath + "." + currentPath;
				}else{
					absolutePath = absolutePath + currentPath;
				}
			}

			absolutePath = absolutePath + "." + getName();
			return absolutePath;
		}

		return getName();
	}

    // Splits a dotted field reference into the entity path and the field name.
    public static DynamicsEntitiesQueryField entitiesQueryFieldFromFieldRef(String fieldId){
		String[] comps = NativeStringUtility.split(fieldId, ".");

		String name = comps[comps.length-1];
        ArrayList entitiesPath = new ArrayList();
		for (int i = 0; i < comps.length - 1; i++){
			entitiesPath.add(comps[i]);
		}

        DynamicsEntitiesQueryField entitiesQueryField = new DynamicsEntitiesQueryField();
		entitiesQueryField.setName(name);
		// A reference with no dots stores a null path rather than an empty list, and both
		// getAbsolutePath and DynamicsEntityType.getProperty accept that.
		entitiesQueryField.setPath(entitiesPath.size() > 0 ? entitiesPath : null);

		return entitiesQueryField;
    }
}
