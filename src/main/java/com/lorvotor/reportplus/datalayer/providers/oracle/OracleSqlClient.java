/*
 * Opens JDBC connections to Oracle and adapts the generic BaseJdbcClient to that database.
 * createConnection builds a thin-driver URL in service-name or SID form, hands it to
 * SqlConnectionFactory and then sets the session time zone through reflection. HandleException
 * turns driver failures into ReportPlusError values for the caller's error block. The column-type
 * hooks map or reject Oracle native type names before the base mapping applies.
 */
package com.lorvotor.reportplus.datalayer.providers.oracle;

import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.providers.sql.BaseJdbcClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlConnectionFactory;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Oracle Sql Client
 * 
 */

public class OracleSqlClient extends BaseJdbcClient {

    /**
     * Parses timestamps whose time parts are separated by dots and followed by a zone offset. Its
     * zone is fixed to NativeDateUtility's zero-offset zone, so results do not depend on the JVM
     * default zone.
     */
    private SimpleDateFormat dateTimeTzParser;

    public OracleSqlClient() {
        TimeZone utc = NativeDateUtility.getZeroOffsetTimeZone();
        dateTimeTzParser = new SimpleDateFormat("yyyy-M-d H.m.s.S X");
        dateTimeTzParser.setTimeZone(utc);
    }

    @Override
    protected void HandleException(IDataLayerContext dataLayerContext,
            Exception ex, String dataSourceId,
            DataLayerErrorBlock errorHandler) {
        if (ex instanceof SQLException) {
            // getErrorCode returns the driver's vendor code, not a ReportPlus code;
            // OracleMetadataProvider maps it to a ReportPlusErrorCode.
            int rpErrorId = ((SQLException) ex).getErrorCode();
            
            ReportPlusError rpError = new ReportPlusError(
                    OracleMetadataProvider.getRPErrorCodeFromProviderErrorCode(rpErrorId),
                    ex.getLocalizedMessage(), ex);
            
            // Only authentication failures carry the data source id as additional info, so that
            // error names which data source's credentials were rejected.
            if(rpError.getErrorCode()== ReportPlusErrorCode.AUTHENTICATION_FAILED){

            	rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID,
            			dataSourceId);
            }


            errorHandler.invoke(rpError);
        } else {
            // A non-SQL exception is wrapped generically, with no provider code mapping.
            errorHandler.invoke(ReportPlusError.createError(ex));
        }
    }

    @Override
    protected Connection createConnection(BaseDataSource ds, String server,
            int port, String db, boolean testConnection,
            HashMap<String, String> properties,
            AuthenticationCredentials authCreds) throws SQLException {

        String connectionSting;
        // A SERVICE_NAME property selects the //host:port/service URL form; otherwise the
        // host:port:sid form is used. The @user, @pass, @port and @sidservice tokens stay literal
        // in the string, and the matching values go to getConnection as separate arguments.
        if (properties.containsKey("SERVICE_NAME")) {
            connectionSting = "jdbc:oracle:thin:@user/@pass@//"
                    + server + ":@port/@sidservice";
        } else {
            connectionSting = "jdbc:oracle:thin:@user/@pass@"
                    + server + ":@port:@sidservice";
        }
        String user = authCreds.getUser();
        String pass = authCreds.getPassword();

        // The last argument is the SID when that property exists, else SERVICE_NAME; if neither
        // exists, HashMap.get yields null.
        Connection connection = SqlConnectionFactory.getConnection(
                "oracle.jdbc.OracleDriver", connectionSting, port, user, pass,
                properties.containsKey("SID") ? properties.get("SID")
                        : properties.get("SERVICE_NAME"));
        // Runs on every new connection, including test connections, before it is returned.
        setSessionTimezone(connection);
        return connection;
    }

    private static void setSessionTimezone(Connection connection) {
        try {
            // Reflection is needed because setSessionTimeZone is not part of java.sql.Connection;
            // the call passes the JVM default zone ID. Any failure, such as a connection class
            // without that public method, is only logged, and the connection is still returned.
            Method method = connection.getClass().getMethod(
                    "setSessionTimeZone", String.class);
            method.setAccessible(true);
            method.invoke(connection, TimeZone.getDefault().getID());
        } catch (Exception e) {
            LoggerFactory
                    .getInstance()
                    .getLogger()
                    .error("Unable to set session timezone to oracle connection.");
        }
    }

    @Override
    protected DashboardDataType getProviderColumnType(int providerType,
            String nativeTypeName) {
        // A null native name skips the Oracle-specific checks. Names are compared exactly, so they
        // must arrive in lower case; for example, timestampltz maps to DATE_TIME and rowid maps to
        // STRING1.
        if (nativeTypeName != null) {
            if (nativeTypeName.equals("timestamptz")
                    || nativeTypeName.equals("timestampltz"))
                return DashboardDataType.DATE_TIME;
            else if (nativeTypeName.equals("binary_double")) {
                return DashboardDataType.NUMBER;
            }
            else if (nativeTypeName.equals("rowid")) {
                return DashboardDataType.STRING1;
            }
        }
        return super.getProviderColumnType(providerType, nativeTypeName);
    }

    @Override
    protected boolean isSupportedNativeColumnType(String nativeTypeName) {
        // nativeTypeName must be non-null because equals is called on it. clob, blob and raw
        // columns are reported as unsupported, and every other name passes.
        return !nativeTypeName.equals("clob") && !nativeTypeName.equals("blob")
        		&& !nativeTypeName.equals("raw");
    }

    /**
     * The hour of the time zone offset in results might have a single digit
     * (e.g. 2016-04-01 00.00.00.000000 +5:00), so this code pads it to two
     * digits (e.g. +05:00) and adds a positive sign when none is present.
     */
    @SuppressWarnings("unused")
    private String getParseableTimestampWithTZ(String s) {

        if (s.indexOf(':') > 0) {
            int i = s.lastIndexOf(' ');
            if (i > 0) {
                String tz = s.substring(i + 1);

                String sign;
                if (tz.startsWith("+") || tz.startsWith("-")) { // there's sign
                    sign = tz.substring(0, 1);
                    tz = tz.substring(1);
                } else
                    // sign is not included - assume positive
                    sign = "+";

                int colonIndex = tz.indexOf(':');
                if (colonIndex < 2) // add leading zero
                    tz = "0" + tz;

                s = s.substring(0, i) + " " + sign + tz;
            }
        }
        return s;
    }
}
