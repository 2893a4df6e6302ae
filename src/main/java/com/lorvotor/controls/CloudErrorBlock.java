/*
 * Callback that receives the CloudError that ended a request.
 */
package com.lorvotor.controls;

public interface CloudErrorBlock {
	public abstract void invoke(CloudError error);
}
