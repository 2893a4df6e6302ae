/*
 * Opens JDBC connections through the jTDS driver and sets how the base JDBC client reports errors
 * and treats columns. SQL errors are mapped to ReportPlus error codes by their vendor code. Date
 * and time columns that have a date format get type inference, and image columns are reported as
 * unsupported.
 */
package com.lorvotor.reportplus.datalayer.providers.sybase;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.providers.sql.BaseJdbcClient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

public class SybaseSqlClient extends BaseJdbcClient
{
    private static final String DRIVER_CLASS_NAME = "net.sourceforge.jtds.jdbc.Driver";

    @Override
    protected void HandleException(IDataLayerContext context, Exception exc, String dsId, DataLayerErrorBlock errorHandler)
    {
        // The vendor error code is translated through SybaseMetadataProvider, and the error keeps
        // the driver's localized message and the original exception.
        if(exc instanceof SQLException)
        {
            int code = ((SQLException) exc).getErrorCode();

            ReportPlusError error = new ReportPlusError(SybaseMetadataProvider.getRPErrorCodeFromProviderErrorCode(context, code), exc.getLocalizedMessage(), exc);
            // Only authentication failures carry the data source id as additional info; other
            // mapped errors are passed on without it.
            if (error.getErrorCode() == ReportPlusErrorCode.AUTHENTICATION_FAILED) {
                error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
            }
            errorHandler.invoke(error);
        }
        else
        {
            // Exceptions other than SQLException have no vendor code, so they go through the
            // generic ReportPlusError.createError.
            errorHandler.invoke(ReportPlusError.createError(exc));
        }
    }

    @Override
    protected boolean isTypeInferenceNeeded()
    {
        // date fields need type inference
        return true;
    }

    @Override
    protected boolean isTypeInferenceNeededForColumn(TableSchemaColumn column)
    {
        DashboardDataType type = column.getType();
        // A column qualifies only when it is DATE, TIME or DATE_TIME and already has a date
        // format; a date column without one is not inferred.
        return (type == DashboardDataType.DATE || type == DashboardDataType.TIME || type == DashboardDataType.DATE_TIME) && column.getDateFormat() != null;
    }

    @Override
    protected Connection createConnection(BaseDataSource ds, String host, int port, String database,
                                          boolean isDatabasesQuery, HashMap<String, String> connectionParams, AuthenticationCredentials credentials) throws SQLException
    {
        try
        {
            // Loading the class registers the jTDS driver with DriverManager. A missing driver is
            // rethrown as SQLException, so callers handle it like any other connection failure.
            Class.forName(DRIVER_CLASS_NAME);
        }
        catch (ClassNotFoundException e)
        {
            throw new SQLException("Driver class not found: "+DRIVER_CLASS_NAME, e);
        }

        String url;
        url = "jdbc:jtds:sybase://" + host+ (port > 0 ? ":" + port : ":5000");

        if (database != null)
        {
            url += ";DatabaseName=" + database;
        }

        // credentials must not be null, since its domain is read directly. A null or empty domain
        // adds nothing to the URL.
        String domain = credentials.getDomain();
        if (domain != null && domain.length() > 0)
        {
            url = url + ";domain=" + domain;
        }

        String user = credentials.getUser();
        String pass = credentials.getPassword();
        return DriverManager.getConnection(url, user, pass);
    }
	
	@Override
    protected boolean isSupportedNativeColumnType(String nativeType)
    {
        // image columns are not supported
        if (nativeType.equals("image"))
        {
            return false;
        }

        // The match is exact and case-sensitive, so any other type name, including IMAGE in upper
        // case, is accepted.
        return true;
    }
}
