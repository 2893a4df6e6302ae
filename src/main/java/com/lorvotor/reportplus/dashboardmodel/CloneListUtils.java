/*
 * Deep-copies lists, and maps of lists, element by element through CloneUtils.cloneObject, so
 * dashboard model objects are cloned and other elements are reused.
 */
package com.lorvotor.reportplus.dashboardmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloneListUtils
{
	/**
	 * Appends clones to the caller's target without clearing it first; a null source returns null
	 * and leaves the target untouched.
	 */
	public static ArrayList cloneList(List source, ArrayList target)
	{
		if (source == null)
		{
			return null;
		}
		for (int i = 0, count = source.size(); i < count; i++)
		{
			target.add(CloneUtils.cloneObject(source.get(i)));
		}
		return target;
	}
	
	public static <T> List<T> cloneList(Class<T> clazz, List<T> source)
	{
		if (source == null)
		{
			return null;
		}
		List<T> target = new ArrayList<T>();
		for (int i = 0, count = source.size(); i < count; i++)
		{
			target.add((T)CloneUtils.cloneObject(source.get(i)));
		}
		return target;
	}

	/**
	 * Each list is copied with cloneList, so a null list value stays null under its key; the
	 * source map itself must not be null.
	 */
	public static <T> Map<String, List<T>> cloneListsMap(Class<T> clazz, Map<String, List<T>> source)
	{
		Map<String, List<T>> result = new HashMap<String, List<T>>();
		for(String key : source.keySet()){
			List<T> value = source.get(key);
			result.put(key, cloneList(clazz, value));
		}
		return result;
	}
}
