package com.lorvotor.controls;

import java.util.HashMap;
import java.util.List;

public class CoreUtils {
	/**
	 * Follows the key path through nested maps (String keys) and lists (Integer indexes); null
	 * when a step is missing or of another kind.
	 */
	public static Object valueForKeyPath(HashMap dictionary, Object[] keyPath) {
		Object current = dictionary;
		for (Object key : keyPath) {
			if (current instanceof HashMap)
				current = ((HashMap)current).get(key);
			else if (current instanceof List && key instanceof Integer && (Integer)key >= 0 && (Integer)key < ((List)current).size())
				current = ((List)current).get((Integer)key);
			else
				return null;
		}
		return current;
	}
}
