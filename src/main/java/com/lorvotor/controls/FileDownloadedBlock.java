/*
 * Callback receiving a file path; HttpRequestBuilder wraps one so it gets the downloaded file's
 * path.
 */
package com.lorvotor.controls;

public interface FileDownloadedBlock {
	public abstract void invoke(String filePath);
}
