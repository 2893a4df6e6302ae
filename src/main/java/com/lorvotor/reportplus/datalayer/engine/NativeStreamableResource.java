/*
 * Holds an input stream plus the work to do when its reader is done. The path-based create opens a
 * ResettableFileInputStream; if that fails, it reports the IOException to the error handler and
 * returns null. The stream-based create wraps a given stream with no path. finish closes the
 * stream and, when deleteFileOnFinish was set, then deletes the file.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NativeStreamableResource {
    
    private static final ILogger logger = LoggerFactory.getInstance().getLogger("NativeStreamableResource");

    
    private final String _filePath;
    private final boolean _deleteFileOnFinish;
    private InputStream _stream;
    
    public String getFilePath() {
        return _filePath;
    }
    
    public InputStream getStream() {
        return _stream;
    }
    
    /**
     * The stream stays null until open succeeds, which create does before returning the object.
     */
    protected NativeStreamableResource(String filePath, boolean deleteFileOnFinish) {
        _filePath = filePath;
        _deleteFileOnFinish = deleteFileOnFinish;
    }
    
    /**
     * With no path, finish only closes the stream and never deletes anything.
     */
    protected NativeStreamableResource(InputStream stream) {
        _stream = stream;
        _filePath = null;
        _deleteFileOnFinish = false;
    }
    
    protected boolean open(DataLayerErrorBlock errorHandler) {
        try {
            _stream = new ResettableFileInputStream(_filePath);
            return true;
        }
        catch (IOException e) {
            errorHandler.invoke(ReportPlusError.createError(e));
            return false;
        }
    }
    
    public void finish() {
        try {
            if (_stream != null)
                _stream.close();
            
            // Deleting follows closing in the same try, so a failed close skips the delete; the
            // exists check avoids an exception for a file that is already gone.
            if (_deleteFileOnFinish && Files.exists(Paths.get(_filePath))) {
                Files.delete(Paths.get(_filePath));
            }
        }
        catch (IOException e) {
            // Close and delete failures are only logged, and the caller is not told.
            logger.info("Delete file failed: {}", ReportPlusError.createError(e));
        }
    }
    
    public static NativeStreamableResource create(String filePath, boolean deleteFileOnFinish, DataLayerErrorBlock errorHandler) {
        NativeStreamableResource streamableResource = new NativeStreamableResource(filePath, deleteFileOnFinish);
        if (streamableResource.open(errorHandler))
            return streamableResource;
        
        return null;
    }
    
    public static NativeStreamableResource create(InputStream stream) {
        return new NativeStreamableResource(stream);
    }
}
