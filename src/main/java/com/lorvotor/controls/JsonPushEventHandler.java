package com.lorvotor.controls;

/**
 * Receives the events of JsonPushParser in document order.
 */
public interface JsonPushEventHandler
{
	void didStartDocument();

	void didEndDocument();

	void didStartDictionary();

	void didMapKey(String key);

	void didEndDictionary();

	void didStartArray();

	void didEndArray();

	void didAddString(String value);

	/**
	 * A number written without fraction or exponent that fits a long.
	 */
	void didAddInteger(long value);

	void didAddFloat(double value);

	void didAddBoolean(boolean value);

	void didAddNull();
}
