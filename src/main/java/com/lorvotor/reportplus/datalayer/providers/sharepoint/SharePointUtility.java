/*
 * Builds the SharePoint REST path for the list behind a data source item, preferring the list id
 * and falling back to the list title.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class SharePointUtility
{
	public static String getSharePointListPath(BaseDataSourceItem dsItem)
	{
		String listId = null;
		String listName = (String) dsItem.getProperties().getObjectValue("ListName");
		listId = (String) dsItem.getProperties().getObjectValue(EngineConstants.listIdPropertyName);
		if (listId == null)
		{
			String itemType = (String) dsItem.getProperties().getObjectValue(EngineConstants.itemTypePropertyName);
			// A ListItem item without a list id uses its list name as the id, so it takes the guid
			// path below.
			boolean isListItem = itemType.equals("ListItem");
			if (isListItem)
			{
				listId = listName;
			}
		}

		String path = null;
		if (listId != null)
		{
			// Braces are removed and the id is lowercased, so "{AB-12}" gives
			// /_api/web/lists(guid'ab-12').
			listId = StringHelper.toLowerCaseInvariant(listId.replace("{", "").replace("}", ""));
			path = "/_api/web/lists(guid'" + listId + "')";
		}
		else
		{
			// Single quotes are doubled to escape them inside the title literal: "Q1's Tasks"
			// becomes getByTitle('Q1''s Tasks').
			path = "/_api/web/lists/getByTitle('" + String.valueOf(listName).replace("'", "''") + "')";
		}
		return path;
	}
}
