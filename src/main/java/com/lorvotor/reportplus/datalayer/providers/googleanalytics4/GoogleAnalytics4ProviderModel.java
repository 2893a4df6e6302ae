/*
 * Describes the GA4 provider to the data layer: its key, its cloud type and several fixed
 * behaviour flags. It also defines the keys under which the account id, property id and property
 * name are stored in a data source item's properties. The static getters and setters read and
 * write those keys, and the metadata provider uses the setters when it builds property items.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.api.BaseProviderModel;
import com.lorvotor.reportplus.datalayer.api.IProviderBaseDataSource;
import com.lorvotor.reportplus.datalayer.api.IProviderNeedsDataSourceItemOnInstantiation;
import com.lorvotor.reportplus.datalayer.api.IXmlaPretenderProviderModel;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class GoogleAnalytics4ProviderModel extends BaseProviderModel implements IProviderBaseDataSource, IXmlaPretenderProviderModel, IProviderNeedsDataSourceItemOnInstantiation {

    /**
     * Item type that the metadata provider assigns to account items and then checks in getChildren
     * to decide that properties should be loaded.
     */
    public static String propertiesItemType = "TYPE-PROPERTIES";
    public static String DATE_FIELD = "date";
    public static String DATE_RANGE_START = "startDate";
    public static String DATE_RANGE_END = "endDate";
    /**
     * Also the id property of the accounts configuration and the name of the account setting
     * descriptor, so all three must stay the same string.
     */
    public static String accountIdProperty = "ga4AccountId";
    public static String propertyIdProperty = "PropertyId";
    public static String propertyNameProperty = "PropertyName";

    public GoogleAnalytics4ProviderModel() {
        super(ProviderKeys.googleAnalytics4ProviderKey);
    }

    public String dataSourceSelectorSubtitle(BaseDataSource datasource) {
        // Reads the engine's shared account id key from the data source, not accountIdProperty.
        return (String) datasource.getProperties().getObjectValue(EngineConstants.accountIdPropertyName);
    }

    public CloudProviderType getCloudProviderType() {
        return CloudProviderType.GOOGLE_ANALYTICS4;
    }

    public String accountId(TokenState tokenState) {
        // The account is identified by the token user's email, and the result is null when the
        // token carries no user info.
        return tokenState.getUserInfo() == null ? null : tokenState.getUserInfo().getEmail();
    }

    public boolean getIsDateFilterMandatory() {
        return true;
    }

    public boolean getDisableXmlaMeasuresDefaultGroup() {
        return false;
    }

    public boolean isDateField(String fieldName) {
        // Exact, case-sensitive comparison with "date"; a null fieldName throws.
        return fieldName.equals(GoogleAnalytics4ProviderModel.DATE_FIELD);
    }

    public boolean getAllowsUpdateWidgetWhenChangingDataSource() {
        return true;
    }


    /**
     * These helpers cast the stored value to String, so a non-String stored under these keys fails
     * on read.
     */
    public static String getAccountId(BaseDataSourceItem dsi) {
        return (String)dsi.getProperties().getObjectValue(accountIdProperty);
    }
    public static void setAccountId(BaseDataSourceItem dsi, String accountId) {
        dsi.getProperties().setObjectValue(accountIdProperty, accountId);
    }

    public static String getPropertyId(BaseDataSourceItem dsi) {
        return (String)dsi.getProperties().getObjectValue(propertyIdProperty);
    }
    public static void setPropertyId(BaseDataSourceItem dsi, String propertyId) {
        dsi.getProperties().setObjectValue(propertyIdProperty, propertyId);
    }

    public static String getPropertyName(BaseDataSourceItem dsi) {
        return (String)dsi.getProperties().getObjectValue(propertyNameProperty);
    }
    public static void setPropertyName(BaseDataSourceItem dsi, String propertyName) {
        dsi.getProperties().setObjectValue(propertyNameProperty, propertyName);
    }

    /**
     * A null providerKey throws, because equals is called on it.
     */
    public static boolean isGA4(String providerKey) {
        return providerKey.equals(ProviderKeys.googleAnalytics4ProviderKey);
    }

}
