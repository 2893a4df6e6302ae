/*
 * Work that can be started with execute and stopped with cancel.
 */
package com.lorvotor.controls;

public interface IRequest {
	public abstract void execute();

	public abstract void cancel();
}
