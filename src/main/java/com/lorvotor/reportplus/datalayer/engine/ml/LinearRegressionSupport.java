/*
 * Fits a least-squares line y = a + b·x over the first steps points and then evaluates that line
 * at steps + forecast_count x positions, so the fitted series runs past the observed data. A point
 * whose x or y is NaN is left out of every sum and out of the count n. When no x positions are
 * given, 0, 1, 2, … are used. The result carries the fitted and forecast values, the intercept a,
 * the slope b and a goodness-of-fit ratio.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;

public class LinearRegressionSupport {
    private static ILogger logger = LoggerFactory.getInstance().getLogger("LinearRegressionSupport");
    
    /**
     * A non-null initialGuesses must hold at least steps + forecast_count entries, and datapoints
     * at least steps. Example with default x: datapoints {2,4,6}, steps 3, forecast_count 1 gives
     * n=3, sx=3, sy=12, sxy=16 and sx2=5, so b=(48−36)/(15−9)=2 and a=4−2·1=2, and the result is
     * {2,4,6,8}.
     */
    public static LinearRegressionResult linearRegression(double initialGuesses[], double[] datapoints, int steps, int forecast_count) {
        int totalLength = steps + forecast_count;

        if (initialGuesses == null) {
            initialGuesses = getIncrementalValues(totalLength, 0);
        }
        
        double[] stepsList = initialGuesses;
        
        double[] xs = new double[steps];
        double[] ys = new double[steps];
        int n = 0;
        for (int i = 0; i < steps; i++) {
            // NaN is written into both xs and ys so that the pair drops out of every sum together.
            boolean valid = !Double.isNaN(stepsList[i]) && !Double.isNaN(datapoints[i]);
            xs[i] = valid ? stepsList[i] : Double.NaN;
            ys[i] = valid ? datapoints[i] : Double.NaN;
            if (valid) {
                n++;
            }
        }
        
        double sxy = sumXY(xs, ys, steps);
        double sx = sum(xs, steps);
        double sy = sum(ys, steps);
        double sx2 = sumSq(xs, steps);
        double xMean = sum(xs, steps) / n;
        double yMean = sum(ys, steps) / n;
                
        // When n is 0, or every valid x is equal, the denominator is 0 and b becomes NaN or
        // infinite in double arithmetic.
        double b = (( n * sxy) - (sx * sy)) / ((n * sx2) - (sx*sx)) ;
        double a = yMean -  (b * xMean);
        
        double[] result = new double[totalLength];
        
        for (int i = 0; i < totalLength; i++) {
            double stepi = stepsList[i] ;
            result[i] = a + (b * stepi);
        }
        
        double squareR = getSquareR(datapoints, result, yMean, steps);
        
        return new LinearRegressionResult(result, null, null, a, b, squareR);
    }
    
    /**
     * Divides the spread of the fitted values about the mean, Σ(fx−mean)², by the spread of the
     * observed values, Σ(y−mean)². For the exact fit {2,4,6} with mean 4, both sums are 8, so the
     * ratio is 1.
     */
    private static double getSquareR(double[] originalYvalues, double[] predictedYvalues, double averageY, int N) {
    	double up = 0;
    	double down = 0;

    	for (int i = 0; i < N; i++) {
    		double y = originalYvalues[i];
    		double fx = predictedYvalues[i];
    		up += Math.pow(fx - averageY, 2);
    		down += Math.pow(y - averageY, 2);
    	}
    	
    	return up / down;
    }
    
    /**
     * Returns initialValue, initialValue+1, …, initialValue+length−1.
     */
    private static double[] getIncrementalValues(int length, int initialValue) {
    	double[] result = new double[length];
    	for (int i = 0; i < length; i++) {
    		result[i] = initialValue + i ;
    	}
    	
    	return result;
    }
    
    /**
     * NaN entries are skipped; callers divide the sum by the count of valid points.
     */
    private static double sum(double[] values, int lengthWithNull) {
        double sum = 0;

        for (int i = 0; i < lengthWithNull; i++) {
            double v = values[i];
            if (!Double.isNaN(v)) {
                sum += v;
            }
        }

        return sum;
    }

    private static double sumSq(double[] values, int lengthWithNull) {
        double sum = 0;

        for (int i = 0; i < lengthWithNull; i++) {
            double v = values[i];
            if (!Double.isNaN(v)) {
                sum += v * v;
            }
        }

        return sum;
    }

    private static double sumXY(double[] valuesX, double[] valuesY, int length) {
        double sum = 0;

        for (int i = 0; i < length; i++) {
            double x = valuesX[i];
            double y = valuesY[i];
            if (!Double.isNaN(x) && !Double.isNaN(y)) {
                sum += x * y;
            }
        }

        return sum;
    }
}
