package com.lorvotor.controls;

/**
 * Content type of a request body; FORM is application/x-www-form-urlencoded.
 */
public enum SessionContentType {
	FORM, JSON
}
