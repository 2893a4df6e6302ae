/*
 * Sets up an Instagram media data source on the shared REST-API hierarchy helper. Its
 * configuration merges two bundled JSON definitions, adds time-window pagination as a custom
 * object, and uses an Instagram OAuth provider. Column selection and filters are always reported
 * as unsupported.
 */
package com.lorvotor.reportplus.datalayer.providers.instagram;

import com.lorvotor.controls.InstagramOAuthProvider;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.SimpleXmlaHierarchyHelper;

import java.util.HashMap;

public class InstagramMediaDataProvider extends SimpleXmlaHierarchyHelper {
  public InstagramMediaDataProvider() {
    super(createConfiguration(),
          "media",
          "Media",
          "m.timestamp",
          null,
          new HashMap());
  }
  
    private static RestApiConfiguration createConfiguration()
    {
        HashMap customParams = new HashMap();
        // The pagination instance is handed in beside the JSON under this key, so the
        // configuration gets it as a ready object rather than from JSON text.
        customParams.put("instagram-next-page-url", new InstagramTimeBasedPagination());
        HashMap json = RestApiConfiguration.readJson(InstagramMediaDataProvider.class, "instagram-media");
        // The commons definition is read separately and merged into the media definition before
        // the configuration is built from it.
        JsonUtility.merge(json, RestApiConfiguration.readJson(InstagramMediaDataProvider.class, "instagram-commons"));
        return new RestApiConfiguration(json, customParams, new InstagramOAuthProvider(null));
    }

  @Override
  public boolean isColumnSelectionSupported(BaseDataSource ds, 
                                            BaseDataSourceItem dsItem) {
    // Always false, whatever data source or item is passed, so callers can't pick columns for
    // media items.
    return false;
  }
  @Override
  public boolean isFilterSupported(BaseDataSource ds, 
                                   BaseDataSourceItem dsItem, 
                                   Field field, 
                                   Filter filter) {
    // Always false for every field and filter, so no filter is pushed to this provider.
    return false;
  }
}
