/*
 * A tabular global filter subtype that adds no state of its own. Each constructor hands straight
 * to the base class, clone copies through the copy constructor, and toJson writes the inherited
 * filter fields under this class's type tag.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class HierarchicalGlobalFilter extends TabularGlobalFilter implements IDashboardModelObject
{
	
	public HierarchicalGlobalFilter()
	{
	}
	public HierarchicalGlobalFilter(HierarchicalGlobalFilter other)
	{
		super(other);
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public HierarchicalGlobalFilter(HashMap json)
	{
		super(json);
	}
	
	@Override
	public Object clone() {
		return new HierarchicalGlobalFilter(this);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// getClassTypeName(this) gives the runtime class name, so the map records this subclass
		// rather than the base filter class.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "Id", this.getId());
		JsonUtility.saveObject(json, "Title", this.getTitle());
		JsonUtility.saveBool(json, "IsHidden", this.getIsHidden());
		JsonUtility.saveBool(json, "IsDynamic", this.getIsDynamic());
		JsonUtility.saveBool(json, "AllowMultipleSelection", this.getAllowMultipleSelection());
		JsonUtility.saveBool(json, "AllowEmptySelection", this.getAllowEmptySelection());
		JsonUtility.saveBool(json, "SortByLabel", this.getSortByLabel());
		JsonUtility.saveBool(json, "IsReadOnly", this.getIsReadOnly());
		// SelectedItems is saved as a container and DataSpec as a nested JSON object; the other
		// values are written as plain fields.
		JsonUtility.saveContainer(json, "SelectedItems", this.getSelectedItems());
		JsonUtility.saveObject(json, "MetadataId", this.getMetadataId());
		JsonUtility.saveJsonObject(json, "DataSpec", this.getDataSpec());
		JsonUtility.saveObject(json, "SelectedFieldName", this.getSelectedFieldName());
		JsonUtility.saveObject(json, "CrossFilteringSourceWidgetId", this.getCrossFilteringSourceWidgetId());
		
		return json;
	}
}
