/*
 * Holds the provider's constants and static helpers that read and write its settings in property
 * bags: tenant subdomain, account id, display name and object type. The tenant subdomain forms the
 * OAuth authorize and token endpoints that getGenericOAuthConfiguration returns. Factory methods
 * build three levels of metadata: a root data-source container, account items keyed by account id,
 * and object-type items keyed by object type. Each metadata factory has a matching DataSourceItem
 * builder that stores the property its id is later read from.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.api.BaseProviderModel;
import com.lorvotor.reportplus.datalayer.api.GenericOAuthConfiguration;
import com.lorvotor.reportplus.datalayer.api.IGenericOAuthConfigurableProvider;
import com.lorvotor.reportplus.datalayer.api.IProviderBaseDataSource;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class SalesForceMarketingCloudProviderModel extends BaseProviderModel implements IProviderBaseDataSource, IGenericOAuthConfigurableProvider {
    public static String smcAccountItemType = "TYPE-ACCOUNT";
    public static String smcObjectItemType = "TYPE-OBJECT";
    public static String smcAccountGroupId = "GROUP-ACCOUNT";
    public static String smcObjectGroupId = "GROUP-OBJECT";
    /**
     * Property keys under which the tenant subdomain and the object type are stored in property
     * bags.
     */
    public static String smcTenantSubdomainPropertyName = "TenantSubdomain";
    public static String smcObjectTypePropertyName = "ObjectType";
    /**
     * Object-type strings. Send and TriggeredSend are the roots that the provider keys its
     * sub-provider lists and date fields by.
     */
    public static String ENTITY_SEND = "Send";
    public static String ENTITY_TRIGGERED_SEND = "TriggeredSend";
    public static String ENTITY_TRIGGERED_SEND_DEFINITION = "TriggeredSendDefinition";
    public static String ENTITY_TRIGGERED_SEND_SUMMARY = "TriggeredSendSummary";
    public static String ENTITY_LINK_SEND = "LinkSend";
    public static String ENTITY_EMAIL = "Email";

    public SalesForceMarketingCloudProviderModel() {
        super(ProviderKeys.salesForceMarketingCloudProviderKey);
    }

    /**
     * Both values are needed. For example, name "Sales" and id "42" give "Sales (42)". If either
     * one is null, the result is null.
     */
    public String dataSourceSelectorSubtitle(BaseDataSource ds) {
        String accountName = getAccountName(ds);
        String accountId = getAccountId(ds);
        if ( accountName != null && accountId != null ) {
            return accountName + " (" + accountId + ")";
        }

        return null;
    }

    public CloudProviderType getCloudProviderType() {
        return CloudProviderType.SALES_FORCE_MARKETING_CLOUD;
    }

    /**
     * Returns null for every token state. The account id is read from data-source properties by
     * getAccountId.
     */
    public String accountId(TokenState tokenState) {
        return null;
    }

    /**
     * The account id is copied only when the item has one, so otherwise any value already on the
     * target stays. The display name is always written, even when it is null.
     */
    public static void copyProperties(MetadataItem fromMetadataItem, BaseDataSource toDS) {
        String accountId = ( String )fromMetadataItem.getDataSourceItem().getProperties().getObjectValue(EngineConstants.accountIdPropertyName);
        if ( accountId != null ) {
            toDS.getProperties().setObjectValue(EngineConstants.accountIdPropertyName, accountId);
        }
        toDS.getProperties().setObjectValue(EngineConstants.displayNamePropertyName, fromMetadataItem.getDisplayName());
    }

    /**
     * A null key gives false instead of throwing.
     */
    public static boolean isSalesForceMarketingCloud(String providerKey) {
        return ( providerKey != null && providerKey.equals(ProviderKeys.salesForceMarketingCloudProviderKey) );
    }

    /**
     * The subdomain is placed into the host name. If it is unset, Java string concatenation
     * inserts the text "null".
     */
    public static String buildOAuthAuthenticateUrl(BaseDataSource ds) {
        return "https://" + getTenantSubdomain(ds) + ".auth.marketingcloudapis.com/v2/authorize";
    }

    public static String buildOAuthTokenUrl(BaseDataSource ds) {
        return "https://" + getTenantSubdomain(ds) + ".auth.marketingcloudapis.com/v2/token";
    }

    class GetGenericOAuthConfigurationState {
        public BaseDataSource ds;
    }

    /**
     * The anonymous object is invoked at once, so the configuration is built synchronously from
     * ds.
     */
    public GenericOAuthConfiguration getGenericOAuthConfiguration(BaseDataSource ds) {
        final GetGenericOAuthConfigurationState state = new GetGenericOAuthConfigurationState();

        state.ds = ds;
        return new Object() {
            public GenericOAuthConfiguration invoke() {
                GenericOAuthConfiguration ret = new GenericOAuthConfiguration();
                ret.setAuthenticateUrl(buildOAuthAuthenticateUrl(state.ds));
                ret.setTokenUrl(buildOAuthTokenUrl(state.ds));
                return ret;
            }
        }.invoke();
    }

    public static String getTenantSubdomain(BaseDataSource ds) {
        return ( String )ds.getProperties().getObjectValue(smcTenantSubdomainPropertyName);
    }

    public static void setTenantSubdomain(BaseDataSource ds, String value) {
        ds.getProperties().setObjectValue(smcTenantSubdomainPropertyName, value);
    }

    /**
     * Tests only whether the key is present, not the value stored under it.
     */
    public static boolean hasAccountId(BaseDataSource ds) {
        return ds.getProperties().containsKey(EngineConstants.accountIdPropertyName);
    }

    /**
     * Writes to an item's properties. copyProperties later carries the value over to a data
     * source, where getAccountId reads it.
     */
    public static void setAccountId(BaseDataSourceItem dsItem, String value) {
        dsItem.getProperties().setObjectValue(EngineConstants.accountIdPropertyName, value);
    }

    public static String getAccountId(BaseDataSource ds) {
        return ( String )ds.getProperties().getObjectValue(EngineConstants.accountIdPropertyName);
    }

    public static String getAccountName(BaseDataSource ds) {
        return ( String )ds.getProperties().getObjectValue(EngineConstants.displayNamePropertyName);
    }

    public static void setObjectType(BaseDataSourceItem dsItem, String value) {
        dsItem.getProperties().setObjectValue(smcObjectTypePropertyName, value);
    }

    public static String getObjectType(BaseDataSourceItem dsItem) {
        return ( String )dsItem.getProperties().getObjectValue(smcObjectTypePropertyName);
    }

    /**
     * Top container for the tree. It has no item and no data of its own, and takes its id and
     * display name from the data source.
     */
    public static MetadataItem createRootMetadataItem(BaseDataSource ds) {
        MetadataItem root = new MetadataItem();
        root.setDataSource(ds);
        root.setDataSourceItem(null);
        root.setDisplayName(ds.getDescription());
        root.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
        root.setHasData(false);
        root.setHasResource(false);
        root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
        root.setId(ds.getId());
        root.setIsContainer(true);
        root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
        return root;
    }

    /**
     * An account leaf with data. Its id is the accountId property that createAccountDataSourceItem
     * stores.
     */
    public static MetadataItem createAccountMetadataItem(BaseDataSource ds, BaseDataSourceItem dsItem) {
        MetadataItem item = new MetadataItem();
        item.setDataSource(ds);
        item.setDataSourceItem(dsItem);
        item.setDisplayName(dsItem.getTitle());
        item.setGroupId(smcAccountGroupId);
        item.setHasData(true);
        item.setHasResource(false);
        item.setIconId(smcAccountItemType);
        item.setId(( String )dsItem.getProperties().getObjectValue(EngineConstants.accountIdPropertyName));
        item.setIsContainer(false);
        item.setItemType(smcAccountItemType);
        return item;
    }

    /**
     * An object-type leaf. Its id is the item id, which createObjectTypeDataSourceItem sets to the
     * object type.
     */
    public static MetadataItem createObjectTypeMetadataItem(BaseDataSource ds, BaseDataSourceItem dsItem) {
        MetadataItem item = new MetadataItem();
        item.setDataSource(ds);
        item.setDataSourceItem(dsItem);
        item.setDisplayName(dsItem.getTitle());
        item.setGroupId(smcObjectGroupId);
        item.setHasData(true);
        item.setHasResource(false);
        item.setIconId(smcObjectItemType);
        item.setId(dsItem.getId());
        item.setIsContainer(false);
        item.setItemType(smcObjectItemType);
        return item;
    }

    /**
     * The title falls back to the id when the name is null or empty. For example, ("42", "") gives
     * title "42". The id is also stored as the accountId property, which createAccountMetadataItem
     * and copyProperties read.
     */
    public static DataSourceItem createAccountDataSourceItem(BaseDataSource ds, String accountId, String accountName) {
        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(accountId);
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(true);
        if ( accountName != null && accountName.length() > 0 ) {
            dsItem.setTitle(accountName);
        } else {
            dsItem.setTitle(accountId);
        }
        dsItem.setDataSourceId(ds.getId());
        setAccountId(dsItem, accountId);
        return dsItem;
    }

    /**
     * Unlike account items, these report no tabular data. The object type is stored both as the id
     * and as the ObjectType property, and getObjectType reads the property back for the provider's
     * grouping.
     */
    public static DataSourceItem createObjectTypeDataSourceItem(BaseDataSource ds, String objectType, String displayName) {
        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(objectType);
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(false);
        dsItem.setTitle(displayName);
        dsItem.setDataSourceId(ds.getId());
        setObjectType(dsItem, objectType);
        return dsItem;
    }
}


// kate: indent-width 4;
