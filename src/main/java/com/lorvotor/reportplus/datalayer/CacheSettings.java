/*
 * Plain holder for cache limits: a size limit in megabytes, a polling interval and a default
 * sliding expiration, each an int that stays zero until set.
 */
package com.lorvotor.reportplus.datalayer;

/**
 * @hide
 */
public class CacheSettings
{
	private int _sizeLimitMb;
	public int setSizeLimitMb(int value)
	{
		_sizeLimitMb = value;
		return value;
	}
	public int getSizeLimitMb()
	{
		return _sizeLimitMb;
	}
	private int _pollingInterval;

	public int setPollingInterval(int value)
	{
		_pollingInterval = value;
		return value;
	}
	public int getPollingInterval()
	{
		return _pollingInterval;
	}
	private int _defaultSlidingExpiration;
	public int setDefaultSlidingExpiration(int value)
	{
		_defaultSlidingExpiration = value;
		return value;
	}
	public int getDefaultSlidingExpiration()
	{
		return _defaultSlidingExpiration;
	}
}
