/*
 * Pairs the table column indexes of the x and y values; the constructor takes x first.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

public class LinearRegressionInput
{
    public int yValuesColumnIndex;
    public int xValuesColumnIndex;

    public LinearRegressionInput(int xIndex, int yIndex)
    {
        xValuesColumnIndex = xIndex;
        yValuesColumnIndex = yIndex;
    }
}
