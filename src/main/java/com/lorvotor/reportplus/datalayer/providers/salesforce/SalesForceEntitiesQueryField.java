/*
 * Describes a queried field as a name plus an optional list of path segments that lead to it.
 * entitiesQueryFieldFromFieldRef splits a dotted reference into those parts, and getAbsolutePath
 * joins them back with dots.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import com.lorvotor.controls.NativeStringUtility;

import java.util.ArrayList;

public class SalesForceEntitiesQueryField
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

	private java.util.ArrayList _path;
	public java.util.ArrayList setPath(java.util.ArrayList value)
	{
		_path = value;
		return value;
	}

	public java.util.ArrayList getPath()
	{
		return _path;
	}

	/**
	 * A new field starts with an empty path, which getAbsolutePath treats like a null one.
	 */
	public SalesForceEntitiesQueryField()
	{
		this.setPath(new ArrayList<String>());
	}

	public String getAbsolutePath()
	{
		// a field without path segments may carry a null path (see entitiesQueryFieldFromFieldRef)
		if (this.getPath() != null && this.getPath().size() > 0)
		{
			// With a path of ["Account", "Owner"] and name "Name", the loop builds "Account.Owner"
			// and the final step adds ".Name".
			String absolutePath = "";
			for (int i = 0; i < this.getPath().size(); i++)
			{
				boolean useDot = absolutePath.length() > 0;
				String currentPath = (String)this.getPath().get(i);
				if (useDot)
				{
					absolutePath = absolutePath + "." + currentPath;
				}
				else
				{
					absolutePath = absolutePath + currentPath;
				}
			}
			absolutePath = absolutePath + "." + this.getName();
			return absolutePath;
		}
		else
		{
			return this.getName();
		}
	}

	public static SalesForceEntitiesQueryField entitiesQueryFieldFromFieldRef(String fieldId)
	{
		// For "Account.Owner.Name", the last component "Name" becomes the name and "Account",
		// "Owner" become the path; a reference with no dot gives just a name.
		String[] comps = NativeStringUtility.split(fieldId, ".");
		String name = comps[comps.length - 1];
		ArrayList entitiesPath = new ArrayList();
		for (int i = 0; i < comps.length - 1; i++)
		{
			entitiesPath.add(comps[i]);
		}

		SalesForceEntitiesQueryField entitiesQueryField = new SalesForceEntitiesQueryField();
		entitiesQueryField.setName(name);
		// An empty path is stored as null rather than as an empty list.
		entitiesQueryField.setPath(entitiesPath.size() > 0 ? entitiesPath : null);
		return entitiesQueryField;
	}
}
