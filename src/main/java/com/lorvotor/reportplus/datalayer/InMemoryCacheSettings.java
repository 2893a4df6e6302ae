/*
 * Holds three int settings for an in-memory cache: a size limit in megabytes, a polling interval
 * and a default sliding expiration. Each setter stores its value and returns it, and unset values
 * read as 0.
 */
package com.lorvotor.reportplus.datalayer;

public class InMemoryCacheSettings
{
	public int setSizeLimitMb(int value)
	{
		_sizeLimitMb = value;
		return value;
	}
	private int _sizeLimitMb;
	public int getSizeLimitMb()
	{
		return _sizeLimitMb;
	}
	
	public int setPollingInterval(int value)
	{
		_pollingInterval = value;
		return value;
	}
	private int _pollingInterval;
	public int getPollingInterval()
	{
		return _pollingInterval;
	}
	
	public int setDefaultSlidingExpiration(int value)
	{
		_defaultSlidingExpiration = value;
		return value;
	}
	private int _defaultSlidingExpiration;
	public int getDefaultSlidingExpiration()
	{
		return _defaultSlidingExpiration;
	}
}
