package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrayUtility {
	/**
	 * The index of the first element equal to value, or -1.
	 */
	public static int arrayContains(String value, ArrayList list) {
		return list.indexOf(value);
	}

	public static ArrayList copyCPList(ArrayList list) {
		return new ArrayList(list);
	}

	public static int[] copyIntArray(int[] array) {
		return array.clone();
	}

	/**
	 * The elements of list1 that list2 also holds, in list1's order.
	 */
	public static ArrayList intersect(ArrayList list1, ArrayList list2) {
		ArrayList result = new ArrayList();
		for (Object item : list1)
			if (list2.contains(item))
				result.add(item);
		return result;
	}

	public static String join(ArrayList list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	public static ArrayList toList(Object[] array) {
		return new ArrayList(Arrays.asList(array));
	}
}
