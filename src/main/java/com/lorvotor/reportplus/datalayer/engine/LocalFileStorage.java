/*
 * Implements file storage on the local file system. Opening checks that the path exists and hands
 * the success callback an open NativeStreamableResource. Saving writes the stream to a cache path
 * that the context's file system builds from category, name and extension. Clearing a category is
 * passed to that same file system.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.reportplus.datalayer.DataLayerCachedResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSaveFileSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IFileStorage;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.io.InputStream;

public class LocalFileStorage implements IFileStorage {

    public LocalFileStorage(IDataLayerContext ctx) {
        context = ctx;
    }

    private IDataLayerContext context;

    @Override
    public void openFile(String fileId, final DataLayerCachedResourceSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // The file id is used as a path, and a missing file is reported before any stream is
        // opened.
        if (!NativeFileUtility.fileExists(fileId)) {
            errorHandler.invoke(new ReportPlusError("File not found: " + fileId));
            return;
        }
        
        // False keeps the file when the resource finishes; the handler receives the open resource,
        // and its finish closes the stream.
        NativeStreamableResource streamableResource = NativeStreamableResource.create(fileId, false, errorHandler);
        // Null means opening already sent the error to errorHandler, so nothing more is reported
        // here.
        if (streamableResource == null) return;
        
        handler.invoke(streamableResource);
    }

    @Override
    public void saveFile(String category, String fileName, String extension, InputStream stream,
            final DataLayerSaveFileSuccessBlock handler,
            final DataLayerErrorBlock errorHandler) {
        String path = getPath(category, fileName, extension);
        boolean ok = NativeDataLayerUtility.saveFile(stream, path, errorHandler);
        if (!ok) return;
        handler.invoke(path);
    }

    @Override
    public void clearCategory(String category,  final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        context.getFileSystem().clearCacheCategory(category, handler, errorHandler);
    }
    
    /**
     * Protected so a subclass can place saved files elsewhere; saveFile passes this path both to
     * the writer and to the success handler.
     */
    protected String getPath(String category, String fileName, String extension) {
        return context.getFileSystem().getPathForCacheFile(category, fileName, extension);
    }
}
