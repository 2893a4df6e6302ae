/*
 * A callback that receives a raw ArrayList of files in one call, such as the list a folder listing
 * gathers.
 */
package com.lorvotor.controls;

import java.util.ArrayList;

public interface CloudFilesBlock {
	public abstract void invoke(ArrayList files);
}
