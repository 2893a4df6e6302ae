package com.lorvotor;

/**
 The direction of the sorting.
*/
public enum GoogleAnalyticsSortDirection
{
	/**
	 Sort in an ascending order.
	*/
	ASCENDING (0),
	/**
	 Sort in an descending order.
	*/
	DESCENDING (1),
	/**
	 Do not sort.
	*/
	NONE (2),
	;
	private int _value;

	GoogleAnalyticsSortDirection(int value)
	{
		this._value = value;
	}

	public int getValue() { return this._value; }
	/**
	 * Any value other than 0, 1 or 2 falls back to __DEFAULT, which is ASCENDING, not NONE.
	 */
	public static GoogleAnalyticsSortDirection valueOf(int value)
	{
		switch (value)
		{
			case 0:
				return ASCENDING;
			case 1:
				return DESCENDING;
			case 2:
				return NONE;
		}
		return __DEFAULT;
	}

	public static final GoogleAnalyticsSortDirection __DEFAULT = ASCENDING;
}
