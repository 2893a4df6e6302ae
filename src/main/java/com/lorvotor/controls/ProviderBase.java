package com.lorvotor.controls;

/**
 * A signed-in account of a service, within an application context.
 */
public abstract class ProviderBase {
	public ProviderBase(String contextId) {
	}

	/**
	 * The account as JSON text, which the providers' accountId(String) read back.
	 */
	public abstract String convertToString();
}
