/*
 * Static helpers that read and write provider settings in the property bags of data sources, data
 * source items and metadata items, and that build the metadata tree nodes for browsing entities.
 * The entity name is stored under the same key on the data source item and on its metadata item,
 * so the same key reads it back from either one.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class QuickBooksProviderModel {
    /**
     * Property keys shared by the getters and setters below; a value is found only by reads that
     * use the same key.
     */
    private static String ENTITY = "entity";
    private static String REALM_ID = "realm-id";
    public static String REPORT_DATE_FIELD = "_date";
    
    /**
     * Report entity names; matching against them is by exact string equality, for example in the
     * report loader's row filter.
     */
    public static String quickBooksReportingEntityGeneralLedger = "GeneralLedger";
    public static String quickBooksReportingEntityProfitAndLoss = "ProfitAndLoss";
    public static String quickBooksReportingEntityBalanceSheet = "BalanceSheet";
    public static String quickBooksReportingEntityCashFlow = "CashFlow";
    public static String quickBooksReportingEntityTrialBalance = "TrialBalance";
    public static String quickBooksReportingEntityAccountListDetail = "AccountListDetail";
    public static String quickBooksReportingEntityInventoryValuationSummary = "InventoryValuationSummary";
    public static String quickBooksReportingEntityTransactionList = "TransactionList";
    
    public static String entity(BaseDataSourceItem item) {
        return (String) item.getProperties().getObjectValue(ENTITY);
    }
    
    public static void setEntity(MetadataItem mi, String entityName) {
        mi.getProperties().setObjectValue(ENTITY, entityName);
    }
    
    /**
     * Builds the top-level container node for the data source itself. It has no data source item
     * and no data, and it takes its id and display name from the data source.
     */
    public static MetadataItem metadataItemRoot(BaseDataSource ds) {
        MetadataItem root = new MetadataItem();
        root.setDataSource(ds);
        root.setDataSourceItem(null);
        root.setHasData(false);
        root.setHasResource(false);
        root.setIsContainer(true);
        root.setId(ds.getId());
        root.setDisplayName(ds.getDescription());
        root.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
        root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
        root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
        return root;
    }
    
    /**
     * Builds a leaf node for one entity. The entity name becomes both the id and the title of a
     * new tabular data source item, and the metadata item copies that id and title, links to the
     * item and is marked as having data.
     */
    public static MetadataItem metadataItem(BaseDataSource ds, String entityName) {
        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(entityName);
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(true);
        dsItem.setTitle(entityName);
        dsItem.setDataSourceId(ds.getId());
        // The entity is written to the data source item here and to the metadata item below, so
        // entity() can read it from the data source item alone.
        setEntityWithItem(dsItem, entityName);
        
        MetadataItem mi = new MetadataItem();
        mi.setId(dsItem.getId());
        mi.setDataSource(ds);
        mi.setDisplayName(dsItem.getTitle());
        mi.setHasData(true);
        mi.setDataSourceItem(dsItem);
        setEntity(mi, entityName);
        return mi;
    }
    
    public static void setEntityWithItem(BaseDataSourceItem dsItem, String entityName) {
        dsItem.getProperties().setObjectValue(ENTITY, entityName);
    }

    /**
     * Reads the account id under the engine-wide property name rather than under a
     * provider-specific key.
     */
    public static String accountId(BaseDataSource datasource) {
        return (String) datasource.getProperties().getObjectValue(EngineConstants.accountIdPropertyName);
    }

    public static String realmId(BaseDataSource dataSource) {
        // Cast to String; a non-string value stored under the realm key would fail here.
        return (String) dataSource.getProperties().getObjectValue(REALM_ID);
    }
    
    public static void setRealmId(BaseDataSource dataSource, String realmId) {
        dataSource.getProperties().setObjectValue(REALM_ID, realmId);
    }
}
