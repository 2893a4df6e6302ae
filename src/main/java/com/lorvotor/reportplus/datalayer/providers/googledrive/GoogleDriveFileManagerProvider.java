/*
 * Supplies the file manager for Google Drive: each call to createCloudFileManagerProvider builds a
 * new GoogleFileManager for the given context id and token state.
 */
package com.lorvotor.reportplus.datalayer.providers.googledrive;

import com.lorvotor.controls.CloudFileManager;
import com.lorvotor.controls.GoogleFileManager;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudFileManagerProvider;

public class GoogleDriveFileManagerProvider extends BaseCloudFileManagerProvider

{
	public GoogleDriveFileManagerProvider(String providerId)
	{
		super(providerId);
	}
	
	protected CloudFileManager createCloudFileManagerProvider(String contextId, TokenState tokenState)
	{
		return new GoogleFileManager(contextId, tokenState);
	}
}
