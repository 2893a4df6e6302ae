package com.lorvotor.controls;

import java.util.HashMap;

/**
 * A file known only by what its service says of it, with no further type of its own (a file read
 * by its path identifier).
 */
public class GenericCloudFile extends CloudFile {
	public GenericCloudFile(HashMap json) {
		super(json);
	}
}
