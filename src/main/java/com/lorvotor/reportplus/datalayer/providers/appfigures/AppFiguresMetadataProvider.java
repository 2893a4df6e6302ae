package com.lorvotor.reportplus.datalayer.providers.appfigures;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

/**
 * Builds the browse items for the AppFigures presets; the grouping and the traversal of the
 * settings are handled by the base provider.
 */
public class AppFiguresMetadataProvider extends AppFiguresBaseMetadataProvider
{
	@Override
	protected String getProviderId()
	{
		return ProviderKeys.appFiguresProviderKey;
	}

	@Override
	protected String getMainProviderIcon()
	{
		// Null means no icon is set for the main provider entry.
		return null;
	}

	/**
	 * One preset with data; its item carries the preset path, which AppFiguresProvider reads to
	 * find the request in the settings.
	 */
	@Override
	protected MetadataItem getPresetMetadataItem(BaseDataSource ds, MetadataItem parent, String path, String displayName)
	{
		DataSourceItem dsItem = new DataSourceItem();
		// The preset path is used both as the id and as the path property, so both the item and
		// its provider can find the preset request again.
		dsItem.setId(path);
		dsItem.setTitle(displayName);
		dsItem.setDataSourceId(ds.getId());
		// Presets are tabular data only, with no file asset.
		dsItem.setHasAsset(false);
		dsItem.setHasTabularData(true);
		dsItem.getProperties().setObjectValue(EngineConstants.pathPropertyName, path);

		MetadataItem item = new MetadataItem();
		item.setDataSource(ds);
		item.setDataSourceItem(dsItem);
		item.setId(path);
		item.setDisplayName(displayName);
		// The group id and item type come from the base provider, so all presets appear together;
		// the type doubles as the icon id.
		item.setGroupId(appFiguresEntitiesGroupId);
		item.setItemType(appFiguresEntityItemType);
		item.setIconId(appFiguresEntityItemType);
		item.setHasData(true);
		item.setHasResource(false);
		item.setIsContainer(false);
		return item;
	}
}
