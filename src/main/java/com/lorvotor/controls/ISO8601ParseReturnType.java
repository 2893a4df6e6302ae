package com.lorvotor.controls;

/**
 * What ISO8601DateParser.tryParse returns: the parsed date, or the name of the form matched.
 */
public enum ISO8601ParseReturnType
{
	DATE,
	FORMAT;

	public static final ISO8601ParseReturnType __DEFAULT = DATE;
}
