/*
 * Immutable text of one capture group, created only within this package.
 */
package com.lorvotor.controls;

public class CPRegexGroup {
	private final String value;

	CPRegexGroup(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
