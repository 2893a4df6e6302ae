package com.lorvotor.reportplus;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerException;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a JSON object from a stream into a HashMap.
 */
public class HashMapJsonDeserializer {

    /**
     * Reads the stream as UTF-8 and leaves it open for the caller to close. A parse error is
     * thrown as DataLayerException.
     */
    public static HashMap deserializeJsonFromStream(InputStream inputStream) throws IOException {
        return NativeDataLayerUtility.deserializeFromJsonStream(inputStream, false, new DataLayerErrorBlock() {
            public void invoke(ReportPlusError error) {
                throw new DataLayerException(error);
            }
        });
    }
}
