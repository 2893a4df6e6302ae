/*
 * Callback receiving one untyped list of items.
 */
package com.lorvotor.controls;

import java.util.ArrayList;

public interface ItemsBlock {
	public abstract void invoke(ArrayList items);
}
