/*
 * Pairs an encoding code with whether its byte-order mark should be skipped, and gives the number
 * of leading bytes to skip, which is zero when skipping is off.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.engine.util.EncodingUtility;

public class FileEncodingInfo {
  
  public String encodingCode;
  public boolean skipBOMBytes;
  
  public FileEncodingInfo(String encoding, boolean skipBytes) {
    this.encodingCode = encoding;
    this.skipBOMBytes = skipBytes;
  }
  
  public int getBOMBytesLength() {
    if (this.skipBOMBytes) {
      return EncodingUtility.getBOMBytesLength(this.encodingCode);
    }
    return 0;
  }
  
}
