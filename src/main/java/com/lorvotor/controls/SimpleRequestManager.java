package com.lorvotor.controls;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs requests and keeps them by key until they finish, so they can be cancelled by key.
 */
public class SimpleRequestManager {
	private static final ConcurrentHashMap<String, SimpleRequestManager> _managers = new ConcurrentHashMap<String, SimpleRequestManager>();

	private final ConcurrentHashMap<String, Request> _requests = new ConcurrentHashMap<String, Request>();

	/**
	 * The manager of an application context (a null context has one too).
	 */
	public static SimpleRequestManager manager(String contextId) {
		return _managers.computeIfAbsent(contextId != null ? contextId : "", k -> new SimpleRequestManager());
	}

	/**
	 * Executes the request and returns the key it is kept under, which also becomes its
	 * identifier.
	 */
	public String executeAndManage(Request request) {
		final String key = UUID.randomUUID().toString();
		request.identifier = key;
		final RequestSuccessBlock success = request.getSuccessBlock();
		final RequestErrorBlock error = request.getErrorBlock();
		final SessionRequestFileDownloadedBlock download = request.getDownloadBlock();
		request.setBlocks(new RequestSuccessBlock() {
			public void invoke(RequestBase r, Object response) {
				_requests.remove(key);
				if (success != null)
					success.invoke(r, response);
			}
		}, new RequestErrorBlock() {
			public void invoke(RequestBase r, CloudError e) {
				_requests.remove(key);
				if (error != null)
					error.invoke(r, e);
			}
		}, download == null ? null : new SessionRequestFileDownloadedBlock() {
			public void invoke(RequestBase r, String filePath) {
				_requests.remove(key);
				download.invoke(r, filePath);
			}
		});
		_requests.put(key, request);
		request.execute();
		return key;
	}

	/**
	 * An unknown or finished key does nothing.
	 */
	public void cancelRequest(String key) {
		if (key == null)
			return;
		Request request = _requests.remove(key);
		if (request != null)
			request.cancel();
	}
}
