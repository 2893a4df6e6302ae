/*
 * Parses JSON from a Reader in one pass by recursive descent and reports each value to the handler
 * as it is read. parseDocument reads the first non-space character and hands it to parseValue,
 * which picks parseObject, parseArray, readString, expect or parseNumber from it; the containers
 * call parseValue again for each element. Characters come through an 8192-character buffer indexed
 * by _pos and _len, and _offset keeps error positions absolute across refills. Syntax errors and
 * cancellation throw the unchecked JsonParseException, which run turns into false as it does an
 * IOException.
 */
package com.lorvotor.controls;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * Streaming JSON parser: reads the text once and calls the handler for each event, without
 * building the document in memory.
 */
public class JsonPushParser
{
	private final Reader _reader;
	private final JsonPushEventHandler _handler;
	private final CancellationSignal _cancellationSignal;
	/**
	 * _pos is the next unread index and _len the count of valid characters from the last fill;
	 * _offset counts the characters of earlier fills, so _offset + _pos is the position in the
	 * whole text.
	 */
	private final char[] _buffer = new char[8192];
	private int _pos;
	private int _len;
	private long _offset;
	/**
	 * Scratch text shared by readString and parseNumber; each clears it first, and neither calls
	 * the other while building its text.
	 */
	private final StringBuilder _sb = new StringBuilder();

	private JsonPushParser(Reader reader, JsonPushEventHandler handler, CancellationSignal cancellationSignal)
	{
		_reader = reader;
		_handler = handler;
		_cancellationSignal = cancellationSignal;
	}

	/**
	 * Parses the UTF-8 stream. Returns false after reporting the error to errorBlock (when given).
	 */
	public static boolean parse(InputStream stream, JsonPushEventHandler handler, ErrorBlock errorBlock)
	{
		return parse2(stream, handler, errorBlock, null);
	}

	/**
	 * As parse; a cancelled signal stops the parse, which is then reported as an error.
	 */
	public static boolean parse2(InputStream stream, JsonPushEventHandler handler, ErrorBlock errorBlock, CancellationSignal cancellationSignal)
	{
		return run(new InputStreamReader(stream, StandardCharsets.UTF_8), handler, errorBlock, cancellationSignal);
	}

	public static boolean parse(String json, JsonPushEventHandler handler, ErrorBlock errorBlock)
	{
		return run(new StringReader(json), handler, errorBlock, null);
	}

	private static boolean run(Reader reader, JsonPushEventHandler handler, ErrorBlock errorBlock, CancellationSignal cancellationSignal)
	{
		try
		{
			// A new parser is made for each call; events delivered before an error are not taken
			// back, so the handler may already hold part of a document when false is returned.
			new JsonPushParser(reader, handler, cancellationSignal).parseDocument();
			return true;
		}
		catch (IOException | JsonParseException ex)
		{
			// Only these two exception types become a false result; an exception thrown by the
			// handler itself passes out of run.
			if (errorBlock != null)
				errorBlock.invoke(new CPError(ex));
			return false;
		}
	}

	static class JsonParseException extends RuntimeException
	{
		JsonParseException(String message)
		{
			super(message);
		}
	}

	private void parseDocument() throws IOException
	{
		_handler.didStartDocument();
		int c = nextNonSpace();
		// A leading byte order mark is skipped once, so text that starts with it still parses.
		if (c == 0xFEFF)
			c = nextNonSpace();
		parseValue(c);
		// Exactly one top-level value is allowed: "1 2" fails here after the 1 has been reported.
		if (nextNonSpace() != -1)
			throw error("Unexpected text after the JSON value");
		_handler.didEndDocument();
	}

	private void parseValue(int c) throws IOException
	{
		// Checked at every value, nested ones included, so a long array stops between elements.
		if (_cancellationSignal != null && _cancellationSignal.isCancelled())
			throw new JsonParseException("Parsing cancelled");
		switch (c)
		{
			case '{':
				parseObject();
				break;
			case '[':
				parseArray();
				break;
			case '"':
				_handler.didAddString(readString());
				break;
			case 't':
				expect("rue");
				_handler.didAddBoolean(true);
				break;
			case 'f':
				expect("alse");
				_handler.didAddBoolean(false);
				break;
			case 'n':
				expect("ull");
				_handler.didAddNull();
				break;
			// -1 is what read returns at end of input, as in "[1," cut short.
			case -1:
				throw error("Unexpected end of JSON");
			default:
				if (c == '-' || (c >= '0' && c <= '9'))
					parseNumber(c);
				else
					throw error("Unexpected character '" + (char)c + "'");
		}
	}

	private void parseObject() throws IOException
	{
		_handler.didStartDictionary();
		int c = nextNonSpace();
		if (c != '}')
		{
			while (true)
			{
				if (c != '"')
					throw error("Expected a string key");
				_handler.didMapKey(readString());
				if (nextNonSpace() != ':')
					throw error("Expected ':'");
				// parseValue takes the first character of the value already consumed, as every
				// caller passes it.
				parseValue(nextNonSpace());
				c = nextNonSpace();
				if (c == '}')
					break;
				if (c != ',')
					throw error("Expected ',' or '}'");
				// The character after a comma must open a key, so "{"a":1,}" fails with "Expected
				// a string key".
				c = nextNonSpace();
			}
		}
		_handler.didEndDictionary();
	}

	private void parseArray() throws IOException
	{
		_handler.didStartArray();
		int c = nextNonSpace();
		if (c != ']')
		{
			while (true)
			{
				parseValue(c);
				c = nextNonSpace();
				if (c == ']')
					break;
				if (c != ',')
					throw error("Expected ',' or ']'");
				// After a comma a value must follow: "[1,]" passes ']' to parseValue, which
				// reports an unexpected character.
				c = nextNonSpace();
			}
		}
		_handler.didEndArray();
	}

	/**
	 * The first character was consumed by the caller; peek looks ahead without consuming, and _pos
	 * advances only over accepted characters, so the terminator stays for the caller.
	 */
	private void parseNumber(int first) throws IOException
	{
		_sb.setLength(0);
		_sb.append((char)first);
		boolean isFloat = false;
		while (true)
		{
			int c = peek();
			// Any mix of digits, signs, dots and exponent letters is collected here; the parse
			// calls below decide if it is a number, so "1-2" fails both and becomes "Invalid
			// number".
			if ((c >= '0' && c <= '9') || c == '-' || c == '+')
				_sb.append((char)c);
			else if (c == '.' || c == 'e' || c == 'E')
			{
				isFloat = true;
				_sb.append((char)c);
			}
			else
				break;
			_pos++;
		}
		String text = _sb.toString();
		try
		{
			if (!isFloat)
			{
				try
				{
					// "12" gives didAddInteger(12); "9223372036854775808" overflows a long and is
					// reported as the float 9.223372036854776E18.
					_handler.didAddInteger(Long.parseLong(text));
					return;
				}
				catch (NumberFormatException ex)
				{
					// too large for a long: falls through to double
				}
			}
			_handler.didAddFloat(Double.parseDouble(text));
		}
		catch (NumberFormatException ex)
		{
			throw error("Invalid number '" + text + "'");
		}
	}

	/**
	 * The opening quote is already consumed; the loop reads up to the first unescaped quote.
	 */
	private String readString() throws IOException
	{
		_sb.setLength(0);
		while (true)
		{
			int c = read();
			if (c == '"')
				return _sb.toString();
			if (c == -1)
				throw error("Unterminated string");
			if (c == '\\')
			{
				c = read();
				switch (c)
				{
					case '"': _sb.append('"'); break;
					case '\\': _sb.append('\\'); break;
					case '/': _sb.append('/'); break;
					case 'b': _sb.append('\b'); break;
					case 'f': _sb.append('\f'); break;
					case 'n': _sb.append('\n'); break;
					case 'r': _sb.append('\r'); break;
					case 't': _sb.append('\t'); break;
					case 'u':
						int code = 0;
						for (int i = 0; i < 4; i++)
						{
							int d = Character.digit(read(), 16);
							if (d < 0)
								throw error("Invalid \\u escape");
							code = code * 16 + d;
						}
						// Each escape adds one UTF-16 char, so a surrogate pair written as two
						// escapes ends up as one code point.
						_sb.append((char)code);
						break;
					default:
						throw error("Invalid escape");
				}
			}
			else
				_sb.append((char)c);
		}
	}

	/**
	 * The literal's first letter was consumed by parseValue; "tru" at end fails because -1 matches
	 * no character.
	 */
	private void expect(String rest) throws IOException
	{
		for (int i = 0; i < rest.length(); i++)
		{
			if (read() != rest.charAt(i))
				throw error("Invalid literal");
		}
	}

	private int nextNonSpace() throws IOException
	{
		while (true)
		{
			int c = read();
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
				return c;
		}
	}

	private int peek() throws IOException
	{
		if (_pos >= _len && !fill())
			return -1;
		return _buffer[_pos];
	}

	private int read() throws IOException
	{
		if (_pos >= _len && !fill())
			return -1;
		return _buffer[_pos++];
	}

	/**
	 * _offset takes the old buffer's length before it is replaced; a read count of 0 is handled
	 * like end of input.
	 */
	private boolean fill() throws IOException
	{
		_offset += _len;
		_pos = 0;
		_len = _reader.read(_buffer, 0, _buffer.length);
		if (_len <= 0)
		{
			_len = 0;
			return false;
		}
		return true;
	}

	private JsonParseException error(String message)
	{
		// The position given is the next unread character, counted in UTF-16 chars rather than
		// bytes.
		return new JsonParseException(message + " at offset " + (_offset + _pos));
	}
}
