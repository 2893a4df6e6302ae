/*
 * Holds one pooled connection with its data source id, its pool-wide id, its last-use time in
 * milliseconds and a discard flag. ConnectionPool reads lastUsed to decide expiry and checks the
 * flag on release.
 */
package com.lorvotor.reportplus.datalayer.util;

/**
 * This class represents a connection pool entry
 */
public class ConnectionPoolEntry {

    private String dataSourceId;
    private long connectionId;
    private Object connection;
    private long lastUsed;
    private boolean invalid;

    public ConnectionPoolEntry(String dataSourceId, Object connection, long connectionId) {
        this.dataSourceId = dataSourceId;
        this.connectionId = connectionId;
        this.connection = connection;
        // A new entry starts as just used, so it does not count as expired right after creation.
        this.lastUsed = System.currentTimeMillis();
    }

    public long getConnectionId() {
        return connectionId;
    }

    public Object getConnection() {
        return connection;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void updateLastUsageTime() {
        lastUsed = System.currentTimeMillis();
    }

    /**
     * Nothing in this class clears the flag once set, so the pool closes the entry on its next
     * release.
     */
    public void invalidate() {
        invalid = true;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public long getLastUsed() {
        return lastUsed;
    }

}
