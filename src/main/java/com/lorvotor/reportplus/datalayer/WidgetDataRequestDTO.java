/*
 * Builds a widget data request from a client JSON map. It first rewrites the map's keys into the
 * shape the WidgetDataRequest constructor reads, then applies a cache override and visualization
 * migration. toJson runs the reverse mapping, so the serialized form uses the client key names
 * again.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.dashboardmodel.IJSONSerializable;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.api.DTOUtil;

import java.util.Calendar;
import java.util.HashMap;

public class WidgetDataRequestDTO extends WidgetDataRequest implements IJSONDeserializable, IJSONSerializable {

    public WidgetDataRequestDTO(Widget widget, WidgetContext context, RequestCacheSettings cacheSettings) {
        super(widget, context, cacheSettings);
    }
	
	public WidgetDataRequestDTO(HashMap json) {
		// transform runs before the base constructor, so it has to be static. It returns the same
		// map it was given, so the caller's map ends up holding the rewritten keys.
		super(WidgetDataRequestDTO.transform(json));
		
		// This comes after super because the cache settings only exist once the base is built.
		// Setting the current time as the floor rejects any cached result stamped earlier.
		if (JsonUtility.loadBool(json, "refresh"))
		{
			// this will force this request to not rely on cache for getting data:
			getCacheSettings().setNotOlderThan(Calendar.getInstance());
		}
		
		// Migration runs last, on the widget the base constructor built from the transformed map.
		DashboardModelUtils.migrateVisualization(this.getWidget());
	}
    
	private static HashMap transform(HashMap json)
	{		
		DTOUtil.move(json, "dataSources", "Context", true);
		DTOUtil.rename(json, "timezone", new String[] { "Context", "UserTimeZone" });
		DTOUtil.rename(json, "globalDateFilter", new String[] { "Context", "DateGlobalFilter" });
		DTOUtil.rename(json, "globalFilters", new String[] { "Context", "GlobalFiltersContext" });
		DTOUtil.rename(json, "quickFilters", new String[] { "Context", "QuickFiltersContext" });
		DTOUtil.rename(json, "selectedWidget", "Widget");
		DTOUtil.capitalize(json, "maxRows");
		DTOUtil.capitalize(json, "maxCells");
        
		return json;
	}
    
	// maps the serialized request back to the client-side key names
	@Override
	public HashMap toJson()
	{
		HashMap dict = super.toJson();
		// Without a Context entry, the filter and data source keys are not restored. Example:
		// {Context:{DataSources:d, GlobalFiltersContext:g}, MaxRows:100} becomes {dataSources:d,
		// globalFilters:g, quickFilters:null, maxRows:100} plus selectedWidget. globalDateFilter
		// is added only when present; the other three are put even when null.
		if (dict.containsKey("Context"))
        {
            HashMap context = (HashMap)dict.get("Context");
            dict.remove("Context");
            dict.put("dataSources", context.get("DataSources"));
            if (context.containsKey("DateGlobalFilter"))
            	dict.put("globalDateFilter", context.get("DateGlobalFilter"));
            dict.put("globalFilters", context.get("GlobalFiltersContext"));
            dict.put("quickFilters", context.get("QuickFiltersContext"));
        }
		
        dict.put("selectedWidget", dict.get("Widget"));
        if (dict.containsKey("MaxRows"))
        {
        	dict.put("maxRows", dict.get("MaxRows"));
        	dict.remove("MaxRows");
        }
        if (dict.containsKey("MaxCells"))
        {
        	dict.put("maxCells", dict.get("MaxCells"));
        	dict.remove("MaxCells");
        }
		
        return dict;
	}

	
}
