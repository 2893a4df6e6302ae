package com.lorvotor.reportplus.datalayer.providers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Helpers shared by the connectors.
 */
public class NativeConnectorsUtility {
	/**
	 * The UTF-8 text of the resource with the given name in the package of scope, or null when
	 * there is no such resource.
	 */
	public static String loadResource(Class<?> scope, String name) {
		try (InputStream in = scope.getResourceAsStream(name)) {
			if (in == null)
				return null;
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
