/*
 * Callback taking a request and the path of its downloaded file.
 */
package com.lorvotor.controls;

public interface SessionRequestFileDownloadedBlock {
	public abstract void invoke(RequestBase request, String filePath);
}
