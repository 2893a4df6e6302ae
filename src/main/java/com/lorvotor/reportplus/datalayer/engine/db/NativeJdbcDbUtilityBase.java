/*
 * Loads the SQLite JDBC driver class so DriverManager can open jdbc:sqlite URLs; a load failure is
 * only logged.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.controls.LoggerFactory;

public class NativeJdbcDbUtilityBase {
    protected static void prepareForNewInstance() {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (final Exception e) {
            LoggerFactory.getInstance().getLogger().error("Couldn't initialize SQLite Driver: {}", e);
        }
    }

}
