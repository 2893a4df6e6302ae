/*
 * Builds a global filter data request from a client JSON map. transform rewrites the keys in place
 * for the GlobalFilterDataRequest constructor, and a true refresh flag then resets the cache floor
 * to the current time.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.datalayer.GlobalFilterDataRequest;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.Calendar;
import java.util.HashMap;

public class GlobalFilterDataRequestDTO extends GlobalFilterDataRequest implements IJSONDeserializable {

    public GlobalFilterDataRequestDTO(HashMap json) {
        super(GlobalFilterDataRequestDTO.transform(json));
        
		if (JsonUtility.loadBool(json, "refresh"))
		{
			// this will force this request to not rely on cache for getting data:
			getCacheSettings().setNotOlderThan(Calendar.getInstance());
		}
    }

    private static HashMap transform(HashMap json)
    {
        DTOUtil.capitalize(json, "globalFilterId");
        DTOUtil.capitalize(json, "returnSelectedValuesOnly");
        DTOUtil.capitalize(json, "searchTerm");
        // Both globalFilters and dataSources are handed to the Context move, whereas the widget
        // request renames its filter keys into Context paths. The other keys here are only
        // capitalized.
        DTOUtil.move(json, "globalFilters", "Context", true);
        DTOUtil.move(json, "dataSources", "Context", true);
        DTOUtil.capitalize(json, "requiredFields");
        DTOUtil.capitalize(json, "expansionPath");
        
        return json;
    }
    
}
