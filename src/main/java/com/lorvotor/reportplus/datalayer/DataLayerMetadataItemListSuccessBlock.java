/*
 * Success callback that receives an ArrayList of MetadataItem objects.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.MetadataItem;

import java.util.ArrayList;

public interface DataLayerMetadataItemListSuccessBlock {
	public abstract void invoke(ArrayList<MetadataItem> metadataItemList);
}
