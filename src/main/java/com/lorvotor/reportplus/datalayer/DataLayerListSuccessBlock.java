/*
 * Success callback that receives a raw, untyped ArrayList of items.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

public interface DataLayerListSuccessBlock {
	public abstract void invoke(ArrayList jsonLists);
}
