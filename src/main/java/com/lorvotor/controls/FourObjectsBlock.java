/*
 * A function of four Object arguments returning one Object.
 */
package com.lorvotor.controls;

public interface FourObjectsBlock {
	public abstract Object invoke(Object obj1, Object obj2, Object obj3, Object obj4);
}
