/*
 * A callback that takes two strings and returns nothing.
 */
package com.lorvotor.controls;

public interface DoubleStringBlock {
	public abstract void invoke(String str1, String str2);
}
