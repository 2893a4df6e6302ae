/*
 * A rectangular cell range kept as a start (x, y) and a length on each axis, with last positions
 * derived as start plus length minus one. Ranges can be built from two inclusive corners, as an
 * empty range, by intersecting two ranges, or by moving the start along X.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

public class XlsxBiDimRange {

    private int _x;
    private int _lengthX;
    private int _y;
    private int _lengthY;

    public int setX(int value) {
        _x = value;
        return value;
    }

    public int getX() {
        return _x;
    }

    public int setLengthX(int value) {
        _lengthX = value;
        return value;
    }

    public int getLengthX() {
        return _lengthX;
    }

    public int setY(int value) {
        _y = value;
        return value;
    }

    public int getY() {
        return _y;
    }

    public int setLengthY(int value) {
        _lengthY = value;
        return value;
    }

    public int getLengthY() {
        return _lengthY;
    }

    public XlsxBiDimRange(int x, int y, int lengthX, int lengthY) {
        setX(x);
        setY(y);
        setLengthX(lengthX);
        setLengthY(lengthY);
    }

    /**
     * Corners are inclusive: createWithTwoCoordinates(1, 1, 3, 4) gives lengthX 3 and lengthY 4.
     */
    public static XlsxBiDimRange createWithTwoCoordinates(int x0, int y0, int x1, int y1) {
        return new XlsxBiDimRange(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }

    /**
     * With zero lengths, getLastX() and getLastY() are -1, which is below the start, so
     * intersecting with this range always returns null.
     */
    public static XlsxBiDimRange emptyBiRange() {
        return new XlsxBiDimRange(0, 0, 0, 0);
    }

    public int getLastX() {
        return getX() + getLengthX() - 1;
    }

    public int getLastY() {
        return getY() + getLengthY() - 1;
    }

    /**
     * Takes the larger start and the smaller last position on each axis, and returns null when
     * either axis has no overlap.
     */
    public XlsxBiDimRange intersectWithBiRange(XlsxBiDimRange other) {
        int x1 = Math.max(getX(), other.getX());
        int x2 = Math.min(getLastX(), other.getLastX());

        int y1 = Math.max(getY(), other.getY());
        int y2 = Math.min(getLastY(), other.getLastY());

        if (x1 <= x2 && y1 <= y2)
            return XlsxBiDimRange.createWithTwoCoordinates(x1, y1, x2, y2);
        else
            return null;
    }

    /**
     * Moving the start by movement also reduces lengthX by movement, so getLastX() stays where it
     * was.
     */
    public XlsxBiDimRange rangeByMovingInitialRowBy(int movement) {
        return new XlsxBiDimRange(getX() + movement, getY(), getLengthX() - movement, getLengthY());
    }

}
