/*
 * Supplies the static getEncryptionKeyFilePath lookup used by NativeEncodingSupport's load, save
 * and delete key methods, plus a static base64Decode entry point.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.IDataLayerContext;

public class NativeEncodingSupportBase {
    protected static String getEncryptionKeyFilePath(IDataLayerContext dlContext) {
        throw new RuntimeException("not implemented");
    }

    public static byte[] base64Decode(String text) {
        throw new RuntimeException("not implemented");
    }
}
