package com.lorvotor.reportplus.datalayer;

/**
 * Zero-based location of a cell, with x as the column and y as the row.
 */
public class CellLocation {
    private FindTablesPair _pair;

    public CellLocation(FindTablesPair pair) {
        _pair = pair;
    }

    public int getX() {
        return _pair.getX();
    }

    public int getY() {
        return _pair.getY();
    }
}
