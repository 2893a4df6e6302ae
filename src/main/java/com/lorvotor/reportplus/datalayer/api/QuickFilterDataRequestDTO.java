/*
 * Builds a quick filter data request by rewriting the client JSON keys into the shape
 * QuickFilterDataRequest reads. Request fields are capitalized, selectedWidget becomes Widget, and
 * the filter context keys go under Context.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.datalayer.QuickFilterDataRequest;

import java.util.HashMap;

public class QuickFilterDataRequestDTO extends QuickFilterDataRequest implements IJSONDeserializable {

    // DTO object for loading newer json data
    public QuickFilterDataRequestDTO(HashMap json) {
        super(QuickFilterDataRequestDTO.transform(json));
    }
    
    private static HashMap transform(HashMap json)
    {
        DTOUtil.capitalize(json, "quickFilter");
        DTOUtil.capitalize(json, "searchTerm");
        DTOUtil.capitalize(json, "xmlaQuickFilter");
        DTOUtil.capitalize(json, "valueToExpand");
        DTOUtil.rename(json, "selectedWidget", "Widget");
        DTOUtil.capitalize(json, "quickFilterName");
        
        // The renames into Context paths come after dataSources is moved to Context, the same
        // order used by the widget and field requests.
        DTOUtil.move(json, "dataSources", "Context", true);
        DTOUtil.rename(json, "globalDateFilter", new String[] { "Context", "DateGlobalFilter" });
        DTOUtil.rename(json, "globalFilters", new String[] { "Context", "GlobalFiltersContext" });
        DTOUtil.rename(json, "quickFilters", new String[] { "Context", "QuickFiltersContext" });
        
        
        return json;
    }
    
}
