/*
 * Exposes per-request values, here only the user's time zone as a string.
 */
package com.lorvotor.reveal.core;

public interface IRequestAttributes
{
	String getUserTimeZone();
}
