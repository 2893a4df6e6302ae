/*
 * Builds an SSAS protocol client over TCP from a data source's properties and a set of user
 * credentials, and offers liveness and close operations on the client it returns. createConnection
 * checks the credentials, reads Host and Port, reduces the host with getRealHostName and then
 * splits it with parseHostAndInstance. It then constructs an SSASTcpClient and connects it.
 * Failures go to the error block and the method returns null instead of throwing, so callers must
 * check for null. The other two methods cast the connection object they receive to SSASTcpClient.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.util.ConnectionFactory;

import java.net.URI;
import java.net.URISyntaxException;

public class SSASTcpConnectionFactory implements ConnectionFactory {

	public ISSASProtocolClient createConnection(IDataLayerContext context, BaseDataSource dsItem, AuthenticationInfo authenticationInfo, DataLayerErrorBlock errorHandler) {

		// Null or non-credential authentication info is reported before any properties are read or
		// any socket is opened.
		if (authenticationInfo == null) {
			errorHandler.invoke(new ReportPlusError("Credentials not specified"));
			return null;
		} else if (!(authenticationInfo instanceof AuthenticationCredentials)) {
			errorHandler.invoke(new ReportPlusError("Invalid credentials type"));
			return null;
		}

		AuthenticationCredentials credentials = (AuthenticationCredentials) authenticationInfo;

		try {
			NativeTypedDictionary dsProperties = dsItem.getProperties();
			String host = (String) dsProperties.getObjectValue("Host");
			// A missing Port and a zero or negative Port both fall back to 2383.
			int port = dsProperties.containsKey("Port") ? dsProperties.getIntValue("Port") : -1;
			if (port <= 0)
				port = 2383;
			// Any port embedded in Host is dropped here, and only the Port property decides the
			// port.
			host = getRealHostName(host);
			String[] hostAndInstance = parseHostAndInstance(host);

			ISSASProtocolClient res = new SSASTcpClient(hostAndInstance[0], hostAndInstance[1], port);

			res.connect(credentials.getDomain(), credentials.getUser(), credentials.getPassword());
			return res;
		} catch (Exception e) {
			// Authentication failures keep their own error code and carry the data source id;
			// every other exception is wrapped generically.
			if (e instanceof SSASAuthenticationFailedException) {
				ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, e.getMessage(), e);
				error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsItem.getId());
				errorHandler.invoke(error);
			} else
				errorHandler.invoke(ReportPlusError.createError(e));
			return null;
		}
	}

	public boolean isConnectionAlive(Object connection) {
		return !((SSASTcpClient) connection).isDisconnected();
	}

	public void closeConnection(Object connection) {
		((SSASTcpClient) connection).close();
	}

	private static String getRealHostName(String host) {
		// Only a host containing a colon is parsed as a URI. "srv:1234" parses with no host, so it
		// is retried as "//srv:1234", which yields "srv". A string the URI parser rejects is
		// returned unchanged.
		if (host.contains(":")) {
			try {
				URI uri = new URI(host);
				if (uri.getHost() == null)
					uri = new URI("//" + host);
				return uri.getHost() != null ? uri.getHost() : host; // extract the hostname
			} catch (URISyntaxException e) {
				return host;
			}
		}
		return host;
	}

	private static String[] parseHostAndInstance(String hostName) {
		String[] pair = new String[2];
		// A percent-encoded backslash becomes a real backslash before the split. "srv%5CSALES"
		// gives {"srv", "SALES"}, while plain "srv" gives {"srv", null}.
		hostName = hostName.replaceAll("%5C", "\\\\");
		int sepIndex = hostName.indexOf('\\');
		if (sepIndex < 0)
			pair[0] = hostName;
		else {
			pair[0] = hostName.substring(0, sepIndex);
			pair[1] = hostName.substring(sepIndex + 1);
		}
		return pair;
	}

}
