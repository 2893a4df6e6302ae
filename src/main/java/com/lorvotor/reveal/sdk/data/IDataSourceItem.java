package com.lorvotor.reveal.sdk.data;

/**
 * Represents a Reveal Backend data source Item.
 */
public interface IDataSourceItem
{
	/**
	 * Gets the id of the data source item.
	 */
	String getId();
	/**
	 * Gets the title of the data source item.
	 */
	String getTitle();
	/**
	 * Gets the data source this item belongs to.
	 */
	IDataSource getIDataSource();
}
