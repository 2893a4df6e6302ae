/*
 * Describes the search provider to the data engine. It defines names for site items, the date
 * field, the date range bounds, the site URL and the country fields. Static helpers read and write
 * the site URL and the pivot-table source-data flag on data source items. Fixed flags tell the
 * engine that a date filter is mandatory, that the XMLA measures default group is off, and that
 * widgets may update when the data source changes.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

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

public class GoogleSearchProviderModel extends BaseProviderModel implements 
        IProviderBaseDataSource, IXmlaPretenderProviderModel, IProviderNeedsDataSourceItemOnInstantiation {
    
    public static String googleSearchSiteItemType = "TYPE-SITE";
    public static String googleSearchSiteGroupId = "GROUP-SITES";
    /**
     * Passed to the base provider by GoogleSearchProvider and compared in isDateField.
     */
    public static String DATE_FIELD = "date";
    /**
     * Start and end bound names of the date range a query covers.
     */
    public static String DATE_RANGE_START = "startDate"; 
    public static String DATE_RANGE_END = "endDate"; 
    public static String SITE_URL_PROPERTY = "siteUrl";

    // we need to handle the country filter differently
    public static String COUNTRY_NAME_FIELD = "countryname";
    /**
     * Dimension name that country conditions use once country names have been converted to codes.
     */
    public static String COUNTRY_CODE_FIELD = "country";
    /**
     * Read by the metadata provider to hide sites the user is not verified for.
     */
    public static String PERMISSION_LEVEL_PROPERTY = "permissionLevel";

    public GoogleSearchProviderModel(){
        super(ProviderKeys.googleSearchProviderKey);
    }
    
    /**
     * The subtitle is the account id stored on the data source's properties.
     */
    public String dataSourceSelectorSubtitle(BaseDataSource datasource){
        return (String) datasource.getProperties().getObjectValue(EngineConstants.accountIdPropertyName);
    }
    
    public CloudProviderType getCloudProviderType(){
        return CloudProviderType.GOOGLE_SEARCH;
    }    
    
    /**
     * The account id is the signed-in user's email; it is null when the token has no user info.
     */
    public String accountId(TokenState tokenState) {
        return tokenState.getUserInfo() == null ? null : tokenState.getUserInfo().getEmail();
    }
    
    public static String getSiteUrl(BaseDataSourceItem dsi){
        return (String)dsi.getProperties().getObjectValue(SITE_URL_PROPERTY);
    }
    
     public static void setSiteUrl(BaseDataSourceItem dsi, String siteUrl){
        dsi.getProperties().setObjectValue(SITE_URL_PROPERTY, siteUrl);
    }
     
    public boolean getIsDateFilterMandatory() {
        // Queries require a date filter, because DATE_RANGE_START and DATE_RANGE_END bound the
        // request.
        return true;
    }
    
    public boolean getDisableXmlaMeasuresDefaultGroup() {
        return true;
    }
    
    /**
     * Exact, case-sensitive comparison with DATE_FIELD.
     */
    public boolean isDateField(String fieldName) {
        return fieldName.equals(DATE_FIELD);
    }
    
    public boolean getAllowsUpdateWidgetWhenChangingDataSource() {
        return true;
    }
    
    /**
     * Stored among the item's parameters; toTabularDataSpec sets it after converting a request.
     */
    public static void setPivotTableSourceDataRequestFlag(BaseDataSourceItem dsi, boolean value){
        dsi.getParameters().setBoolValue(
                EngineConstants.PIVOT_TABLE_SOURCE_DATA_REQUEST, value);
    }
    
    /**
     * Reads false when the flag was never set on the item.
     */
    public static boolean getPivotTableSourceDataRequestFlag(BaseDataSourceItem dsi){
        return dsi.getParameters().getBoolValue(
                EngineConstants.PIVOT_TABLE_SOURCE_DATA_REQUEST, false);
    }
    
}
