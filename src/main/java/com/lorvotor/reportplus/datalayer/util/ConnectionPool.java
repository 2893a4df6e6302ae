/*
 * Keeps reusable connections per data source, created, probed and closed through a
 * ConnectionFactory. All shared state is read and changed while holding the lock on
 * dataSourcesPool, which maps a data source id to its entries keyed by connection id;
 * connectionsInUse holds the ids currently handed out. startPool must run before
 * getConnectionFromDataSource, and each entry obtained must go back through releaseConnection,
 * which refreshes it or closes it if it was discarded meanwhile. A daemon timer closes idle
 * entries past timeout.
 */
package com.lorvotor.reportplus.datalayer.util;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class manages connection pools
 */
public class ConnectionPool {

    private String poolName;
    private ConnectionFactory connectionFactory;
    /**
     * Holds the ids of checked-out connections. Entries stay in their per-source map while in use,
     * and this set is what keeps two callers from getting the same one.
     */
    private Set<Long> connectionsInUse;
    private Map<String, Map<Long, ConnectionPoolEntry>> dataSourcesPool;
    /**
     * Idle time in milliseconds (30 seconds) after which an unused entry counts as expired.
     */
    private long timeout;
    private int capacity;
    private boolean running;
    private Timer timer;

    /**
     * Starts at 0 and only grows while the lock is held, so ids are unique across all data sources
     * in this pool, as the single connectionsInUse set requires.
     */
    private long nextConnectionId;

    public ConnectionPool(ConnectionFactory factory, String poolName) {
        this.poolName = poolName;
        connectionFactory = factory;
        connectionsInUse = new HashSet<>();
        dataSourcesPool = new HashMap<>();
        timeout = 30 * 1000;
        capacity = 5;
        running = false;
    }

    /**
     * Starts the pool. Call this method after initializing
     */
    public void startPool() {
        synchronized (dataSourcesPool) {
            running = true;

            TimerTask checkExpiredConnectionsTask = new TimerTask() {
                @Override
                public void run() {
                    // The task checks running, so a run that fires after stopPool has set it false
                    // closes nothing.
                    if (running == true) {
                        closeAllExpiredConnections();
                    }
                }
            };

            // run every 3 minutes
            long delay = 180000;
            // A daemon timer, so it does not keep the JVM alive. The first run and the period are
            // both 180000 ms.
            timer = new Timer(poolName + " expiration", true);
            timer.scheduleAtFixedRate(checkExpiredConnectionsTask, delay, delay);
        }
    }

    /**
     * Stops the pool
     */
    public void stopPool() {
        synchronized (dataSourcesPool) {
            running = false;
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            // Closes every pooled entry, including ones still checked out, while still holding the
            // lock.
            closeAllConnections();
        }
    }

    /**
     * Gets a connection from the pool. A new connection is created if no reusable connection is found. <p>If creation fails, null is
     * returned.</p>
     *
     * <p>NOTE: the connection MUST BE RELEASED when done with it</p>
     *
     * @param   authInfo                    AuthenticationInfo if needed.
     * @return                              The pool entry holding the connection, or null.
     */
    public ConnectionPoolEntry getConnectionFromDataSource(final IDataLayerContext context, final BaseDataSource dataSource, final AuthenticationInfo authInfo, final DataLayerErrorBlock errorHandler) {
        final String dataSourceId = dataSource.getId();

        synchronized (dataSourcesPool) {
            if (!running) {
                errorHandler.invoke(new ReportPlusError("Pool " + poolName + " not running"));
                return null;
            }
            Map<Long, ConnectionPoolEntry> pool = dataSourcesPool.get(dataSourceId);
            // Creates the map for a new data source on first use; it stays even if connection
            // creation below fails.
            if (pool == null) {
                pool = new HashMap<>();
                dataSourcesPool.put(dataSourceId, pool);
            }
            ConnectionPoolEntry selectedEntry = null;
            // Iterates over a copy because closeEntry removes entries from pool during the loop.
            List<ConnectionPoolEntry> entries = new ArrayList<>(pool.values());

            // Skips checked-out entries and closes each expired or dead idle one it meets until it
            // finds the first live one. Entries after that are left for a later call or for the
            // timer.
            for (ConnectionPoolEntry entry : entries) {
                // skip entries in use
                if (connectionsInUse.contains(entry.getConnectionId())) {
                    continue;
                }
                boolean closeIt = false;
                Object connection = entry.getConnection();

                if (isExpiredEntry(entry)) {
                    closeIt = true;
                } else if (connectionFactory.isConnectionAlive(connection)) {
                    selectedEntry = entry;
                    break;
                } else {
                    closeIt = true;
                }

                if (closeIt) {
                    closeEntry(entry, pool);
                }
            }

            // reuse a connection from the pool
            if (selectedEntry != null) {
                RPLogger.logger.debug("[{}] Reused connection id: {}", poolName, selectedEntry.getConnectionId());
                connectionsInUse.add(selectedEntry.getConnectionId());
                selectedEntry.updateLastUsageTime();
                return selectedEntry;
            }
            // create a new connection
            Object connection = connectionFactory.createConnection(context, dataSource, authInfo, errorHandler);
            if (connection == null) {
                return null;
            }

            long connectionId = newConnectionId();
            ConnectionPoolEntry entry = new ConnectionPoolEntry(dataSourceId, connection, connectionId);

            RPLogger.logger.debug("[{}] New connection created, id: {}", poolName, connectionId);

            // The entry is stored and marked in use before returning, so it counts as checked out
            // until releaseConnection.
            pool.put(connectionId, entry);
            this.connectionsInUse.add(connectionId);

            return entry;
        }
    }

    public void discardAllConnections() {
        synchronized (dataSourcesPool) {
            // discardDataSourceConnections changes only the inner maps, so iterating the outer key
            // set is not disturbed. The lock is reentrant, which allows the nested call.
            for (String dataSourceId : dataSourcesPool.keySet()) {
                discardDataSourceConnections(dataSourceId);
            }
        }
    }

    /**
     * Discards all connections for a dataSource
     */
    public void discardDataSourceConnections(String dataSourceId) {
        synchronized (dataSourcesPool) {
            Map<Long, ConnectionPoolEntry> pool = dataSourcesPool.get(dataSourceId);
            if (pool == null) {
                return;
            }
            List<ConnectionPoolEntry> entries = new ArrayList<>(pool.values());
            for (ConnectionPoolEntry entry : entries) {
                if (connectionsInUse.contains(entry.getConnectionId())) {
                    // this connection is in use, so it will not be closed until it is released
                    entry.invalidate();
                } else {
                    closeEntry(entry, pool);
                }
            }
        }
    }

    /**
     * Releases the connection. Must be called after @method getConnectionFromDataSource() to return connection to the pool
     *
     * @param   entry    the entry returned by getConnectionFromDataSource
     */
    public void releaseConnection(ConnectionPoolEntry entry) {
        if (entry == null) {
            return;
        }
        synchronized (dataSourcesPool) {
            // The in-use mark is cleared first, even when the data source map turns out to be
            // missing below.
            connectionsInUse.remove(entry.getConnectionId());
            Map<Long, ConnectionPoolEntry> pool = dataSourcesPool.get(entry.getDataSourceId());
            if (pool == null) {
                RPLogger.warning("WARN: no dataSource pool found for dataSource " + entry.getDataSourceId() + ", unable to release connection " + entry.getConnectionId());
                return;
            }
            // An entry flagged by a discard call is closed here instead of going back to the pool.
            if (entry.isInvalid()) {
                closeEntry(entry, pool);
            } else {
                entry.updateLastUsageTime();
            }
        }
    }

    private boolean isExpiredEntry(ConnectionPoolEntry entry) {
        // For example, with lastUsed 1000 and timeout 30000, the entry is expired once the clock
        // passes 31000 ms.
        return System.currentTimeMillis() > entry.getLastUsed() + timeout;
    }

    /**
     * Called only under the pool lock, so the read and increment need no further guard.
     */
    private long newConnectionId() {
        long assignedId = nextConnectionId;
        nextConnectionId++;
        return assignedId;
    }

    /**
     * Timer callback: closes entries in every data source that are idle and past timeout, and logs
     * the count when any were closed.
     */
    private void closeAllExpiredConnections() {
        synchronized (dataSourcesPool) {
            if (!running) {
                RPLogger.error("Pool not running");
                return;
            }

            if (dataSourcesPool.size() == 0) {
                return;
            }

            int closedCount = 0;

            for (Map<Long, ConnectionPoolEntry> pool : dataSourcesPool.values()) {
                List<ConnectionPoolEntry> entries = new ArrayList<>(pool.values());
                for (ConnectionPoolEntry entry : entries) {
                    // skip if in use or not expired
                    if (connectionsInUse.contains(entry.getConnectionId()) || !isExpiredEntry(entry)) {
                        continue;
                    }
                    closeEntry(entry, pool);
                    closedCount++;
                }
            }
            if (closedCount > 0) {
                RPLogger.info(closedCount + " expired connections closed");
            }
        }
    }

    /**
     * Unlike the expiry sweep, this ignores connectionsInUse and closes every entry, leaving the
     * ids in that set as they are.
     */
    private void closeAllConnections() {
        RPLogger.info(poolName + ": closing all connections");
        synchronized (dataSourcesPool) {
            for (Map<Long, ConnectionPoolEntry> pool : dataSourcesPool.values()) {
                List<ConnectionPoolEntry> entries = new ArrayList<>(pool.values());
                for (ConnectionPoolEntry entry : entries) {
                    closeEntry(entry, pool);
                }
            }
        }
    }

    /**
     * Closes the connection through the factory, then drops the entry from its data source map. It
     * does not touch connectionsInUse; callers handle that.
     */
    private void closeEntry(ConnectionPoolEntry entry, Map<Long, ConnectionPoolEntry> pool) {
        connectionFactory.closeConnection(entry.getConnection());
        pool.remove(entry.getConnectionId());
    }
}
