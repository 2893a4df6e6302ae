package com.lorvotor.controls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
	/**
	 * Copies the rest of the input to the output; neither is closed. Returns the bytes copied.
	 */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		return input.transferTo(output);
	}
}
