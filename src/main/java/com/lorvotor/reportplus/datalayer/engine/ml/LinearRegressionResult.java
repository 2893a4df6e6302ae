/*
 * Holds a linear regression's fitted values with lower and upper bounds, its two coefficients
 * alpha and beta, and its r2 score.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

public class LinearRegressionResult
{
    public double[] values;
    public double[] lowerValues;
    public double[] upperValues;
    public double alpha;
    public double beta;
    public double r2;

    public LinearRegressionResult(double[] v, double[] l, double[] u, double a, double b, double r)
    {
        values = v;
        lowerValues = l;
        upperValues = u;
        alpha = a;
        beta = b;
        r2 = r;
    }
}
