/*
 * A callback that is handed a TokenState, the OAuth state of one account.
 */
package com.lorvotor.controls;

public interface TokenRecievedBlock {
	public abstract void invoke(TokenState tokenState);
}
