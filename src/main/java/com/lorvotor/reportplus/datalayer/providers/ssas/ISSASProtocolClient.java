/*
 * Declares a connection that is opened with credentials, exchanges string messages and is then
 * closed.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import java.io.IOException;

public interface ISSASProtocolClient {
	void connect(String url, String userName, String password) throws IOException, SSASAuthenticationFailedException;
	String sendMessage(String message) throws IOException;
	void close();
}
