/*
 * Holds one process-wide SessionManager, so every caller shares the same session cache and lock.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

public class SessionManagerLocator  {
    private static SessionManager _sessionManager = new SessionManager();
    
    private SessionManagerLocator() {
    }

    public static SessionManager getSessionManager() {
        return _sessionManager;
    }
}
