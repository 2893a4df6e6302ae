/*
 * Cloud file access for the data layer: downloads files and reads metadata by path within a
 * request context, reporting through completion and error blocks, with setContext supplying the
 * data-layer context.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.CloudFileBlock;
import com.lorvotor.controls.FileDownloadedBlock;

public interface ICloudFileService {
    void downloadFile(String cloudPath, IDataLayerRequestContext context, FileDownloadedBlock downloaded, CloudErrorBlock error);
    
    void getMetadata(String path, IDataLayerRequestContext context, CloudFileBlock done, CloudErrorBlock error);
    
    void setContext(IDataLayerContext value);
    
    String getUserId(IDataLayerRequestContext context);
}
