/*
 * Opens JDBC connections for a driver chosen by class name. There are two overloads: one connects
 * to a complete URL with optional user and password properties, and one fills placeholders in a
 * template string. MySQL and PostgreSQL go through preloaded singleton instances, Oracle is
 * handled inline, and an unmatched driver class yields null.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.controls.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class SqlConnectionFactory {
    public static final String DRIVER_CLASS_MYSQL = "org.mariadb.jdbc.Driver";
    public static final String DRIVER_CLASS_ORACLE = "oracle.jdbc.OracleDriver";
    public static final String DRIVER_CLASS_POSTGRESQL = "org.postgresql.Driver";
    
    /**
     * Built when the class initializes. Their constructor only loads the driver class, so creating
     * them opens no connection.
     */
    private static SqlConnectionFactory instance_mysql = new SqlConnectionFactory(DRIVER_CLASS_MYSQL);
    private static SqlConnectionFactory instance_postgresql = new SqlConnectionFactory(DRIVER_CLASS_POSTGRESQL);
    
    /**
     * A driver that cannot be loaded is only logged; later connection attempts for it then fail
     * with an SQLException from DriverManager.
     */
    private SqlConnectionFactory(String driverClass) {
        try {
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            LoggerFactory.getInstance().getLogger("Global").warn("Failed to load driver class: " + driverClass);
        }
    }
    
    /**
     * Here host must be a full JDBC URL. DriverManager.getDriver throws SQLException when no
     * registered driver accepts it. A null username or password is left out of the properties.
     */
    private Connection createConnection(String host, String username, String password) throws SQLException {
        Properties properties = new Properties();
        if (username != null) {
            properties.put("user", username);
        }
        if (password != null) {
            properties.put("password", password);
        }
        return DriverManager.getDriver(host).connect(host, properties);
    }
    
    private Connection createConnection(String host, int port, String username, String password, String sidService) throws SQLException {
        Connection connection = null;

        String connectionString = host
            .replace("@user", username)
            .replace("@pass", password)
            .replace("@port", Integer.toString(port))
            .replace("@sidservice", sidService);
        
        connection = DriverManager.getConnection(connectionString);
        
        return connection;
    }
    
    /**
     * Only the MySQL and PostgreSQL class names are matched; any other value, Oracle included,
     * returns null. driverClass must be non-null.
     */
    public static Connection getConnection(String driverClass, String host, String username, String password) throws SQLException {
        if (driverClass.equals(DRIVER_CLASS_MYSQL)) {
            return instance_mysql.createConnection(host, username, password);
        } else if (driverClass.equals(DRIVER_CLASS_POSTGRESQL)) {
            return instance_postgresql.createConnection(host, username, password);
        } else {
            return null;
        }
    }
    
    /**
     * Oracle connects with empty properties because the credentials are substituted into the URL
     * itself. PostgreSQL uses the same substitution through its singleton, and any other driver
     * class returns null.
     */
    public static Connection getConnection(String driverClass, String host, int port, String username, String password, String sidService) throws SQLException {
        if (driverClass.equals(DRIVER_CLASS_ORACLE)) {
            String connectionString = host
                .replace("@user", username)
                .replace("@pass", password)
                .replace("@port", Integer.toString(port))
                .replace("@sidservice", sidService);
            
            try {
                // Oracle has no preloaded instance, so its driver class is loaded on every call; a
                // failure is only logged.
                Class.forName(DRIVER_CLASS_ORACLE);
            } catch (ClassNotFoundException e) {
                LoggerFactory.getInstance().getLogger("Global").warn("Failed to load driver class: " + driverClass);
            }
            
            return DriverManager.getDriver(connectionString).connect(connectionString, new Properties());
        } else if (driverClass.equals(DRIVER_CLASS_POSTGRESQL)) {
            return instance_postgresql.createConnection(host, port, username, password, sidService);
        } else {
            return null;
        }
    }
}
