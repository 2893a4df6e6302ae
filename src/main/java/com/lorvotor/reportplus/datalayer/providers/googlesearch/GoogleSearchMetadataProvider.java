/*
 * Lists the sites of the search provider by configuring the generic REST-API metadata provider.
 * Its settings come from the bundled "googlesearch-sites.json" resource, the site URL property and
 * a Google OAuth provider. The returned metadata is marked multidimensional and placed in a fixed
 * group. Child items whose permission level is "siteUnverifiedUser" are hidden. Errors pass
 * through GoogleSearchApiHelper before the base class handles them.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.GoogleOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.Configuration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfigurableMetadataProvider;

import java.util.HashMap;

public class GoogleSearchMetadataProvider extends RestApiConfigurableMetadataProvider {
    public GoogleSearchMetadataProvider() {
        super(ProviderKeys.googleSearchProviderKey, createConfiguration());
    }
    
    /**
     * Static because it runs inside the super(...) call, before the instance exists.
     */
    private static Configuration createConfiguration(){
        String cfgJsonStr = NativeConnectorsUtility.loadResource(GoogleSearchMetadataProvider.class, "googlesearch-sites.json");
        HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
        
        Configuration cfg = new Configuration(
                GoogleSearchProviderModel.SITE_URL_PROPERTY, 
                cfgJson, 
                new GoogleOAuthProvider(null, CloudProviderType.GOOGLE_SEARCH));
        cfg.setIsXmlaPretender(true);
        return cfg;
    }
                
    @Override
    public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
        ProviderMetadata metadata = super.getProviderMetadata(context);
        metadata.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");     
        metadata.setIsMultidimensional(true);               
        return metadata;
    }
    
    @Override
    protected boolean isValidChildren(MetadataItem mi) {
        String permissionLevel = (String) mi.getProperties().getObjectValue(GoogleSearchProviderModel.PERMISSION_LEVEL_PROPERTY);
        // Every child item is expected to carry the permission level property; only the
        // unverified-user level is rejected.
        return !permissionLevel.equals("siteUnverifiedUser");
    }
    
    @Override
    protected void interceptError(ReportPlusError e, DataLayerErrorBlock errorHandler) {
        // The helper's rewritten error, not the original, is what the base class and the error
        // handler see.
        e = new GoogleSearchApiHelper().processError(e);
        super.interceptError(e, errorHandler);
    }
}
