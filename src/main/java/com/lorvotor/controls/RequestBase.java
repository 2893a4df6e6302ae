package com.lorvotor.controls;

/**
 * Something that can be executed and cancelled; identifier is the key it is managed under.
 */
public abstract class RequestBase implements IRequest {
	public String identifier;

	public abstract void execute();

	public abstract void cancel();
}
