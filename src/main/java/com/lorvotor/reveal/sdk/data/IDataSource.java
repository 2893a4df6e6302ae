package com.lorvotor.reveal.sdk.data;

/**
 * Represents a Reveal Backend data source.
 */
public interface IDataSource
{
	/**
	 * Gets the id of the data source.
	 */
	String getId();
	/**
	 * Gets the title of the data source.
	 */
	String getTitle();
}
