/*
 * Query result that pairs the result list with a truncation flag, both fixed at construction
 * through private setters.
 */
package com.lorvotor.reportplus.datalayer.engine;

import java.util.ArrayList;

public class QueryResult {
    private ArrayList _result;

    private ArrayList setResult(ArrayList value) {
        return _result = value;
    }

    public ArrayList getResult() {
        return _result;
    }

    private boolean _truncated;

    private boolean setTruncated(boolean value) {
        return _truncated = value;
    }

    public boolean getTruncated() {
        return _truncated;
    }

    public QueryResult(ArrayList result, boolean truncated) {
        setResult(result);
        setTruncated(truncated);
    }
}
