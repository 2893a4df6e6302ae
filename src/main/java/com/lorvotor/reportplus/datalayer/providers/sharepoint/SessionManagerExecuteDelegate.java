/*
 * Callback contract through which SessionManager validates a cached session, gets its cache key
 * and refreshes it, reporting either data or a CloudError.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface SessionManagerExecuteDelegate  {
    public boolean isValidSession(Object session);
    public String getSessionKey();
    public TaskHandle refreshSession(ObjectBlock success, CloudErrorBlock error);
}
