/*
 * Resolves file-system locations for cache files, dataset cache files, temp files and temp
 * directories, creating the needed directories as it goes, and deletes cache categories. Cache
 * paths sit under the configured cache path, or else under the JVM temp directory plus
 * EngineConstants.cacheRoot. Dataset cache paths use the dataset cache path and fall back to the
 * cache root. A non-empty category always becomes a subdirectory. The LocalFileStorage is created
 * once in the constructor and returned for every getCacheFileStorage call.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IFileStorage;
import com.lorvotor.reportplus.datalayer.IFileSystemService;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.io.File;
import java.io.IOException;

public class FileSystemService implements IFileSystemService {

  protected IDataLayerContext context;
  protected IFileStorage cacheStorage;

  public FileSystemService(IDataLayerContext context) {
    this.context = context;
    this.cacheStorage = new LocalFileStorage(context);
  }
  
  /**
   * Reads the setting on every call instead of caching it here.
   */
  protected String getCacheRoot() {
    String cacheRoot = this.context.getSettings().getGeneral().getCachePath();
    if( cacheRoot != null ) {
      return cacheRoot;
    }
    
    String tmpDir = System.getProperty("java.io.tmpdir");
    
    return tmpDir + "/" + EngineConstants.cacheRoot;
  }
  
  @Override
  public IFileStorage getCacheFileStorage() {
    return this.cacheStorage;
  }

  @Override
  public String getPathForCacheFile(String category, String name, String extension) {
    return getPathForCacheFile(getCacheRoot(), category, name, extension);
  }
  
  /**
   * A null or empty category resolves to the root itself, and mkdirs runs first so the directory
   * exists even when only its path is wanted. Null name and extension return the directory path,
   * which clearCacheCategory relies on. Example: category "x", name "a", extension "csv" or ".csv"
   * both give root/x/a.csv.
   */
  private String getPathForCacheFile(String rootFolder, String category, String name, String extension) {
    String dir = category != null && category.length() != 0 ? rootFolder + "/" + category : rootFolder; 
    File dirFile = new File(dir);
    dirFile.mkdirs();
    
    if( name == null && extension == null ) {
      return dirFile.getAbsolutePath();
    }
    
    if( extension.startsWith(".") ) {
      return new File(dir, name + extension).getAbsolutePath();
    }
    
    return new File(dir, name + "." + extension).getAbsolutePath();
  }
  
  @Override
  public String getPathForDatasetCacheFile(String category, String name, String extension) {
    return getPathForCacheFile(getDatasetCacheRoot(), category, name, extension);
  }

  private String getDatasetCacheRoot() {
    String datasetPath = this.context.getSettings().getGeneral().getDatasetCachePath();
    if( datasetPath != null ) {
      return datasetPath;
    }
    
    return getCacheRoot();
  }

  /**
   * File.createTempFile creates a new empty file with a unique name, using name as the prefix (it
   * must be at least three characters) and "." plus extension as the suffix. An IOException is
   * rethrown unchecked.
   */
  @Override
  public String getPathForTempFile(String category, String name, String extension) {
    try {
      if( category != null && category.length() > 0 ) {
        File directory = getTempSubDirectory(category);
        return File.createTempFile(name, "." + extension, directory).getAbsolutePath();
      }
      else {
        return File.createTempFile(name, "." + extension).getAbsolutePath();
      }
    }
    catch (IOException exc) {
      throw new RuntimeException(exc);
    }
  }
  
  /**
   * With a category, only the category directory is created and name is joined under it. Without
   * one, name itself becomes the created subdirectory.
   */
  @Override
  public String getPathForTempDir(String category, String name) {
    if( category != null && category.length() > 0 ) {
      File directory = getTempSubDirectory(category);
      return new File(directory, name).getAbsolutePath();
    }
    else {
      return getTempSubDirectory(name).getAbsolutePath();
    }
  }
  
  @Override
  public void clearCacheCategory(String category, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
    // A null category is reported through errorHandler, and handler is then not invoked.
    if( category == null ) {
      errorHandler.invoke(new ReportPlusError("category is required"));
      return;
    }
    
    // The temp category deletes only top-level regular files ending in .tmp in the JVM temp
    // directory. Any other category deletes its whole cache directory.
    if( category.equals(EngineConstants.tempCacheCategory )) {
      String tmpDirPath = System.getProperty("java.io.tmpdir");
      File tmpDir = new File(tmpDirPath);
      File[] files = tmpDir.listFiles();
      if( files != null ) {
        for(File f : files) {
          if( f.isDirectory() == false && f.getName().endsWith(".tmp") ) {
            f.delete();
          }
        }
      }
    }
    else {
      // Resolving the directory path through getPathFor*CacheFile also creates it just before it
      // is deleted.
      NativeFileUtility.deleteDirectory(category.equals(EngineConstants.datasetCacheCategory) ? getPathForDatasetCacheFile(category, null, null) : getPathForCacheFile(category, null, null));
    }
    
    handler.invoke();
  }
  
  private File getTempSubDirectory(String name) {
    File file = new File(System.getProperty("java.io.tmpdir") + "/RevealTemp/" + name);
    file.mkdirs();
    return file;
  }
  
}
