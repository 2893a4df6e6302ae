/*
 * Reads and writes BigQuery keys in the property bags of data sources, data source items and
 * metadata items. It also builds the metadata items of the browse tree: a root item for the data
 * source, project items, dataset items, and table or view items that carry a ready DataSourceItem.
 * The setters store the project, dataset and table ids under the same keys the getters read back,
 * so both sides must keep using these fields. Project, dataset and table display names fall back
 * to their id when left empty.
 */
package com.lorvotor.reportplus.datalayer.providers.bigquery;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseMetadataModel;

public class BigQueryProviderModel {

    //region Properties fields

    /// Metadata item's datasource item property keys.
    public static String PROPERTY_KEY_PROJECT_ID = EngineConstants.bqProjectId;
    /**
     * The project and dataset keys come from EngineConstants, while the table and model keys are
     * local strings; reads and writes both go through these fields, so a stored value is only
     * found under the same key.
     */
    public static String PROPERTY_KEY_DATASET_ID = EngineConstants.bqDatasetId;
    public static String PROPERTY_KEY_TABLE_ID = "tableId";
    public static String PROPERTY_KEY_MODEL_ID = "modelId";
    
    // Metadata item types
    public static String METADATA_ITEM_TYPE_PROJECT = "Project";
    /**
     * Dataset items are tagged with this plural "Datasets" value, not a singular one.
     */
    public static String METADATA_ITEM_TYPE_DATASETS = "Datasets";
    public static String METADATA_ITEM_TYPE_TABLE = "Table";
    public static String METADATA_ITEM_TYPE_VIEW = "View";
    public static String METADATA_ITEM_TYPE_MODELS = "Models";
    public static String METADATA_ITEM_TYPE_MODEL = "Model";
    public static String METADATA_ITEM_TYPE_MODEL_COLUMN = "ModelColumn";
    /**
     * Returns true unconditionally; there is no per-source check.
     */
    public static boolean getIsBlendingSupported() 
    {
        return true;
    }
    
    //endregion

    //region Metadata item model and factory

    public static MetadataItem metadataItemDataset(BaseDataSource ds) {
        // All three values come from the data source's own properties; the name is read under
        // EngineConstants.displayNamePropertyName, not the literal "DisplayName" used by the
        // private displayName helper.
        String projectId = (String)ds.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID);
        String datasetId = (String)ds.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_DATASET_ID);
        String displayName = (String)ds.getProperties().getObjectValue(EngineConstants.displayNamePropertyName);
        return BigQueryProviderModel.metadataItemDataset(ds, displayName, projectId, datasetId);
    }

    
    public static MetadataItem metadataItemDataset(BaseDataSource ds, BaseDataSourceItem dsItem) {
        // The project id comes from the item with a data source fallback, the dataset id only from
        // the item, and the display name from the source's "DisplayName" property.
        return BigQueryProviderModel.metadataItemDataset(ds,BigQueryProviderModel.displayName(ds), BigQueryProviderModel.projectId(dsItem, ds), BigQueryProviderModel.datasetId(dsItem));
    }

    
    public static String datasetId(BaseDataSourceItem dsItem) {
        return (String)dsItem.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_DATASET_ID);
    }

    public static String projectId(BaseDataSourceItem dsItem, BaseDataSource ds) {
        String projectId =(String) dsItem.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID);
        // The fallback runs only when the item's value is null or empty and ds is given. For
        // example, an item project of "" with a source project of "p1" yields "p1"; with ds null,
        // the "" is returned unchanged.
        if (StringHelper.isNullOrEmpty(projectId) && ds != null) {
            projectId = BigQueryProviderModel.projectId_DS(ds);
        }
        return projectId;
    }

    public static String projectId_DS(BaseDataSource ds) {
        return (String)ds.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID);
    }

    
    public static void setProjectId_DS(BaseDataSource ds,  String projectId) {
        ds.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID, projectId);
    }
    
    
    public static String projectMetadataItemProjectId(MetadataItem mi) {
        // Project items keep their project id as the item id, not under the project property key,
        // matching projectMetadataItem and setMetadataItemProjectData.
        return mi.getId();
    }
    
    public static String tableMetadataItemProjectId(MetadataItem mi) {
        // Table items keep the project id in their properties, as written by
        // setMetadataItemTableData.
        return (String)mi.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID);
    }
    
    public static String tableMetadataItemModelId(MetadataItem mi) {
        return (String)mi.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_MODEL_ID);
    }
    
    private static String displayName(BaseDataSource ds) {
        return (String)ds.getProperties().getObjectValue("DisplayName");
    }

    public static MetadataItem metadataItemDataset(BaseDataSource ds,  String displayName,  String projectId,  String datasetId) {
        MetadataItem mi = new MetadataItem();
        mi.setDataSource(ds);
        // The name is set before the dataset data so that a non-empty name survives; a null or
        // empty one is then replaced by the dataset id.
        mi.setDisplayName(displayName);
        BigQueryProviderModel.setMetadataItemDatasetData(mi, projectId, datasetId);
        return mi;
    }
    
    public static void setMetadataItemDatasetData(MetadataItem mi,  String projectId,  String datasetId) {        
        mi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID, projectId);
        // The dataset id is stored both as the item id and under the dataset key, so either lookup
        // works.
        mi.setId(datasetId);
        mi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_DATASET_ID, datasetId);
        mi.setItemType(BigQueryProviderModel.METADATA_ITEM_TYPE_DATASETS);
        if (CPStringUtility.isNullOrEmpty(mi.getDisplayName()))
        {
            mi.setDisplayName(datasetId);
        }
        mi.setIsContainer(true);
        // Datasets reuse the SQL databases group id, so they are grouped like databases of the SQL
        // providers.
        mi.setGroupId(SqlBaseMetadataModel.databasesGroupId);    
    }
    
    public static String tableName(BaseDataSourceItem dsItem) {
        return  (String)dsItem.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_TABLE_ID);
    }

    public static MetadataItem projectMetadataItem( String identifier,  String displayName) {
        // Sets no data source or group, and unlike setMetadataItemProjectData it keeps an empty
        // display name as given.
        MetadataItem m = new MetadataItem();
        m.setId(identifier);
        m.setDisplayName(displayName);
        m.setIsContainer(true);    
        m.setItemType(BigQueryProviderModel.METADATA_ITEM_TYPE_PROJECT);
        return m;
    }
    
    public static void setMetadataItemProjectData(MetadataItem mi,  String id) {
        mi.setId(id);
        mi.setItemType(BigQueryProviderModel.METADATA_ITEM_TYPE_PROJECT);
        if (CPStringUtility.isNullOrEmpty(mi.getDisplayName()))
        {
            mi.setDisplayName(mi.getId());
        }
        mi.setIsContainer(true);
    }

    public static void setMetadataItemTableData(MetadataItem mi,  String projectId,  String datasetId,  String tableId,  boolean isView,  String dsId,  String dsItemId) {
        // Tables and views differ only in item type and group id; both are leaves with data, and
        // the caller supplies the data source and data source item ids for the attached item.
        mi.setId(tableId);
        mi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID, projectId);
        mi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_DATASET_ID, datasetId);
        mi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_TABLE_ID, tableId);
        mi.setItemType(isView ? BigQueryProviderModel.METADATA_ITEM_TYPE_VIEW : BigQueryProviderModel.METADATA_ITEM_TYPE_TABLE);
        mi.setGroupId(isView ? SqlBaseMetadataModel.viewsGroupId : SqlBaseMetadataModel.tablesGroupId);
        mi.setHasData(true);
        if (CPStringUtility.isNullOrEmpty(mi.getDisplayName()))
        {
            mi.setDisplayName(tableId);
        }
        // This runs after the display-name fallback, so the title is the caller's display name or,
        // when that is empty, the table id.
        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(dsItemId);
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(true);
        dsItem.setTitle(mi.getDisplayName());
        dsItem.setDataSourceId(dsId);

        // The same three keys are copied onto the data source item, so it can be resolved later
        // through tableName, datasetId and projectId without the metadata item.
        dsItem.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID, projectId);
        dsItem.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_DATASET_ID, datasetId);
        dsItem.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_TABLE_ID, tableId);

        mi.setDataSourceItem(dsItem);
    }


    public static boolean hasDatasetId(BaseDataSource ds) {
        // Tests only for the key's presence, so a key stored with a null or empty value still
        // counts.
        return ds.getProperties().containsKey(BigQueryProviderModel.PROPERTY_KEY_DATASET_ID);
    }
    
    public static MetadataItem metadataItemRoot(BaseDataSource ds) {
        MetadataItem root = new MetadataItem();
        root.setDataSource(ds);
        root.setDataSourceItem(null);
        root.setHasData(false);
        root.setHasResource(false);    
        root.setIsContainer(true);    
        // The root takes its id and name from the data source's id and description; it has no data
        // source item and no data of its own.
        root.setId(ds.getId());
        root.setDisplayName(ds.getDescription());
        root.setGroupId("GROUP-DATASTORES");
        root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
        root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
        return root;
    }


    public static String tableMetadataItemDatasetId(MetadataItem mi) {
        return (String)mi.getProperties().getObjectValue(BigQueryProviderModel.PROPERTY_KEY_DATASET_ID);
    }
    
    //endregion
    
    //region DataSourceItem model and factory

    public static void setDataSourceItemData(BaseDataSourceItem dsi,  String projectId,  String datasetId,  String table) {
        // Writes the keys that tableName, datasetId and projectId read back; a null project id
        // here makes projectId fall back to the data source.
        dsi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_PROJECT_ID, projectId);
        dsi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_DATASET_ID, datasetId);
        dsi.getProperties().setObjectValue(BigQueryProviderModel.PROPERTY_KEY_TABLE_ID, table);
    }
        
    //endregion
}
