/*
 * Lets a connector report the identifier that names it.
 */
package com.lorvotor.reveal.core;

public interface IConnector
{
	public String getConnectorId();
}
