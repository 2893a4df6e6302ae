/*
 * Converts between JSON text and plain Java values. Parsing runs JsonPushParser over the string
 * with a TreeBuilder handler, which nests LinkedHashMaps and ArrayLists on a stack as events
 * arrive; any parse error yields null. Serializing walks the value recursively, writing maps as
 * objects, collections and arrays as JSON arrays, and any other object as its toString() in
 * quotes.
 */
package com.lorvotor.controls;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON text to and from plain values: objects become HashMaps (keeping the key order of the
 * text), arrays ArrayLists, numbers Integer, Long or Double, and JSON null a Java null.
 */
public class NativeJSONUtility
{
	/**
	 * Parses any JSON value; returns null when the text is not valid JSON.
	 */
	public static Object parse(String json)
	{
		if (json == null)
			return null;
		TreeBuilder builder = new TreeBuilder();
		// With no error block the parse error is dropped; the text "null" also gives null, so null
		// alone does not tell bad JSON from JSON null.
		if (!JsonPushParser.parse(json, builder, null))
			return null;
		return builder.result;
	}

	/**
	 * Parses a JSON object; returns null when the text is not valid JSON or not an object.
	 */
	public static HashMap deserialize(String json)
	{
		Object value = parse(json);
		// LinkedHashMap is a HashMap, so objects pass; "[1]" parses to an ArrayList and gives
		// null.
		return value instanceof HashMap ? (HashMap)value : null;
	}

	public static String serialize(Object value)
	{
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	public static HashMap convertJsonObjectToDictionary(Object value)
	{
		if (value instanceof CPJSONObject)
			return ((CPJSONObject)value).getJSONObject();
		return value instanceof HashMap ? (HashMap)value : null;
	}

	public static ArrayList convertJsonArrayToList(Object value)
	{
		return value instanceof ArrayList ? (ArrayList)value : null;
	}

	public static ArrayList getKeys(HashMap json)
	{
		return new ArrayList(json.keySet());
	}

	public static boolean isJSONNullValue(Object value)
	{
		return value == null;
	}

	public static void removeEntry(HashMap json, String key)
	{
		json.remove(key);
	}

	private static void write(StringBuilder sb, Object value)
	{
		// Both null and wrappedNull are written as JSON null.
		if (NativeNullableUtility.isNull(value))
		{
			sb.append("null");
		}
		else if (value instanceof String)
		{
			writeString(sb, (String)value);
		}
		else if (value instanceof Boolean)
		{
			sb.append(value.toString());
		}
		else if (value instanceof Double || value instanceof Float)
		{
			double d = ((Number)value).doubleValue();
			// NaN and the infinities have no JSON form and are written as null.
			if (Double.isNaN(d) || Double.isInfinite(d))
				sb.append("null");
			else
				// keeps the ".0" so the number reads back as a Double
				sb.append(value.toString());
		}
		else if (value instanceof Number)
		{
			// Covers Integer, Long and any other Number through its toString().
			sb.append(value.toString());
		}
		else if (value instanceof CPJSONObject)
		{
			write(sb, ((CPJSONObject)value).getJSONObject());
		}
		else if (value instanceof Map)
		{
			sb.append('{');
			boolean first = true;
			for (Object o : ((Map)value).entrySet())
			{
				Map.Entry entry = (Map.Entry)o;
				if (!first)
					sb.append(',');
				first = false;
				// Keys of any type become strings: an Integer key 1 is written as "1".
				writeString(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				write(sb, entry.getValue());
			}
			sb.append('}');
		}
		else if (value instanceof Collection)
		{
			sb.append('[');
			boolean first = true;
			for (Object item : (Collection)value)
			{
				if (!first)
					sb.append(',');
				first = false;
				write(sb, item);
			}
			sb.append(']');
		}
		else if (value.getClass().isArray())
		{
			// Primitive arrays are read through reflection, which boxes each element before it is
			// written.
			sb.append('[');
			int n = Array.getLength(value);
			for (int i = 0; i < n; i++)
			{
				if (i > 0)
					sb.append(',');
				write(sb, Array.get(value, i));
			}
			sb.append(']');
		}
		else
		{
			writeString(sb, value.toString());
		}
	}

	private static void writeString(StringBuilder sb, String s)
	{
		sb.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int)c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}

	/**
	 * Builds HashMaps and ArrayLists from the push parser's events.
	 */
	private static class TreeBuilder implements JsonPushEventHandler
	{
		/**
		 * Set by the first value added while no container is open, which is the top-level value.
		 */
		Object result;
		private final ArrayList<Object> _stack = new ArrayList<Object>();
		/**
		 * Parallel to _stack: one key slot per open container, null for arrays; didMapKey
		 * overwrites the slot of the innermost object.
		 */
		private final ArrayList<String> _keys = new ArrayList<String>();

		private void add(Object value)
		{
			if (_stack.isEmpty())
			{
				result = value;
				return;
			}
			Object top = _stack.get(_stack.size() - 1);
			if (top instanceof HashMap)
				((HashMap)top).put(_keys.get(_keys.size() - 1), value);
			else
				((ArrayList)top).add(value);
		}

		private void push(Object container)
		{
			// The container joins its parent, or becomes result, before it is pushed, so nesting
			// is linked before it is filled.
			add(container);
			_stack.add(container);
			_keys.add(null);
		}

		private void pop()
		{
			_stack.remove(_stack.size() - 1);
			_keys.remove(_keys.size() - 1);
		}

		public void didStartDocument() { }
		public void didEndDocument() { }
		public void didStartDictionary() { push(new LinkedHashMap()); }
		public void didMapKey(String key) { _keys.set(_keys.size() - 1, key); }
		public void didEndDictionary() { pop(); }
		public void didStartArray() { push(new ArrayList()); }
		public void didEndArray() { pop(); }
		public void didAddString(String value) { add(value); }

		public void didAddInteger(long value)
		{
			// 5 is stored as Integer 5, 3000000000 as a Long.
			if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
				add((int)value);
			else
				add(value);
		}

		public void didAddFloat(double value) { add(value); }
		public void didAddBoolean(boolean value) { add(value); }
		/**
		 * Inside an object the key is kept with a null value.
		 */
		public void didAddNull() { add(null); }
	}
}
