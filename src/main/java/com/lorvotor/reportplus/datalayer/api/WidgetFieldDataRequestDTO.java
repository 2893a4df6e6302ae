/*
 * Builds a widget field data request by rewriting client JSON keys for WidgetFieldDataRequest,
 * including renaming filterName to FieldName and selectedWidget to Widget.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;

import java.util.HashMap;

public class WidgetFieldDataRequestDTO extends WidgetFieldDataRequest implements IJSONDeserializable {

	public WidgetFieldDataRequestDTO(HashMap json) {
		super(WidgetFieldDataRequestDTO.transform(json));
	}

	
	private static HashMap transform(HashMap json)
	{
		DTOUtil.move(json, "dataSources", "Context", true);
        // Only the date and global filters are mapped into Context here; a quickFilters key is
        // left untouched.
        DTOUtil.rename(json, "globalDateFilter", new String[] { "Context", "DateGlobalFilter" });
        DTOUtil.rename(json, "globalFilters", new String[] { "Context", "GlobalFiltersContext" });
        DTOUtil.rename(json, "selectedWidget", "Widget");
        DTOUtil.rename(json, "filterName", "FieldName");
        
        DTOUtil.capitalize(json, "isQuickFilter");
        DTOUtil.capitalize(json, "searchTerm");
		
		return json;
	}
}
