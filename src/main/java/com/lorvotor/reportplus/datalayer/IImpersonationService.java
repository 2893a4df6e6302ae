package com.lorvotor.reportplus.datalayer;

/**
 * Interface for making local and remote providers work after implementer has impersonated current thread, for instance.
 */
public interface IImpersonationService {

	/**
	 * User name to use after the current thread has been impersonated.
	 */
	String getCurrentUserName();
}
