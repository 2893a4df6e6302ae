package com.lorvotor.reportplus.datalayer;

public class NumericRankedColumn extends BaseRankedColumn {

    private boolean _isCount;

    /**
     * Returns the value just assigned, like the other setters in this package.
     */
    public boolean setIsCount(boolean value) {
        return _isCount = value;
    }

    /**
     * IF FALSE:
     * The user selects a value field to aggregate for ranking (not the count)
     * IF TRUE:
     * The user does not select a value field (the count is used for ranking)
     */
    public boolean getIsCount() {
        return this._isCount;
    }

}
