/*
 * JDBC client for MySQL that connects through the MariaDB driver. It builds the connection URL
 * with a UTC session time zone and zero dates mapped to null, and converts Java parameter types
 * before binding. Errors whose message mentions access denial are mapped to authentication
 * failures. Date, time and bit columns are read with MySQL-specific handling.
 */
package com.lorvotor.reportplus.datalayer.providers.mysql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.providers.sql.BaseJdbcClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlConnectionFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class MySqlClient extends BaseJdbcClient {

    @Override
    protected boolean isTypeInferenceNeeded() {
        // Type inference is turned off for this client by always returning false.
        return false;
    }

    /**
     * typeName is not consulted; conversion depends only on the value's runtime class.
     */
    @Override
    protected Object transformParameter(Object parameter, String typeName) {

        // Calendars are bound as java.util.Date, characters as one-character strings and booleans
        // as 1 or 0; every other value passes through unchanged.
        if (parameter instanceof GregorianCalendar) {
            return ((GregorianCalendar) parameter).getTime();
        }

        if (parameter instanceof Character) {
            return ((Character) parameter).toString();
        }

        if (parameter instanceof Boolean) {
            return (Boolean) parameter ? 1 : 0;
        }

        return parameter;
    }

    @Override
    protected Connection createConnection(
            BaseDataSource baseDataSource,
            String host,
            int port,
            String database,
            boolean isDatabasesQuery,
            HashMap<String, String> connectionParams,
            AuthenticationCredentials credentials) throws SQLException {
        String connectionString = "jdbc:mariadb://"
                + host
                + (port > 0 ? ":" + port : "")
                + "/"
                + (database != null ? database : "")
                + "?"
                + "useLegacyDatetimeCode=false"
                + "&"
                // The session time zone is set to UTC so that times match between MySql and Java.
                + "sessionVariables=time_zone='+00:00'"
                // Zero dates are not valid in Java, they are returned as null.
                 + "&"
                 + "zeroDateTimeBehavior=convertToNull";

        String username = credentials.getUser();
        String password = credentials.getPassword();

        return SqlConnectionFactory.getConnection("org.mariadb.jdbc.Driver", connectionString, username, password);
    }

    @Override
    protected Statement createStatement(Connection connection) throws SQLException {
        Statement st = super.createStatement(connection);
        // Fetch rows in batches of 1000.
        st.setFetchSize(1000);
        return st;
    }

    @Override
    protected void HandleException(IDataLayerContext context, Exception e, String dsId, DataLayerErrorBlock errorHandler) {
        // Only SQL exceptions whose message contains "Access denied" become AUTHENTICATION_FAILED
        // errors carrying the data source id; all others get the generic error.
        if (e instanceof SQLException) {
            String errorMessage = ((SQLException)e).getMessage();

            if (errorMessage.contains("Access denied")){
                ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, e.getLocalizedMessage(), e);
                error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
                errorHandler.invoke(error);
            } else {
                errorHandler.invoke(ReportPlusError.createError(e));
            }

            return;
        }

        errorHandler.invoke(ReportPlusError.createError(e));
    }

    @Override
    protected Date getTimestamp(ResultSet rs, int index, Calendar cal, String dbTypeName) throws SQLException {
        Date dttm = super.getTimestamp(rs, index, cal, dbTypeName);
        if (dttm == null)
            return null;

        // A time-only value from the base reader is moved onto the local date already held in cal,
        // and the combined instant is returned.
        if ("time".equals(dbTypeName)) {
            // Time values are placed on the local date held by the calendar.
            setLocalDateValue(cal, dttm);
            return cal.getTime();
        }

        return dttm;
    }

    // Truncates the value to midnight.
    @Override
    protected Date getDate(ResultSet rs, int index, Calendar cal, String dbTypeName) throws SQLException {
        Date dttm = getTimestamp(rs, index, cal, dbTypeName);

        if (dttm == null)
            return null;

        // After the time branch in getTimestamp, cal already holds the value; otherwise it is
        // loaded so the fields below describe dttm.
        if (cal.getTimeInMillis() != dttm.getTime()) {
            cal.setTimeInMillis(dttm.getTime());
        }

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int millisecond = cal.get(Calendar.MILLISECOND);

        // A value already at midnight is returned as the original object without touching the
        // calendar fields.
        if (hour == 0 && minute == 0 && second == 0 && millisecond == 0) {
            return dttm;
        }

        // Example: 14:30:15.250 becomes 00:00:00.000 on the same day, in the calendar's time zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    // Bit field values are read as the numbers 0 / 1.
    @Override
    protected double getDouble(ResultSet resultSet, int ordinal, String dbTypeName) throws SQLException {
        // A null type name falls through to a plain getDouble read.
        if (dbTypeName != null && dbTypeName.equals("bit")) {
            return resultSet.getBoolean(ordinal) ? 1.0d : 0.0d;
        } else {
            return resultSet.getDouble(ordinal);
        }
    }
}
