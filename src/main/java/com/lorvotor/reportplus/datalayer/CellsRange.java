package com.lorvotor.reportplus.datalayer;

/**
 * This class allows you to specify the location of the top left and bottom right cells within a range.
 */
public class CellsRange {
    /**
     * Never null. All measurements are delegated to this range, and this class adds no logic of
     * its own.
     */
    private FindTablesCellsRange _range;

    /**
     * Creates instance of the <b>CellsRange</b> class based on the <b>FindTablesCellsRange</b> class.
     *
     * @param cellsRange The {@link FindTablesCellsRange} object for which <b>CellsRange</b> instance is to be created.
     */
    public CellsRange(FindTablesCellsRange cellsRange) {
        // A null argument is replaced by a range built from four zeros, so every getter can
        // dereference the range without a null check.
        setRange(null == cellsRange ? new FindTablesCellsRange(0, 0, 0, 0) : cellsRange);
    }

    private FindTablesCellsRange setRange(FindTablesCellsRange value) {
        _range = value;
        return value;
    }

    private FindTablesCellsRange getRange() {
        return _range;
    }

    /**
     * Gets the top left cell of the range.
     */
    public CellLocation getTopLeft() {
        // A new CellLocation is built on every call rather than kept.
        return new CellLocation(getRange().getTopLeft());
    }

    /**
     * Gets the bottom right cell of the range.
     */
    public CellLocation getBottomRight() {
        return new CellLocation(getRange().getBottomRight());
    }

    /**
     * Determine the width of cells range.
     */
    public int getWidth() {
        return getRange().getWidth();
    }

    /**
     * Determine the height of cells range.
     */
    public int getHeight() {
        return getRange().getHeight();
    }

    /**
     * Determine the size of cells range.
     */
    public int getSize() {
        return getRange().getSize();
    }

    /**
     * Determine the distance between the range and the top left corner of the sheet.
     */
    public int getDistanceFromOrigin() {
        return getRange().getDistanceFromOrigin();
    }
}
