/*
 * Sets up the email entity provider on a REST configuration read from the
 * salesforceMarketingCloud-Email JSON resource. createConfiguration builds that configuration
 * before the superclass constructor runs, registering one query body builder as an extension
 * prototype. The same builder is shared with a pagination object, which is added both as a request
 * preparer and as a request processor.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.SalesForceOAuthProvider;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.SimpleXmlaHierarchyHelper;

import java.util.HashMap;

public class SalesForceMarketingCloudEmailProvider extends SimpleXmlaHierarchyHelper
{
    private static final String EMAIL_TITLE = "Email";

    public SalesForceMarketingCloudEmailProvider()
    {
        super(createConfiguration(), SalesForceMarketingCloudProviderModel.ENTITY_EMAIL, EMAIL_TITLE, null, "email.LegacyID", new HashMap());
    }

    /**
     * Static because it is called inside the super(...) argument list, before the instance exists.
     */
    private static RestApiConfiguration createConfiguration()
    {
        HashMap protos = new HashMap();
    
        SalesForceMarketingCloudQueryBodyBuilder queryBodyBuilder = new SalesForceMarketingCloudQueryBodyBuilder();
    
        protos.put("query-body-builder", queryBodyBuilder);
        HashMap customParams = new HashMap();
        customParams.put("configurationExtensionsPrototypes", protos);
    
        HashMap json = RestApiConfiguration.readJson(SalesForceMarketingCloudEmailProvider.class, "salesforceMarketingCloud-Email");
    
        RestApiConfiguration configuration = new RestApiConfiguration(json, customParams, new SalesForceOAuthProvider(null));
    
        SalesForceMarketingCloudRestApiPagination pagination = new SalesForceMarketingCloudRestApiPagination(queryBodyBuilder);
        configuration.getPreparers().add(pagination);
        configuration.getRequestProcessors().add(pagination);    
    
        return configuration;
    }
}
