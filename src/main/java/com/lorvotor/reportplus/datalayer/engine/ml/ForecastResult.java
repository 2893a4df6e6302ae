/*
 * Holds forecast values with lower and upper bound arrays, plus the index of the input column they
 * came from.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

public class ForecastResult
{
    public double[] forecast;
    public double[] lower;
    public double[] upper;
    public int inputColumn;

    public ForecastResult(int srcColumnIndex, double[] f, double[] l, double[] u)
    {
        inputColumn = srcColumnIndex;
        forecast = f;
        lower = l;
        upper = u;
    }
}
