package com.lorvotor.controls;

import java.util.ArrayList;

public class ArrayListHelper {
	/**
	 * Removes count elements starting at index.
	 */
	public static void removeRange(ArrayList list, int index, int count) {
		list.subList(index, index + count).clear();
	}
}
