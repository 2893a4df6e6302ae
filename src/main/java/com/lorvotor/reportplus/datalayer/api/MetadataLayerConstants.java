/*
 * Groups string constants: four metadata item type codes and eight provider group ids.
 */
package com.lorvotor.reportplus.datalayer.api;

public class MetadataLayerConstants {
    /**
     * Only the text counts for any comparison against these, so changing a value changes what that
     * comparison matches.
     */
    public final static String ProviderMetadataItemType = "METADATA-ITEM-TYPE-PROVIDER";
    public final static String DataSourceMetadataItemType = "METADATA-ITEM-TYPE-DATASOURCE";
    public final static String ResourcesFolderMetadataItemType = "METADATA-ITEM-TYPE-FOLDER";
    public final static String ResourceFileMetadataItemType = "METADATA-ITEM-TYPE-FILE";

    // Supported GroupId for DataProviders
    public final static String ProvidersGroupContentManagers = "GROUP-CONTENT-MANAGERS";
    public final static String ProvidersGroupCustomerRelationshipManagers = "GROUP-CUSTOMER-RELATIONSHIP-MANAGERS";
    public final static String ProvidersGroupDataStores = "GROUP-DATASTORES";
    public final static String ProvidersGroupEntities = "GROUP-ENTITIES";
    public final static String ProvidersGroupSocialNetworks = "GROUP-SOCIAL-NETWORKS";
    public final static String ProvidersGroupWebAnalytics = "GROUP-WEB-ANALYTICS";
    public final static String ProvidersGroupOthers = "GROUP-OTHERS";
    public final static String ProvidersGroupMultipleDatasources = "GROUP-MULTIPLE-DATASOURCES";
}
