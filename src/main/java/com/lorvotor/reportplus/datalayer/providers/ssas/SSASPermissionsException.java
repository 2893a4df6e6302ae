/*
 * Unchecked exception type that carries only a message string.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

public class SSASPermissionsException extends RuntimeException
{
	public SSASPermissionsException( String message )
	{
		super( message );
	}
}
