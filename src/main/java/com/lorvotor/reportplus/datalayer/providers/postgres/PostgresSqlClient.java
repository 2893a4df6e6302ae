/*
 * Opens PostgreSQL connections and adapts values passing between JDBC and the data layer. The JDBC
 * URL is built from host, port and database, and each new session is switched to UTC before it is
 * returned. Errors are mapped to ReportPlus error codes by SQLState. Money and bool columns are
 * read as doubles, and date and time columns use local time unless their native type carries a
 * time zone. Calendar parameters become java.sql.Date or Timestamp, and "integer" and "boolean"
 * parameters are coerced before binding.
 */
package com.lorvotor.reportplus.datalayer.providers.postgres;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.providers.sql.BaseJdbcClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlConnectionFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class PostgresSqlClient extends BaseJdbcClient {
    /**
     * Calls errorHandler exactly once on both branches. A SQLException is mapped by its SQLState
     * through PostgresMetadataProvider, and any other exception is wrapped by
     * ReportPlusError.createError.
     */
    protected void HandleException(IDataLayerContext context, Exception exc, String dsId, DataLayerErrorBlock errorHandler) {
        if (exc instanceof SQLException) {
        	String code = ((SQLException)exc).getSQLState();
        	ReportPlusError error = new ReportPlusError(PostgresMetadataProvider.getRPErrorCodeFromProviderErrorCode(code), exc.getLocalizedMessage(), exc);
        	if (error.getErrorCode() == ReportPlusErrorCode.AUTHENTICATION_FAILED){
        		// Only authentication failures carry the data source id, so the handler can tell
        		// which source's credentials were rejected.
        		error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
        	}
      	
            errorHandler.invoke(error);
        }
        else {
            errorHandler.invoke(ReportPlusError.createError(exc));
        }
    }

    protected Connection createConnection(BaseDataSource ds, String host, int port, String database, boolean isDatabasesQuery, HashMap<String, String> connectionParams, AuthenticationCredentials credentials) throws SQLException {
        // Redshift defaults to port 5439 when none is given
        if (port <= 0 && ds.getProvider().equals(ProviderKeys.redshiftProviderKey)) {
            port = 5439;
        }
        String url = "jdbc:postgresql://" + host + (port > 0 ? ":" + port : "") + (database != null && database.length() > 0 ? "/" + database : "/");
        String user = credentials.getUser();
        String pass = credentials.getPassword();

        Connection connection = SqlConnectionFactory.getConnection("org.postgresql.Driver", url,
                user, pass);
      
        // For Postgres, need to issue command for query to apply UTC time zone
        Statement stmt = connection.createStatement();
        stmt.execute("SET TIME ZONE 'UTC'");
        stmt.close();
        
        return connection;
    }

    /**
     * The timestamptz and timetz types already carry a zone, so only other types fall back to
     * isLocalTimezoneUsedForDates(), which is true here.
     */
    protected boolean isLocalTimezoneUsedForColumn(DashboardDataType logicalName, String nativeType) {
        return !nativeType.equals("timetz") && !nativeType.equals("timestamptz") && this.isLocalTimezoneUsedForDates();
    }
    
    protected boolean isLocalTimezoneUsedForDates() {
        return true;
    }

    /**
     * Money values are parsed from their text form because of currency symbols and separators. For
     * example "$1,234.50" becomes "1234.50" and then 1234.5. Booleans map to 1 or 0.
     */
    protected double getDouble(ResultSet rs, int columnIndex, String nativeType) throws SQLException {
        if (nativeType.equals("money")) {
            String text = rs.getString(columnIndex);
            try {
                //remove not-number(digit) characters like $, £ and thousandths separator like ','
                String numericValue = text.replaceAll("[£$€,]", "");
                return Double.parseDouble(numericValue);
            }
            catch (Exception exc) {
                // Unparseable text becomes NaN rather than failing the row. This includes a null
                // value, whose replaceAll throws inside the try.
                return Double.NaN;
            }
            
        }
        else if (nativeType.equals("bool")) {
            return rs.getBoolean(columnIndex) ? 1d : 0d;
        }

        return rs.getDouble(columnIndex);
    }

    @Override
    protected Timestamp getTimestamp(ResultSet rs, int columnIndex, Calendar calendar, String nativeColumnType) throws SQLException {
        // The calendar argument is ignored, so the value is read as the driver returns it for the
        // UTC session.
        return rs.getTimestamp(columnIndex);
    }

    @Override
    protected Date getDate(ResultSet rs, int columnIndex, Calendar calendar, String nativeColumnType) throws SQLException {
        return rs.getDate(columnIndex);
    }

    @Override
    public Object transformParameter(Object parameter, String type){
        // A calendar becomes java.sql.Date only when type is exactly "date". Any other type,
        // including "time", gets a Timestamp with the same milliseconds.
        if(parameter instanceof GregorianCalendar){
            long millis = ((GregorianCalendar) parameter).getTimeInMillis();
            if(type.equals("date")){
                return new Date(millis);
            }
            else{
                return new Timestamp(millis);
            }
        }

        switch (type){
            case "integer":
                // Any Number is narrowed with intValue(), so 3.7 becomes 3.
                return ((Number)parameter).intValue();
            case "boolean":
                // Only a parameter whose string form is exactly "1" becomes true. "true", "0" or
                // anything else becomes false.
                return "1".equals(parameter.toString()) ? true : false;
        }

        return parameter;
    }
}
