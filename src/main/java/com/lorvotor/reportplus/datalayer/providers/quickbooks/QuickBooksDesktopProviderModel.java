/*
 * Reads and writes the properties of a QuickBooks Desktop data source: an item's "entity" and the
 * company file path under "file". setFile also sets the description and anonymous authentication,
 * then recomputes the id. isReport tells report entities by the suffix of their name.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.api.BaseProviderModel;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class QuickBooksDesktopProviderModel extends BaseProviderModel {

    @SuppressWarnings("WeakerAccess")
    public QuickBooksDesktopProviderModel() {
        super(ProviderKeys.quickBooksDesktopProviderKey);
    }

    private static String ENTITY_PROPERTY = "entity";
    public static String quickBooksAllReportsGroupId = "GROUP-ALL-REPORTS";

    public static String entity(BaseDataSourceItem dataSourceItem) {
        return (String)dataSourceItem.getProperties().getObjectValue(ENTITY_PROPERTY);
    }

    public String dataSourceSelectorSubtitle(BaseDataSource datasource) {
        return (String)datasource.getProperties().getObjectValue("file");
    }

    public static void setFile(BaseDataSource datasource, String o) {
        // The description is the last backslash-separated part of the path. For example
        // "C:\Books\acme.qbw" gives "acme.qbw", and a path with no backslash gives the whole
        // string.
        String[] pathComps = NativeStringUtility.split(o,"\\");
        datasource.setDescription(pathComps[pathComps.length-1]);
        datasource.getProperties().setObjectValue("file", o);
        datasource.getProperties().setBoolValue(EngineConstants.useAnonymousAuthentication, true);
        // The id is computed last, from the data source after its file, description and flag are
        // set.
        datasource.setId(DashboardModelUtils.getNonCanonicalUniqueDataSourceIdentifier(datasource));
    }

    public static String file(BaseDataSource dataSource ) {
        return (String)dataSource.getProperties().getObjectValue("file");
    }

    /**
     * For example "ProfitAndLossReport" gives true and "Customer" gives false.
     */
    public static boolean isReport(String entity) {
        return NativeStringUtility.endsWith(entity, "Report");
    }
}
