/*
 * Kinds of cloud error; the only one is NEEDS_OAUTHORIZE.
 */
package com.lorvotor.controls;

public enum CloudErrorType {
	NEEDS_OAUTHORIZE
}
