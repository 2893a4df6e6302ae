/*
 * Sets up a hierarchy helper for one Facebook Ads entity and builds its REST API configuration
 * from bundled JSON resources. The entity name picks the per-entity configuration file and is also
 * passed to the base class, with the parent dimension, id field and entity-to-foreign-key map. The
 * provider reports a fixed key. It declares column selection and filtering unsupported, whatever
 * data source, item, field or filter is passed.
 */
package com.lorvotor.reportplus.datalayer.providers.facebook;

import com.lorvotor.controls.FacebookOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.SimpleXmlaHierarchyHelper;

import java.util.HashMap;

public class FacebookAdsEntitiesProvider extends SimpleXmlaHierarchyHelper
{
    public FacebookAdsEntitiesProvider(String entityName, String dimensionParent, String idFieldName, HashMap entityToFK)
    {
        // createConfiguration is static because it must run before the superclass constructor, and
        // no instance state exists yet.
        super(createConfiguration(entityName), entityName, dimensionParent, null, idFieldName, entityToFK);
    }
    
    private static RestApiConfiguration createConfiguration(String entityName)
    {
        String commonsJsonStr = NativeConnectorsUtility.loadResource(FacebookAdsEntitiesProvider.class, "facebook-commons.json");
        HashMap commonsJson = NativeJSONUtility.deserialize(commonsJsonStr);
        
        // For entityName "ads", for example, the resource loaded is facebook-ads.json.
        String cfgJsonStr = NativeConnectorsUtility.loadResource(FacebookAdsEntitiesProvider.class, "facebook-" + entityName + ".json");
        HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
        // Only cfgJson is handed on below, so the merge must leave the combined common and entity
        // settings in it.
        JsonUtility.merge(cfgJson, commonsJson);
        // An empty custom-parameter map is passed, so unlike the insights configuration this one
        // registers no Facebook-specific parameter factories or builders.
        RestApiConfiguration cfg = new RestApiConfiguration(cfgJson, new HashMap(), new FacebookOAuthProvider(null));
         
        return cfg;
    }
    
    public String getProviderKey()
    {
	return "FACEBOOK_ADS_ENTITIES";
    }
    
    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem){ return false; }
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter){ return false; }
}
