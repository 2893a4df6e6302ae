/*
 * Carries the smoothed and predicted series in data, an optional dev array, the sum of squared
 * errors and the residual standard deviation.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

public class HWResult
{
    public double[] data;
    public double sse;
    public double[] dev;
    public double residualsStdDev;

    public HWResult(double[] dataValue, double[] devValue, double sseValue, double residualsStdDevValue)
    {
        data = dataValue;
        dev = devValue;
        sse = sseValue;
        residualsStdDev = residualsStdDevValue;
    }
}
