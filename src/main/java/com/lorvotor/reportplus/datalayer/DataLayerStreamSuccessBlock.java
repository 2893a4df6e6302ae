/*
 * Success callback that receives a file's contents as an InputStream.
 */
package com.lorvotor.reportplus.datalayer;

import java.io.InputStream;

public interface DataLayerStreamSuccessBlock {
	public abstract void invoke(InputStream fileStream);
}
