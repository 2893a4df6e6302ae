/*
 * Unchecked exception that carries a ReportPlusError, using that error's message as its own
 * message.
 */
package com.lorvotor.reportplus.datalayer;

public class DataLayerException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ReportPlusError error;

    public DataLayerException(ReportPlusError error) {
        super(error.getErrorMessage());
        this.error = error;
    }

    public ReportPlusError getError() {
        return error;
    }
}
