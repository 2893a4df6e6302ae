package com.lorvotor.reportplus.datalayer;

/**
 *  Possible values for cache usage.
 *  @hide
 **/
public enum CacheUsageMode
{
	/**
	 *  Use default behavior with caches.
	 */
	DEFAULT_MODE(0),
	/**
	 *  Use default behavior, but always rebuild a new cache at the end.
	 */
	REBUILD_CACHES(1),
	/**
	 *  Use caches even if expired and allow getting old data instead of waiting for a refresh from the source.
	 */
	USE_EVEN_IF_EXPIRED(2),
	/**
	 *  Do not use caches at all
	 */
	DONT_USE_CACHES(3);

	private int _value;

	private CacheUsageMode(int value)
	{
		_value = value;
	}

	public int getValue()
	{
		return _value;
	}
	
	public final static CacheUsageMode __DEFAULT = DEFAULT_MODE; 

	/**
	 * Maps stored integers back to modes. Any other value, including negatives, falls back to
	 * DEFAULT_MODE instead of failing.
	 */
	public static CacheUsageMode valueOf(int value)
	{
		switch (value)
		{
			case 0:
				return DEFAULT_MODE;
			case 1:
				return REBUILD_CACHES;
			case 2:
				return USE_EVEN_IF_EXPIRED;
			case 3:
				return DONT_USE_CACHES;
		}
		return __DEFAULT;
	}
}
