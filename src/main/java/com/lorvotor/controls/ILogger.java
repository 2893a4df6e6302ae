package com.lorvotor.controls;

/**
 * Messages take "{}" placeholders, filled in order by the arguments.
 */
public interface ILogger {
	public abstract boolean getIsDebugEnabled();

	public abstract void debug(String message, Object... args);

	public abstract void info(String message, Object... args);

	public abstract void warn(String message, Object... args);

	public abstract void error(String message, Object... args);
}
