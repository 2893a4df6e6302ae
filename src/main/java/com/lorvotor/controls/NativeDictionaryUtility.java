/*
 * Thin wrappers over HashMap; getKeys, getValues and copyDictionary return new collections that
 * later map changes do not touch, while removeValue changes the map itself.
 */
package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.HashMap;

public class NativeDictionaryUtility {
	public static ArrayList getKeys(HashMap dictionary) {
		return new ArrayList(dictionary.keySet());
	}

	public static ArrayList getValues(HashMap dictionary) {
		return new ArrayList(dictionary.values());
	}

	public static boolean containsKey(HashMap dictionary, Object key) {
		return dictionary.containsKey(key);
	}

	public static void removeValue(HashMap dictionary, Object key) {
		dictionary.remove(key);
	}

	public static HashMap copyDictionary(HashMap dictionary) {
		return new HashMap(dictionary);
	}
}
