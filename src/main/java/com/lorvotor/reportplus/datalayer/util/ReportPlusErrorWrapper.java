package com.lorvotor.reportplus.datalayer.util;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

/***
 * This class wraps an error so that it can be passed to nested callbacks
 */
public class ReportPlusErrorWrapper implements DataLayerErrorBlock {

    private ReportPlusError error;

    @Override
    public void invoke(ReportPlusError error) {
        // Keeps only the last error passed, so a later call replaces an earlier one and null
        // clears hasError.
        this.error = error;
    }

    public ReportPlusError getError() {
        return error;
    }

    public boolean hasError() {
        return this.error != null;
    }
}
