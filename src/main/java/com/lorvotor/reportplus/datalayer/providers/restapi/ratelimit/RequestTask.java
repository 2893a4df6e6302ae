package com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionRequestBase;
import com.lorvotor.controls.SessionRequestFileDownloadedBlock;

/**
 * Adapts a Request to the dispatcher. While the request runs, its callbacks are replaced with
 * interceptors so the dispatcher learns the outcome first. The caller's callbacks are restored
 * before the result is passed on.
 */
public class RequestTask extends Task
{
	/**
	 * The request of this task.
	 */
	private Request _request;
	/**
	 * The success handler provided by the caller.
	 */
	private RequestSuccessBlock _successBlock;
	/**
	 * The error handler provided by the caller.
	 */
	private RequestErrorBlock _errorBlock;
	/**
	 * The download handler provided by the caller.
	 */
	private SessionRequestFileDownloadedBlock _downloadBlock;

	/**
	 * Initializes a new instance of the RequestTask class.
	 * @param request The request of this task.
	 */
	public RequestTask( Request request )
	{
		_request = request;	
	}	
	
	/**
	 * The identifier is stored on the request itself, so the key returned to callers is always
	 * request.identifier.
	 */
	public String setIdentifier( String value )
	{
		_request.identifier = value;
		return value;
	}
	
	public String getIdentifier()
	{
		return _request.identifier;
	}
	
	/**
	 * Executes this task.
	 */
	public void execute()
	{
		// The caller's blocks are saved only here. Retries go through doRetry without restoring
		// them, so the interceptors stay installed across retries.
		_successBlock = _request.getSuccessBlock();
		_errorBlock = _request.getErrorBlock();
		_downloadBlock = _request.getDownloadBlock();
		
		_request.setBlocks( new RequestSuccessBlock() {
			public void invoke( RequestBase r, Object result ) {
				handleRequestSuccess( (Request) r, result );
			}
		}, new RequestErrorBlock() {
			public void invoke( RequestBase r, CloudError error ) {
				handleRequestError( (Request) r, error );
			}
		}, new SessionRequestFileDownloadedBlock() {
			public void invoke( RequestBase r, String path ) {	
				handleRequestDownloaded( (Request) r, path );
			}
		});
		
		_request.execute();
	}
	
	/**
	 * Restores the caller's blocks on the request and cancels the request.
	 */
	protected void doCancel()
	{
		// The blocks are restored before the cancel, so any later callback from this request goes
		// to the caller and bypasses the dispatcher.
		restoreBlocks();
		_request.cancel();
	}
	
	/**
	 * Returns information about this task that can later be used in logs. Must return only a String (or null) because the returned value is used in String format operations.
	 * @return Returns text containing information about the task.
	 */
	public String getLogInfo()
	{
		if( _request instanceof SessionRequestBase )
		{
			SessionRequestBase r = (SessionRequestBase) _request;
			return "{requestUrl: " + r.resolveURL() + "}";
		}		
		return _request.toString();
	}
	
	protected void doRetry()
	{
		_request.retry();
	}
	
	/**
	 * Restores the initial blocks to the request. The intercepting is no longer necessary after the dispatcher is notified of a successful or unsuccessful execution.
	 */
	private void restoreBlocks()
	{
		_request.setBlocks( _successBlock, _errorBlock, _downloadBlock );
	}
		
	/**
	 * Handles the request success, which is intercepted by this task.
	 * @param r The request that has completed.
	 * @param result The result of the request.
	 */
	private void handleRequestSuccess( Request r, Object result )
	{
		// The slot is freed and queued tasks may start before the caller's success code runs.
		restoreBlocks();
		notifyTaskSuccess();
		if( _successBlock != null )
		{
			_successBlock.invoke( r, result );
		}
	}
	
	/**
	 * Handles the request error, which is intercepted by this task.
	 * @param r The request that has failed.
	 * @param error The error that occurred during the request execution
	 */
	private void handleRequestError( Request r, CloudError error )
	{
		// False means a retry was scheduled, or the task was canceled or timed out. The interceptors
		// stay in place and the caller is told nothing.
		boolean notify = notifyTaskError( error );
		if( notify )
		{
			restoreBlocks();
			if( _errorBlock != null )
			{
				_errorBlock.invoke( r, error );
			}
		}
	}
	
	/**
	 * Handles the request download handler, which is intercepted by this task. The download handler is called when the request completed successfully and a file was downloaded.
	 * @param r The request that has completed the download of a file.
	 * @param path The path of the downloaded file.
	 */
	private void handleRequestDownloaded( Request r, String path )
	{
		restoreBlocks();
		notifyTaskSuccess();
		if( _downloadBlock != null )
		{
			_downloadBlock.invoke( r, path );
		}
	}
			
	/**
	 * Passes the received error directly to the caller's error handler.
	 * @param error The error to be pushed into the Task.
	 */
	public void pushError( CloudError error )
	{
		// Goes straight to the caller's saved error block, skipping the dispatcher and the retry
		// check. The timeout path uses this after it has canceled the task.
		if( _errorBlock != null )
		{
			_errorBlock.invoke( _request, error );
		}
	}
}
