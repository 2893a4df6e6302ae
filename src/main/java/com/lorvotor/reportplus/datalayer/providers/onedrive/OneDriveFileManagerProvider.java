/*
 * Supplies the OneDrive file manager to the shared cloud file manager provider: providerId goes to
 * the base, and each request for a manager builds a OneDriveFileManager from the application
 * context id and token state.
 */
package com.lorvotor.reportplus.datalayer.providers.onedrive;

import com.lorvotor.controls.CloudFileManager;
import com.lorvotor.controls.OneDriveFileManager;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudFileManagerProvider;

public class OneDriveFileManagerProvider extends BaseCloudFileManagerProvider
{
	public OneDriveFileManagerProvider(String providerId)
	{
		super(providerId);
	}

	@Override
	protected CloudFileManager createCloudFileManagerProvider(String applicationContextId, TokenState tokenState)
	{
		return new OneDriveFileManager(applicationContextId, tokenState);
	}
}
