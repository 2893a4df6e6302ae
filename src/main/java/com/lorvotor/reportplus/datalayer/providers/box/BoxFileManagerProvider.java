/*
 * Plugs Box into the shared cloud file manager base: the storage id goes to the base class, and
 * each factory call builds a new BoxFileManager from the given context id and token state.
 */
package com.lorvotor.reportplus.datalayer.providers.box;

import com.lorvotor.controls.BoxFileManager;
import com.lorvotor.controls.CloudFileManager;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudFileManagerProvider;

public class BoxFileManagerProvider extends BaseCloudFileManagerProvider {
    public BoxFileManagerProvider(String storageId) {
        super(storageId);
    }

    @Override
    protected CloudFileManager createCloudFileManagerProvider(String contextId, TokenState tokenState) {
        return new BoxFileManager(contextId, tokenState);
    }
}
