/*
 * Collects the fields to request in a SharePoint REST query and builds, in step, the JSON mapping
 * used to read them back. Each add method first filters the property through shouldSkipProperty.
 * It then appends a select path, plus an expansion for expanded fields, and registers a
 * JSONProperty in the mapping. getSelectValue and getExpandValue finally join the collected paths
 * with commas for the query.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPathElement;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPropertiesMapping;
import com.lorvotor.reportplus.datalayer.providers.json.JSONProperty;

import java.util.ArrayList;

public class SharePointRequestProperties
{
	private JSONPropertiesMapping _mapping;

	private JSONPropertiesMapping setMapping(JSONPropertiesMapping value)
	{
		_mapping = value;
		return value;
	}

	public JSONPropertiesMapping getMapping()
	{
		return _mapping;
	}

	private ArrayList _pagingFields;

	public ArrayList setPagingFields(ArrayList value)
	{
		_pagingFields = value;
		return value;
	}

	public ArrayList getPagingFields()
	{
		return _pagingFields;
	}

	/**
	 * expansions holds each expansion name at most once; a null or empty selectedFields list means
	 * every property is accepted.
	 */
	private ArrayList<String> selectPaths;
	private ArrayList<String> expansions;
	private ArrayList<String> selectedFields;

	// constructor
	public SharePointRequestProperties(ArrayList<String> selectedFields)
	{
		this.selectedFields = selectedFields;

		this.setMapping(new JSONPropertiesMapping());
		selectPaths = new ArrayList<String>();
		expansions = new ArrayList<String>();

	}

	/**
	 * The name doubles as the JSON path element; this returns null when the field is not selected
	 * or is already mapped.
	 */
	public JSONProperty addRegularProperty(String name, DashboardDataType type)
	{
		if (selectedFields != null)
		{
			if (selectedFields.size() > 0)
			{
				if (!EngineUtility.stringListContains(selectedFields, name))
				{
					return null;
				}
			}
		}

		return addRegularProperty(name, name, type);
	}

	public JSONProperty addRegularProperty(String pathElement, String name, DashboardDataType type)
	{
		if (shouldSkipProperty(name))
		{
			return null;
		}

		selectPaths.add(pathElement);
		return this.getMapping().addProperty(name, pathElement, type);
	}

	/**
	 * Example: expansion "Author", pathElement "Title" and propertyName "AuthorTitle" add
	 * "Author/Title" to the select list and "Author" to the expansions once, and map AuthorTitle
	 * to the path Author then Title.
	 */
	public JSONProperty addExpandedProperty(String expansion, String pathElement, String propertyName, DashboardDataType type)
	{
		if (shouldSkipProperty(propertyName))
		{
			return null;
		}

		selectPaths.add((expansion + "/" + pathElement));
		if (!EngineUtility.stringListContains(expansions, expansion))
		{
			expansions.add(expansion);
		}

		ArrayList propertyPath = new ArrayList();
		propertyPath.add(new JSONPathElement(expansion));
		propertyPath.add(new JSONPathElement(pathElement));
		return this.getMapping().addPathProperty(propertyPath, propertyName, false, type);
	}

	public JSONProperty addPeopleRegularProperty(boolean verbose, String propertyName, DashboardDataType type)
	{
		return addPeopleExpandedProperty(verbose, propertyName, propertyName, type);
	}

	/**
	 * The select list gets pathElement, while the filter and the mapping use propertyName. The
	 * mapped path is Cells, then an element built from "Key" and pathElement (nested under an
	 * extra results level when verbose), then Value.
	 */
	public JSONProperty addPeopleExpandedProperty(boolean verbose, String pathElement, String propertyName, DashboardDataType type)
	{

		if (shouldSkipProperty(propertyName))
		{
			return null;
		}

		selectPaths.add(pathElement);

		ArrayList propertyPath = new ArrayList();
		if (verbose)
		{
			propertyPath.add(new JSONPathElement("Cells"));
			propertyPath.add(new JSONPathElement("results", "Key", pathElement));
		}
		else
		{
			propertyPath.add(new JSONPathElement("Cells", "Key", pathElement));
		}

		propertyPath.add(new JSONPathElement("Value"));
		return this.getMapping().addPathProperty(propertyPath, propertyName, false, type);
	}

	public String getSelectValue()
	{
		return EngineUtility.stringListToString(selectPaths, ",", null, null);
	}

	public String getExpandValue()
	{
		return EngineUtility.stringListToString(expansions, ",", null, null);
	}

	/**
	 * A property is skipped when a non-empty selectedFields list omits its name, or when the
	 * mapping already has a property of that name. The second check keeps a repeated add from
	 * appending a second select path.
	 */
	private boolean shouldSkipProperty(String name)
	{
		if (selectedFields != null)
		{
			if (selectedFields.size() > 0)
			{
				if (!EngineUtility.stringListContains(selectedFields, name))
				{
					return true;
				}
			}
		}

		if (this.getMapping().containsProperty(name))
		{
			return true;
		}

		return false;
	}
}
