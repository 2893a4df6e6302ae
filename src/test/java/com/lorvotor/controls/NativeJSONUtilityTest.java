package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class NativeJSONUtilityTest {
	@Test
	public void parsesAndWritesBackNestingEscapesAndNumbers() {
		String json = "{\"z\":{\"list\":[1,-2.5,3e2,12345678901,true,null,[]]},"
				+ "\"a\":\"q\\\"uote\\\\ \\n\\t \\u00e9 / \\u0001\",\"empty\":{}}";
		HashMap parsed = NativeJSONUtility.deserialize(json);

		// keys keep the order of the text
		assertEquals("[z, a, empty]", NativeJSONUtility.getKeys(parsed).toString());
		assertEquals("q\"uote\\ \n\t \u00e9 / \u0001", parsed.get("a"));
		ArrayList list = (ArrayList) ((HashMap) parsed.get("z")).get("list");
		assertEquals(Integer.valueOf(1), list.get(0));
		assertEquals(Double.valueOf(-2.5), list.get(1));
		assertEquals(Double.valueOf(300), list.get(2));
		assertEquals(Long.valueOf(12345678901L), list.get(3));
		assertEquals(Boolean.TRUE, list.get(4));
		assertTrue(NativeJSONUtility.isJSONNullValue(list.get(5)));

		String written = NativeJSONUtility.serialize(parsed);
		assertEquals("{\"z\":{\"list\":[1,-2.5,300.0,12345678901,true,null,[]]},"
				+ "\"a\":\"q\\\"uote\\\\ \\n\\t \u00e9 / \\u0001\",\"empty\":{}}", written);
		assertEquals(parsed, NativeJSONUtility.deserialize(written));
	}

	@Test
	public void invalidTextGivesNull() {
		assertNull(NativeJSONUtility.deserialize("Bad Request"));
		assertNull(NativeJSONUtility.deserialize("{\"a\":1,}"));
		assertNull(NativeJSONUtility.deserialize("{\"a\":1} x"));
		assertNull(NativeJSONUtility.deserialize("[1]"));
		assertNull(CPJSONObject.createFromString("{\"a\":"));
	}

	@Test
	public void cpJsonObjectWrapsTheLiveMap() {
		CPJSONObject json = CPJSONObject.createFromString("{\"error\":{\"code\":\"100\",\"ok\":1},\"r\":{\"s\":[{\"t\":1}]}}");
		CPJSONObject error = json.resolveJSONForKey("error");
		assertEquals(100, error.resolveIntegerForKey("code"));
		assertTrue(error.resolveBoolForKey("ok", false));
		assertNull(json.resolveJSONForKey("missing"));
		ArrayList path = new ArrayList();
		path.add("r");
		path.add("s");
		assertEquals(1, json.resolveListForKeyPath(path).size());

		CPJSONObject copy = json.cloneJSON();
		error.setValueForKey("code", 7);
		CPJSONObject page = new CPJSONObject();
		json.setJSONForKey("page", page);
		page.setValueForKey("n", 2);
		assertEquals("{\"error\":{\"code\":7,\"ok\":1},\"r\":{\"s\":[{\"t\":1}]},\"page\":{\"n\":2}}", json.convertToString());
		assertEquals("100", copy.resolveJSONForKey("error").resolveStringForKey("code"));
		assertFalse(copy.containsKey("page"));
	}
}
