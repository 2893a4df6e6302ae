/*
 * Supplies the Dropbox file manager to the shared cloud file manager provider: the base class
 * keeps the provider id, and the factory override builds a DropboxFileManager from the given
 * service key and token.
 */
package com.lorvotor.reportplus.datalayer.providers.dropbox;

import com.lorvotor.controls.CloudFileManager;
import com.lorvotor.controls.DropboxFileManager;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudFileManagerProvider;

public class DropboxFileManagerProvider extends BaseCloudFileManagerProvider
{
    public DropboxFileManagerProvider(String providerId)
    {
        super(providerId);
    }
    protected CloudFileManager createCloudFileManagerProvider(String serviceKey, TokenState token)
    {
        return new com.lorvotor.controls.DropboxFileManager(serviceKey, token);
    }
}
