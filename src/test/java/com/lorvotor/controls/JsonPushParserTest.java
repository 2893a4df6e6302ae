/*
 * Feeds JSON bytes to JsonPushParser with a handler that records every callback as a short string,
 * so a whole parse compares as one list. The first test checks the event order for nested objects
 * and arrays, and that integers, floats, strings with non-ASCII text, null and booleans each reach
 * their own callback. The second checks that truncated input and an already-cancelled signal both
 * make the parse return false and report through the error block.
 */
package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class JsonPushParserTest {
	static class Recorder implements JsonPushEventHandler {
		final List<String> events = new ArrayList<String>();
		public void didStartDocument() { events.add("doc"); }
		public void didEndDocument() { events.add("/doc"); }
		public void didStartDictionary() { events.add("{"); }
		public void didMapKey(String key) { events.add("key " + key); }
		public void didEndDictionary() { events.add("}"); }
		public void didStartArray() { events.add("["); }
		public void didEndArray() { events.add("]"); }
		public void didAddString(String value) { events.add("str " + value); }
		public void didAddInteger(long value) { events.add("int " + value); }
		public void didAddFloat(double value) { events.add("float " + value); }
		public void didAddBoolean(boolean value) { events.add("bool " + value); }
		public void didAddNull() { events.add("null"); }
	}

	private static ByteArrayInputStream stream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void reportsEventsInDocumentOrder() {
		Recorder recorder = new Recorder();
		// The leading byte-order mark yields no event and é arrives intact, so the bytes are
		// decoded as UTF-8.
		assertTrue(JsonPushParser.parse(stream("\uFEFF{\"a\": [1, 2.5, \"x\u00e9\"], \"b\": {\"c\": null, \"d\": false}}"), recorder, null));
		assertEquals("[doc, {, key a, [, int 1, float 2.5, str x\u00e9, ], key b, {, key c, null, key d, bool false, }, }, /doc]",
				recorder.events.toString());
	}

	@Test
	public void reportsErrorsAndCancellation() {
		final List<CPError> errors = new ArrayList<CPError>();
		ErrorBlock onError = new ErrorBlock() {
			public void invoke(CPError error) { errors.add(error); }
		};
		Recorder recorder = new Recorder();
		// The array is never closed, so the parse fails with one error and the end-of-document
		// event is not sent.
		assertFalse(JsonPushParser.parse(stream("[1, 2"), recorder, onError));
		assertEquals(1, errors.size());
		assertFalse(recorder.events.contains("/doc"));

		CancellationSignal signal = new CancellationSignal();
		// Cancelling before the call makes parse2 stop even on valid input, and the cancellation
		// is counted as a second error.
		signal.cancel();
		assertFalse(JsonPushParser.parse2(stream("[1]"), new Recorder(), onError, signal));
		assertEquals(2, errors.size());
	}
}
