/*
 * JDBC client for SQL Server. It opens connections by loading the SQL Server driver and turning
 * the data source's encryption settings and the credentials into driver properties. It turns
 * SQLExceptions into report errors through the metadata provider's code mapping, asks for type
 * inference only on date and time columns that carry a format, and rejects the image column type.
 * A static helper broadcasts a browser request over UDP and parses the collected replies into
 * server instances.
 */
package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.sql.BaseJdbcClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class MsSqlClient extends BaseJdbcClient {

    @Override
    protected boolean isTypeInferenceNeeded() {
        return true;
    }

    /**
     * The driver is looked up by this name through Class.forName before each connection is opened.
     */
    private static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    @Override
    protected void HandleException(IDataLayerContext context, Exception exc, String dsId, DataLayerErrorBlock errorHandler)
    {
        if(exc instanceof SQLException)
        {
            int code = ((SQLException)exc).getErrorCode();
            // The SQL Server vendor error code, not the SQLState, picks the report error code, and
            // the localized message and the original exception are kept on the error.
            ReportPlusError error = new ReportPlusError(MsSqlServerMetadataProvider.getRPErrorCodeFromProviderErrorCode(code), exc.getLocalizedMessage(), exc);
            // Only authentication failures carry the data source id, so the error can be traced
            // back to the data source whose credentials failed.
            if(error.getErrorCode() == ReportPlusErrorCode.AUTHENTICATION_FAILED)
            {
                error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
            }

            errorHandler.invoke(error);
        }
        else {
            // Exceptions that are not SQLExceptions get no vendor-code mapping and are wrapped
            // generically.
            errorHandler.invoke(ReportPlusError.createError(exc));
        }
    }

    @Override
    protected  boolean isTypeInferenceNeededForColumn(TableSchemaColumn column) {
        DashboardDataType type = column.getType();
        // For example, a DATE_TIME column with a date format returns true; the same column without
        // a format, or a numeric column with one, returns false.
        return (type == DashboardDataType.DATE || type == DashboardDataType.TIME || type == DashboardDataType.DATE_TIME) && column.getDateFormat() != null;
    }

    @Override
    protected Connection createConnection(BaseDataSource ds, String host, int port, String database, boolean isDatabasesQuery, HashMap<String, String> connectionParams, AuthenticationCredentials credentials) throws SQLException {

        try {
            // A missing driver is rethrown as a SQLException, so callers see one exception type
            // for every connection failure.
            Class.forName(DRIVER_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            throw new SQLException("Driver class not found: " + DRIVER_CLASS_NAME, e);
        }


        String url = "jdbc:sqlserver://" + host + ( port > 0 ? ":" + port : "");

        Properties properties = new Properties();

        // A database is named only for ordinary queries; when listing databases it is left out, so
        // the connection opens on the server's default database.
        if(!isDatabasesQuery && database != null)
            properties.put("databaseName", database);

        // Encryption is off unless the data source turns it on, and trustServerCertificate is only
        // sent when encryption is on.
        boolean encrypt = ds.getProperties().getBoolValue(EngineConstants.msSqlEncrypt, false);
        properties.put("encrypt", encrypt ? "true" : "false");
        if(encrypt){
            boolean trustServerCertificate = ds.getProperties().getBoolValue(EngineConstants.msSqlTrustServerCertificate, false);
            properties.put("trustServerCertificate", trustServerCertificate ? "true" : "false");
        }

        String username = credentials.getUser();
        // User and password are sent only when non-null, so a null pair leaves authentication to
        // the driver's other settings.
        if(username != null)
            properties.put("userName", credentials.getUser());

        String password = credentials.getPassword();
        if(password != null)
            properties.put("password", credentials.getPassword());

        String domain = credentials.getDomain();
        // A non-empty domain switches to integrated NTLM authentication with that domain; an empty
        // domain is treated like null.
        if(domain != null && !domain.isEmpty()) {
            properties.put("domain", domain);
            properties.put("integratedSecurity", "true");
            properties.put("authenticationScheme", "NTLM");
        }

        return DriverManager.getConnection(url, properties);
    }

    @Override
    protected boolean isSupportedNativeColumnType(String nativeType) {
        // we do not support blob type queries
        if(nativeType.equals("image"))
            return false;
        // Every other native type name is accepted; the check is an exact, case-sensitive match on
        // "image".
        return true;
    }

    // Broadcasts a SQL Server Browser request and collects responses until the receive times out
    @SuppressWarnings("unchecked")
    public static ArrayList discoverInstances(ArrayList<String> sqlInstances) {
        // Reply payloads are appended here and parsed only once, when the receive times out.
        String rawMessageContents = "";
        if (sqlInstances == null) {
            sqlInstances = new ArrayList<>();
        }

        DatagramSocket socket = null;
        try {
            InetAddress address
                    = InetAddress.getByName("255.255.255.255");
            // The broadcast carries this single byte and no other data.
            byte[] msg = new byte[]{(byte) 0x02};

            socket = new DatagramSocket();
            DatagramPacket packet = new DatagramPacket(msg, msg.length, address, 1434);
            socket.send(packet);

            byte[] byteBuffer = new byte[1024];
            // The one-second timeout restarts with each receive, so collection goes on while
            // replies keep arriving within a second of each other, and stops after one quiet
            // second.
            socket.setSoTimeout(1000);
            while (true) {

                packet = new DatagramPacket(byteBuffer, byteBuffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException timeEx) {
                    socket.close();
                    MsSqlServerInstance.serverInstanceListFromRawMessage(sqlInstances, rawMessageContents);
                    return sqlInstances;
                }

                // Bytes 1 and 2 hold the payload length, low byte first: byte 1 = 0x10 and byte 2
                // = 0x01 give 0x0110, that is 272.
                short packetLength = (short) ((0xFF & byteBuffer[2]) << 8
                        | (0xFF & byteBuffer[1]));
                // The payload starts at byte 3 and is cut to the smaller of the stated length and
                // the bytes actually received, so a short datagram is not read past its end.
                String singleResponse = new String(byteBuffer, 3, Math.min(packetLength, packet.getLength() - 3));
                rawMessageContents += singleResponse;
                // A fresh buffer is used for each reply.
                byteBuffer = new byte[1024];

                socket.send(packet);

            }
        } catch (Exception ex) {
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        // Reached only when an exception other than the receive timeout ends the loop; the
        // gathered text is then not parsed and the list is returned as passed in, or empty if null
        // was given.
        return sqlInstances;
    }
}
