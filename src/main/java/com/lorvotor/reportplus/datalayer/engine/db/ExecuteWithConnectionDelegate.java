/*
 * Callback run with an open connection; the boolean it returns reports whether the work succeeded.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

public interface ExecuteWithConnectionDelegate
{
    boolean invoke(EMSQLiteDatabaseConnection conn);
}
