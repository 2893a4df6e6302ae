/*
 * Declares callback-based file storage that can save a file under a category, open it by name, or
 * clear a whole category.
 */
package com.lorvotor.reportplus.datalayer;

import java.io.InputStream;

public interface IFileStorage {

  void saveFile(String fileName, String category, String content, InputStream inputStream, DataLayerSaveFileSuccessBlock success, DataLayerErrorBlock error);

	void openFile(String fileName, DataLayerCachedResourceSuccessBlock success, DataLayerErrorBlock error);

  void clearCategory(String category, DataLayerSuccessBlock success, DataLayerErrorBlock error);
}
