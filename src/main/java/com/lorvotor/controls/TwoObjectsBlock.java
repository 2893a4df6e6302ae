/*
 * A callback that takes two objects and returns an object made from them.
 */
package com.lorvotor.controls;

public interface TwoObjectsBlock {
	public abstract Object invoke(Object obj1, Object obj2);
}
