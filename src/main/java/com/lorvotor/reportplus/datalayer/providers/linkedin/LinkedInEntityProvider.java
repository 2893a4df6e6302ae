/*
 * Base provider for LinkedIn entities, built on the generic REST hierarchy helper. Each instance
 * is configured from a per-entity JSON resource merged with common LinkedIn settings, custom
 * parameters and a LinkedIn OAuth provider. A flag set at construction can hide its dimensions. It
 * reports that column selection and filtering are not supported.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.LinkedInOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.SimpleXmlaHierarchyHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkedInEntityProvider extends SimpleXmlaHierarchyHelper {
    /**
     * Fixed at construction; false makes getDimensions report an empty dimension list.
     */
    private boolean _shouldDisplayDimensions;

    public LinkedInEntityProvider(String entityName, String dimensionParent, String idFieldName, HashMap entityToFK, boolean shouldDisplayDimensions) {
        // createConfiguration is static because it must run inside the super call, before this
        // instance exists.
        super(LinkedInEntityProvider.createConfiguration(entityName), entityName, dimensionParent, null, idFieldName, entityToFK);
        this._shouldDisplayDimensions = shouldDisplayDimensions;
    }

    public TaskHandle getDimensions(IDataLayerContext context, BaseXmlaEditorRequest request, boolean skipCache, DataLayerXmlaDimensionListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        if (this._shouldDisplayDimensions) {
            return super.getDimensions(context, request, skipCache, handler, errorHandler);
        } else {
            // The handler runs synchronously with an empty list, and the returned TaskHandle
            // carries no tasks.
            handler.invoke(new ArrayList());
            return new TaskHandle();
        }
    }

    private static RestApiConfiguration createConfiguration(String entityName) {
        // The resource name follows the entity; for example entity "x" loads "linkedin-x.json",
        // found relative to this class.
        String cfgJsonStr = NativeConnectorsUtility.loadResource(LinkedInEntityProvider.class, "linkedin-" + entityName + ".json");

        HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
        // Merges the common LinkedIn JSON with the entity json, which is the map the configuration
        // is then built from.
        JsonUtility.merge(cfgJson, LinkedInCommons.getJson());

        RestApiConfiguration cfg = new RestApiConfiguration(cfgJson, LinkedInCommons.getCustomParams(),
                new LinkedInOAuthProvider(null));

        return cfg;
    }

    /**
     * Returns false for every data source and item, so column selection is never reported as
     * available.
     */
    @Override
    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {
        return false;
    }

    /**
     * Likewise no filter is reported as supported, whatever the field or filter.
     */
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter) {
        return false;
    }
}
