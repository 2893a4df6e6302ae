/*
 * Success callback that receives a single MetadataItem and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.MetadataItem;

public interface DataLayerItemMetadataSuccessBlock {
	public abstract void invoke(MetadataItem metadataItem);
}
