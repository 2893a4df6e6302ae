/*
 * Unchecked error thrown here for empty or rejected login credentials.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

public class SSASAuthenticationFailedException extends RuntimeException
{
	public SSASAuthenticationFailedException( String message )
	{
		super( message );
	}
}
