/*
 * Converts cached objects to a serialized form of type T, and restores them from strings.
 */
package com.lorvotor.reportplus.datalayer.engine;

public interface ICacheObjectSerializer<T> {
	T serialize(Object obj);
	Object deserialize(String objStr);
}
