/*
 * Holds the list of model objects that depend on a deleted item and converts that list to and from
 * a JSON map. Reading takes the "values" array and dispatches each entry on its "itemType" tag to
 * the matching model constructor, keeping the results in order. Writing asks each object for its
 * own map, adds the same tag back by testing the object's class, and stores the maps under
 * "values".
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.DashboardElementType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.ServiceAdditionalTable;

import java.util.ArrayList;
import java.util.HashMap;

/**
* Returns the dependencies for a deleted object.
*/
public class DeletionDependenciesResponse implements IJSONDeserializable
{
	/**
	* Gets the dependencies.
	*/
	private ArrayList _dependenciesList;
	/**
	 * Private, so the list is set only by the two constructors; the getter returns this same list
	 * object, so a caller that changes it changes this response.
	 */
	private ArrayList setdependenciesList(ArrayList value)
	{
		_dependenciesList = value;
		return value;
	}

	public ArrayList getdependenciesList()
	{
		return _dependenciesList;
	}
	
	/**
	* Initializes a new instance of the {@link DeletionDependenciesResponse} class.
	* @param depList The dependencies list.
	*/
	public DeletionDependenciesResponse(ArrayList depList)
	{
		setdependenciesList(depList);
	}
	
	/**
	 * Each element must be a HashMap with an "itemType" entry: a non-map throws
	 * ClassCastException, and a missing tag throws NullPointerException from toString. Entries
	 * whose type has no case below are dropped, so the result can be shorter than the input array.
	 */
	private ArrayList parseDependencies(Object[] dependencies)
	{
		ArrayList parsedDependencies = new ArrayList();
		for(int i=0; i < dependencies.length; i++)
		{
			HashMap dict = (HashMap)dependencies[i];
			DashboardElementType type = DashboardEnumDeserialization.readDashboardElementType(dict.get("itemType").toString());
			switch(type)
			{
				case FIELD:
					parsedDependencies.add(new Field(dict));
					break;
				case ADDITIONAL_TABLE:
					parsedDependencies.add(new AdditionalTable(dict));
					break;
				case SERVICE_ADDITIONAL_TABLE:
					parsedDependencies.add(new ServiceAdditionalTable(dict));
					break;
				case BINDING:
					parsedDependencies.add(new Binding(dict));
					break;
				case MEASURE_COLUMN:
					parsedDependencies.add(new MeasureColumnSpec(dict));
					break;
				default:
					break;
			}
		}
		return parsedDependencies;
	}
	
	/**
	 * When "values" is absent the list stays null, and toJson then fails on size(); toJson
	 * therefore needs a response read from JSON that had "values", or one built with a list.
	 */
	public DeletionDependenciesResponse(HashMap json)
	{
		if(JsonUtility.containsKey(json, "values"))
		{
			Object[] values = NativeDataLayerUtility.getJsonObjectArray(json, "values");
			setdependenciesList(parseDependencies(values));
		}
	}
	
	/**
	 * Every item must implement IDashboardModelObject for the cast below. An item whose class
	 * matches none of the tests in the chain is still written, but without an "itemType" tag.
	 */
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		
		Object[] elementList= new Object[getdependenciesList().size()];
		for(int i=0; i<getdependenciesList().size(); i++)
		{
			Object item = getdependenciesList().get(i);
			HashMap dictItem = ((IDashboardModelObject)item).toJson();
            
			if(item instanceof Field)
			{
				dictItem.put("itemType", DashboardEnumSerialization.writeDashboardElementType(DashboardElementType.FIELD));
			}
			else if(item instanceof AdditionalTable)
			{
                dictItem.put("itemType", DashboardEnumSerialization.writeDashboardElementType(DashboardElementType.ADDITIONAL_TABLE));
			}
			else if(item instanceof ServiceAdditionalTable)
			{
                dictItem.put("itemType", DashboardEnumSerialization.writeDashboardElementType(DashboardElementType.SERVICE_ADDITIONAL_TABLE));
			}
			else if(item instanceof Binding)
			{
                dictItem.put("itemType", DashboardEnumSerialization.writeDashboardElementType(DashboardElementType.BINDING));
			}
			else if (item instanceof MeasureColumnSpec)
			{
                dictItem.put("itemType", DashboardEnumSerialization.writeDashboardElementType(DashboardElementType.MEASURE_COLUMN));
			}
    	
			elementList[i] = dictItem;
		}
		// The maps are stored in list order, so reading them back keeps the order of the supported
		// types.
		JsonUtility.saveObjectArray(json, "values", elementList, false);
        	
      
		return json;
	}
}
