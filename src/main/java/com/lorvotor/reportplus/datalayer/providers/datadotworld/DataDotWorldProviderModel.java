package com.lorvotor.reportplus.datalayer.providers.datadotworld;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseMetadataModel;

/**
 * Reads and writes the data.world owner, dataset and table on items and metadata items. The same
 * keys are used everywhere, so a value written through one helper is found by the others.
 */
public class DataDotWorldProviderModel {

	public static String PROPERTY_KEY_OWNER = "owner";
	public static String PROPERTY_KEY_DATASET_ID = "datasetId";
	public static String PROPERTY_KEY_TABLE_NAME = "tableName";

	public static String METADATA_ITEM_TYPE_DATASET = "Dataset";
	public static String METADATA_ITEM_TYPE_TABLE = "Table";

	public static String owner(BaseDataSourceItem dsItem) {
		return (String) dsItem.getProperties().getObjectValue(PROPERTY_KEY_OWNER);
	}

	public static String datasetId(BaseDataSourceItem dsItem) {
		return (String) dsItem.getProperties().getObjectValue(PROPERTY_KEY_DATASET_ID);
	}

	public static String tableName(BaseDataSourceItem dsItem) {
		return (String) dsItem.getProperties().getObjectValue(PROPERTY_KEY_TABLE_NAME);
	}

	public static String metadataItemOwner(MetadataItem mi) {
		return (String) mi.getProperties().getObjectValue(PROPERTY_KEY_OWNER);
	}

	public static String metadataItemDatasetId(MetadataItem mi) {
		return (String) mi.getProperties().getObjectValue(PROPERTY_KEY_DATASET_ID);
	}

	/**
	 * A container for the tables of one dataset; a missing title shows the dataset id.
	 */
	public static MetadataItem datasetMetadataItem(BaseDataSource ds, String title, String owner, String datasetId) {
		MetadataItem mi = new MetadataItem();
		mi.setDataSource(ds);
		mi.setId(owner + "/" + datasetId);
		mi.setDisplayName(title == null || title.length() == 0 ? datasetId : title);
		mi.getProperties().setObjectValue(PROPERTY_KEY_OWNER, owner);
		mi.getProperties().setObjectValue(PROPERTY_KEY_DATASET_ID, datasetId);
		mi.setItemType(METADATA_ITEM_TYPE_DATASET);
		mi.setGroupId(SqlBaseMetadataModel.databasesGroupId);
		mi.setIsContainer(true);
		return mi;
	}

	/**
	 * A table with data; its data source item carries the owner, dataset and table so queries can
	 * be sent without the metadata item.
	 */
	public static MetadataItem tableMetadataItem(BaseDataSource ds, String owner, String datasetId, String tableName) {
		MetadataItem mi = new MetadataItem();
		mi.setDataSource(ds);
		mi.setId(tableName);
		mi.setDisplayName(tableName);
		mi.setItemType(METADATA_ITEM_TYPE_TABLE);
		mi.setGroupId(SqlBaseMetadataModel.tablesGroupId);
		mi.setHasData(true);

		DataSourceItem dsItem = new DataSourceItem();
		dsItem.setId(owner + "/" + datasetId + "/" + tableName);
		dsItem.setHasAsset(false);
		dsItem.setHasTabularData(true);
		dsItem.setTitle(tableName);
		dsItem.setDataSourceId(ds.getId());
		dsItem.getProperties().setObjectValue(PROPERTY_KEY_OWNER, owner);
		dsItem.getProperties().setObjectValue(PROPERTY_KEY_DATASET_ID, datasetId);
		dsItem.getProperties().setObjectValue(PROPERTY_KEY_TABLE_NAME, tableName);
		mi.setDataSourceItem(dsItem);
		return mi;
	}

	public static MetadataItem metadataItemRoot(BaseDataSource ds) {
		MetadataItem root = new MetadataItem();
		root.setDataSource(ds);
		root.setDataSourceItem(null);
		root.setHasData(false);
		root.setHasResource(false);
		root.setIsContainer(true);
		root.setId(ds.getId());
		root.setDisplayName(ds.getDescription());
		root.setGroupId("GROUP-DATASTORES");
		root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
		root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
		return root;
	}
}
