package com.lorvotor.controls;

/**
 * How a response body is handed to the success block: JSON as a CPJSONObject (or ArrayList for a
 * top-level array), JSON_STREAMING through a push parser, XML as a NativeXmlProxy, STRING as text.
 */
public enum SessionResponseType {
	JSON, JSON_STREAMING, XML, STRING
}
