/*
 * Static helpers: deserializes the "linkedin-commons.json" resource into a HashMap, builds the
 * converter prototype map, and wraps it with a start-and-count pagination object in a
 * custom-parameter map.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.json.UnixTimeValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiStartAndCountPagination;

import java.util.HashMap;

public class LinkedInCommons
{
    public static HashMap getJson()
    {
        // The resource is located relative to LinkedInEntityProvider, not to this class.
        String commonsJsonStr = NativeConnectorsUtility.loadResource(LinkedInEntityProvider.class, "linkedin-commons.json");
        return NativeJSONUtility.deserialize(commonsJsonStr);
    }
	public static HashMap getPrototypes()
	{
		// A new map with new converter instances is built on every call, so callers never share
		// prototypes.
		HashMap protos = new HashMap();
		protos.put("id-value-converter", new LinkedInIdValueConverter());
		protos.put("urn-value-converter", new LinkedInUrnValueConverter());
		protos.put("array-value-converter", new LinkedInArrayValueConverter());
		protos.put("unix-time-value-converter", new UnixTimeValueConverter());
		protos.put("unix-time-value-converter", new UnixTimeValueConverter());
		protos.put("creative-variables-value-converter", new LinkedInCreativeVariableValueConverter());
		return protos;
	}
	
	public static HashMap getCustomParams()
	{
		HashMap customParams = new HashMap();
		// Prototypes are nested under "configurationExtensionsPrototypes", and the pagination
		// object under "start-and-count".
		customParams.put("configurationExtensionsPrototypes", getPrototypes());
		customParams.put("start-and-count", new RestApiStartAndCountPagination());
		return customParams;
	}
}
