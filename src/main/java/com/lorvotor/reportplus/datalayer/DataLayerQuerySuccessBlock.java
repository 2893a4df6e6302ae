/*
 * Success callback that receives a single CustomQuery object.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerQuerySuccessBlock {
	public abstract void invoke(CustomQuery customQueries);
}
