package com.lorvotor.controls;

import java.util.ArrayList;

/**
 * Reads a cloud storage for one signed-in account: lists a folder, reads a file's metadata,
 * downloads a file and reads the account's user info. Each method returns the request unsent;
 * whoever gets it executes it.
 */
public abstract class CloudFileManager {
	private TokenState _tokenState;

	protected CloudFileManager(String contextId, TokenState tokenState) {
		_tokenState = tokenState;
	}

	public TokenState getTokenState() {
		return _tokenState;
	}

	/**
	 * The OAuth scopes needed to read files; null where the service has none to ask for.
	 */
	public ArrayList getReadFilesScope() {
		return null;
	}

	public abstract CloudProviderType getProviderType();

	/**
	 * An empty path is the root folder.
	 */
	public abstract Request getFilesInFolder(String path, CloudFilesBlock success, CloudErrorBlock error);

	public abstract Request getMetadata(String path, CloudFileBlock success, CloudErrorBlock error);

	/**
	 * The file is saved to a temporary file, whose path goes to success. No caller reports
	 * progress, so progressBlock is not used.
	 */
	public abstract Request downloadFile(String path, String contentType, ObjectBlock progressBlock, FileDownloadedBlock success, CloudErrorBlock error);

	public abstract Request getAccountInfo(CloudAccountUserInfoBlock success, CloudErrorBlock error);

	/**
	 * A request with the account's token as Bearer authorization.
	 */
	protected HttpRequestBuilder createRequestBuilder() {
		return new HttpRequestBuilder(null, _tokenState);
	}

	protected static RequestErrorBlock errorBlock(final CloudErrorBlock error) {
		return error == null ? null : (request, e) -> error.invoke(e);
	}

	protected static RequestSuccessBlock filesBlock(final CloudFilesBlock success) {
		return success == null ? null : (request, response) -> success.invoke((ArrayList)response);
	}

	protected static RequestSuccessBlock fileBlock(final CloudFileBlock success) {
		return success == null ? null : (request, response) -> success.invoke((CloudFile)response);
	}

	protected static RequestSuccessBlock userInfoBlock(final CloudAccountUserInfoBlock success) {
		return success == null ? null : (request, response) -> success.invoke((CloudAccountUserInfo)response);
	}

	protected static SessionRequestFileDownloadedBlock downloadedBlock(final FileDownloadedBlock success) {
		return success == null ? null : (request, filePath) -> success.invoke(filePath);
	}

	/**
	 * A list in a JSON response: the value under key, or an empty list.
	 */
	protected static ArrayList listForKey(Object response, String key) {
		ArrayList list = response instanceof CPJSONObject ? ((CPJSONObject)response).resolveListForKey(key) : null;
		return list != null ? list : new ArrayList();
	}

	/**
	 * A folder listing read page after page: the entries of each answer's list under listKey become
	 * files through makeFile, and the answer's string under nextKey, while there is one, goes to
	 * pageRequest to make the next page's request (null makes the first page's).
	 */
	protected static Request pagedFilesRequest(final String listKey, final String nextKey, final ObjectForObjectBlock pageRequest, final ObjectForObjectBlock makeFile, CloudFilesBlock success, CloudErrorBlock error) {
		final ArrayList files = new ArrayList();
		return new StepRequest(filesBlock(success), errorBlock(error)) {
			protected void start() {
				files.clear();
				page(null);
			}

			private void page(String next) {
				send((HttpRequestBuilder)pageRequest.invoke(next), response -> {
					for (Object entry : listForKey(response, listKey))
						files.add(makeFile.invoke(entry));
					String following = ((CPJSONObject)response).resolveStringForKey(nextKey);
					if (following != null)
						page(following);
					else
						succeed(files);
				});
			}
		};
	}

	/**
	 * A request whose last step downloads a file: the file's path goes to success.
	 */
	protected abstract static class DownloadRequest extends StepRequest {
		protected DownloadRequest(FileDownloadedBlock success, CloudErrorBlock error) {
			super(null, null);
			setBlocks(null, errorBlock(error), downloadedBlock(success));
		}
	}

	/**
	 * A request made of one or more HTTP requests sent one after the other (pages of a listing,
	 * a metadata read before a download). start sends the first; an error of any of them ends the
	 * whole request with that error; cancel stops the one in flight.
	 */
	protected abstract static class StepRequest extends Request {
		private volatile RequestBase _current;

		protected StepRequest(RequestSuccessBlock success, RequestErrorBlock error) {
			super(success, error);
		}

		protected abstract void start();

		public void execute() {
			_cancelled = false;
			start();
		}

		public void cancel() {
			super.cancel();
			RequestBase current = _current;
			if (current != null)
				current.cancel();
		}

		/**
		 * Sends the request; its response goes to next.
		 */
		protected void send(HttpRequestBuilder builder, ObjectBlock next) {
			run(builder.setSuccessHandler(next).setErrorHandler(this::notifyError).disableCallbacksOnMainThread().build());
		}

		/**
		 * Sends the request and saves its body to a file, which ends this request.
		 */
		protected void download(HttpRequestBuilder builder) {
			run(builder.setFileDownloadedHandler(this::notifyDownloaded).setErrorHandler(this::notifyError)
				.setMaxDownloadSize(getMaxDownloadSize()).disableCallbacksOnMainThread().build());
		}

		protected void succeed(Object response) {
			notifySuccess(response);
		}

		protected void fail(CloudError error) {
			notifyError(error);
		}

		private void run(GenericRequest request) {
			_current = request;
			if (_cancelled)
				return;
			request.execute();
			if (_cancelled)
				request.cancel();
		}
	}
}
