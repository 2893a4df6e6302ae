/*
 * Flags outliers with Tukey's fences: values below Q1 − 1.5·IQR or above Q3 + 1.5·IQR. The
 * quartiles come from a sorted copy of the data with NaN removed. getDataOutliers cleans and sorts
 * the data, takes the 25th and 75th percentiles, then maps each original value to itself if it
 * lies outside the fences, or to NaN otherwise.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;

public class PercentilesSupport {

    /**
     * Keeps only the non-NaN values among the first length entries, then sorts them.
     */
    public static double[] sortAndCleanData(double[] data, int length) {
        DoubleArrayBackedList list = new DoubleArrayBackedList(length);
        for (int i = 0; i < length; i++) {
            double v = data[i];
            if (!Double.isNaN(v)) {
                list.add(v);
            }
        }
        double[] cleanData = list.getBackingArray();
        return NativeDataLayerUtility.sortDoubleArray(cleanData, true, cleanData.length);
    }

    public static double[] getDataOutliers(double[] data, int length) {
        double[] sortedData = sortAndCleanData(data, length);
        // With zero or one usable value the fences are NaN, which makes every output row NaN.
        if (sortedData.length <= 1)
            return getOutliers(data, length , Double.NaN, Double.NaN);

        // Example: sorted 1, 2, 3, 4, 100 gives Q1 2, Q3 4, IQR 2 and fences -1 and 7, so only 100
        // is kept.
        double q1 = getPercentileOnSortedData(sortedData, 25f);
        double q3 = getPercentileOnSortedData(sortedData, 75f);
        double iqr = q3 - q1;
        double lowerBound = q1 - 1.5 * iqr;
        double upperBound = q3 + 1.5 * iqr;

        return getOutliers(data, length , lowerBound, upperBound);
    }

    private static double[] getOutliers(double[] data, int length, double lowerBound, double upperBound) {
        double[] newData = new double[length];
        for (int i = 0; i < length; i++) {
            double value = data[i];
            // The bounds are inclusive, and the output keeps the original row order and length.
            if (Double.isNaN(value) || Double.isNaN(lowerBound) || (value >= lowerBound && value <= upperBound))
                newData[i] = Double.NaN;
            else
                newData[i] = data[i];
        }
        return newData;
    }

    /**
     * n is the 1-based fractional rank p/100·(len−1)+1, and the result interpolates between ranks
     * floor(n) and floor(n)+1; position only picks the branch. For 10, 20, 30, 40 at 25: n=1.75,
     * giving 10+0.75·10=17.5. getDataOutliers only calls this with at least two values.
     */
    public static double getPercentileOnSortedData(double[] sorted, double percentile) {
        if (percentile >= 100)
            return sorted[sorted.length - 1];
        
        double position = (sorted.length + 1) * percentile / 100;
        double leftNumber = 0.0;
        double rightNumber = 0.0;

        double n = (percentile / 100) * (sorted.length - 1) + 1;
        if (position >= 1){
            int intN =(int) Math.floor(n);
            leftNumber = sorted[intN -1];
            rightNumber = sorted.length > intN? sorted[intN]: leftNumber;
        } else {
            leftNumber = sorted[0];
            rightNumber = sorted.length > 1? sorted[1]: leftNumber;
        }
        if(leftNumber == rightNumber)
            return leftNumber;
        else {
            // linear interpolation between the neighbouring values
            double part = n - Math.floor(n);
            return leftNumber + part * (rightNumber - leftNumber);
        }
    }
}
