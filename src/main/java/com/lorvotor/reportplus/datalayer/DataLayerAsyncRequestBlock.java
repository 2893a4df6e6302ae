/*
 * Callback handed request data plus success and error callbacks that report its outcome.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerAsyncRequestBlock {
	public abstract void invoke(Object data, DataLayerObjectSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
}
