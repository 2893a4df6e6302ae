/*
 * Callback taking one CPError; GenericRequest passes one to JsonPushParser to capture parse
 * failures.
 */
package com.lorvotor.controls;

public interface ErrorBlock {
	public abstract void invoke(CPError error);
}
