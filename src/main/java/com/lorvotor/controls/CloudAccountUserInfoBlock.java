/*
 * Callback that receives the user info read by getAccountInfo on success.
 */
package com.lorvotor.controls;

public interface CloudAccountUserInfoBlock {
	public abstract void invoke(CloudAccountUserInfo info);
}
