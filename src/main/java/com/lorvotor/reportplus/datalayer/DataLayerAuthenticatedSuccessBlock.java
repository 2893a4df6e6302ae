/*
 * Callback that receives authentication info and returns a TaskHandle to its caller.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface DataLayerAuthenticatedSuccessBlock {
	public abstract TaskHandle invoke(AuthenticationInfo authenticationInfo);
}
