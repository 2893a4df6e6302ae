/*
 * Adapts a SharePointFileManager to the session manager delegate interface, passing session key
 * and validity checks straight through to it. refreshSession starts the manager's refresh and
 * wraps the returned request in a TaskHandle. That handle's cancel block cancels the request.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.SharePointFileManager;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public class SharePointSessionManagerDelegate implements SessionManagerExecuteDelegate
{

	// constructor
	public SharePointSessionManagerDelegate(SharePointFileManager fileManager)
	{
		_fileManager = fileManager;
	}

	private SharePointFileManager _fileManager;

	public String getSessionKey()
	{
		return _fileManager.getSessionKey();
	}

	public boolean isValidSession(Object data)
	{
		return _fileManager.isValidSession(data);
	}

	/**
	 * Holds the refresh request so the anonymous cancel block can reach it.
	 */
	class RefreshSessionState
	{
		public IRequest request;
	}

	public TaskHandle refreshSession(ObjectBlock sessionReadyBlock, CloudErrorBlock sfb)
	{
		final RefreshSessionState state = new RefreshSessionState();
		state.request = _fileManager.refreshSession(sessionReadyBlock, sfb);

		return new TaskHandle(new DataLayerAsyncBlock()
		{

			public void invoke()
			{
				state.request.cancel();

			}

		});
	}
}
