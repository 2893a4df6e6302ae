package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NativeSortUtility {
	/**
	 * Returns a new list sorted by the converter's string value of each item, ignoring case
	 * (case decides only between otherwise equal strings); null values come first. The given
	 * list is left as it is.
	 */
	public static ArrayList sortListAlpha(final CPObjectSortConverter converter, ArrayList list, boolean ascending) {
		ArrayList result = new ArrayList(list);
		Comparator<Object> comparator = new Comparator<Object>() {
			public int compare(Object a, Object b) {
				String sa = converter.getStringValue(a);
				String sb = converter.getStringValue(b);
				if (sa == null || sb == null)
					return sa == null ? (sb == null ? 0 : -1) : 1;
				int c = String.CASE_INSENSITIVE_ORDER.compare(sa, sb);
				return c != 0 ? c : sa.compareTo(sb);
			}
		};
		Collections.sort(result, ascending ? comparator : comparator.reversed());
		return result;
	}
}
