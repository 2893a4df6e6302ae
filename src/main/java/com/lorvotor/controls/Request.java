package com.lorvotor.controls;

/**
 * A request with success, error and download blocks. Subclasses send it and report the outcome
 * through notifySuccess/notifyError/notifyDownloaded, which stay silent once it is cancelled.
 */
public abstract class Request extends RequestBase {
	private RequestSuccessBlock _successBlock;
	private RequestErrorBlock _errorBlock;
	private SessionRequestFileDownloadedBlock _downloadBlock;
	private Boolean _downloadsToFile;
	private Number _maxDownloadSize;
	private int _retries;
	protected volatile boolean _cancelled;

	public Request() {
	}

	public Request(RequestSuccessBlock success, RequestErrorBlock error) {
		_successBlock = success;
		_errorBlock = error;
	}

	public RequestSuccessBlock getSuccessBlock() {
		return _successBlock;
	}

	public RequestErrorBlock getErrorBlock() {
		return _errorBlock;
	}

	public SessionRequestFileDownloadedBlock getDownloadBlock() {
		return _downloadBlock;
	}

	public void setBlocks(RequestSuccessBlock success, RequestErrorBlock error, SessionRequestFileDownloadedBlock download) {
		_successBlock = success;
		_errorBlock = error;
		_downloadBlock = download;
		// The blocks the request is built with decide whether its body goes to a file; the
		// wrappers that set blocks again later (RequestTask, SimpleRequestManager) keep that.
		if (_downloadsToFile == null)
			_downloadsToFile = download != null;
	}

	public boolean getDownloadsToFile() {
		return _downloadsToFile != null && _downloadsToFile;
	}

	public Number setMaxDownloadSize(Number value) {
		_maxDownloadSize = value;
		return value;
	}

	public Number getMaxDownloadSize() {
		return _maxDownloadSize;
	}

	/**
	 * Kept for the callers; a server has no main thread, so callbacks always run on the thread
	 * that finished the request.
	 */
	public boolean setExecuteCallbacksOnMainThread(boolean value) {
		return value;
	}

	public int getRetries() {
		return _retries;
	}

	/**
	 * Sends the request again with the same blocks.
	 */
	public void retry() {
		_retries++;
		execute();
	}

	public boolean isCancelled() {
		return _cancelled;
	}

	public void cancel() {
		_cancelled = true;
	}

	protected void notifySuccess(Object response) {
		if (!_cancelled && _successBlock != null)
			_successBlock.invoke(this, response);
	}

	protected void notifyError(CloudError error) {
		if (!_cancelled && _errorBlock != null)
			_errorBlock.invoke(this, error);
	}

	protected void notifyDownloaded(String filePath) {
		if (!_cancelled && _downloadBlock != null)
			_downloadBlock.invoke(this, filePath);
	}
}
