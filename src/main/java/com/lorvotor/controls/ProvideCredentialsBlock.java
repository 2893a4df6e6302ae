/*
 * A callback that takes no argument and supplies credentials when asked.
 */
package com.lorvotor.controls;

public interface ProvideCredentialsBlock {
	public abstract RQCredentials invoke();
}
