/*
 * HTTP methods a request can use; __DEFAULT is sent as GET.
 */
package com.lorvotor.controls;

public enum SessionHTTPMethod {
	__DEFAULT, GET, POST, PUT, HEAD
}
