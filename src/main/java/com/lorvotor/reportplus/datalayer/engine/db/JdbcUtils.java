package com.lorvotor.reportplus.datalayer.engine.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * JDBC helpers.
 */
public class JdbcUtils {

    /**
     * Closes the result set, then the statement, then the connection. Null parts are skipped and
     * errors while closing are ignored, so this can run in a finally block.
     */
    public static void releaseResources(Connection connection, Statement statement, ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception e) {
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) {
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }
}
