/*
 * Callback that receives one CloudFile, such as getMetadata's result.
 */
package com.lorvotor.controls;

public interface CloudFileBlock {
	public abstract void invoke(CloudFile file);
}
