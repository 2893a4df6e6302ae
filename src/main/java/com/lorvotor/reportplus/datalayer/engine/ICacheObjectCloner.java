/*
 * Contract for producing a copy of a cached object.
 */
package com.lorvotor.reportplus.datalayer.engine;

public interface ICacheObjectCloner {
	public Object clone(Object obj);
}
