/*
 * Fits additive triple exponential smoothing (level, trend and season) to a series and extends it
 * by a given number of predicted points. The public entry point searches for the three smoothing
 * factors with a Nelder-Mead simplex, scoring each candidate by the standard deviation of its
 * fit's residuals. It then runs one last fit with the best factors. The initial trend and seasonal
 * components come from the first seasons of the series, and small array helpers supply the vector
 * arithmetic the optimizer needs.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

import com.lorvotor.controls.DoubleForObjectBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;

import java.util.ArrayList;

public class ForecastingETS
{
    private static ILogger logger = LoggerFactory.getInstance().getLogger("ForecastingETS");

    /**
     * Uses the first seriesCount values of series and reads the first 2 * seasonLength values for
     * the initial trend. HWResult.data holds the fitted and predicted values, seriesCount +
     * predictionCount long.
     */
    public static HWResult tripleExponentialSmoothing(final double[] series,final  int seriesCount,final int seasonLength, final int predictionCount)
    {
        final double[] seriesCopy = series;
        final int seasonLengthCopy = seasonLength;
        final int predictionCountCopy = predictionCount;
        final int seriesLenCopy = seriesCount;

        // Objective for the optimizer: residuals std deviation for a given (alpha, beta, gamma)
        DoubleForObjectBlock doIt = new DoubleForObjectBlock()
        {
            public double invoke(Object o)
            {
                double[] parameters = (double[])o;

                double alpha = parameters[0];
                double beta = parameters[1];
                double gamma = parameters[2];

                // Factors outside the open interval (0, 1) score Double.MAX_VALUE without running
                // a fit, so the simplex moves away from them.
                if (alpha <= 0 || alpha >= 1)
                    return Double.MAX_VALUE;
                if (beta <= 0 || beta >= 1)
                    return Double.MAX_VALUE;
                if (gamma <= 0 || gamma >= 1)
                    return Double.MAX_VALUE;

                double[] seriesClone = new double[seriesLenCopy];
                for (int i = 0; i < seriesLenCopy; i++)
                    seriesClone[i] = seriesCopy[i];

                HWResult fit = tripleExponentialSmoothing(seriesClone, seriesLenCopy, seasonLengthCopy, predictionCountCopy, alpha, beta, gamma, true);
                return fit.residualsStdDev;
            }
        };

        // Four starting vertices for three parameters match the dimension + 1 simplex size that
        // nelderMeadOptimize requires.
        ArrayList starts = new ArrayList();
        starts.add(getDoubleArray(0.1, 0.01, 0.9));
        starts.add(getDoubleArray(0.9, 0.1, 0.1));
        starts.add(getDoubleArray(0.5, 0.2, 0.5));
        starts.add(getDoubleArray(0.1, 0.9, 0.1));

        NelderMeadResult nm = nelderMeadOptimize(doIt, starts);

        // The final fit uses the best vertex found and includes residual statistics because
        // includeResiduals is true.
        return tripleExponentialSmoothing(seriesCopy, seriesCount, seasonLengthCopy, predictionCountCopy, nm.parameters[0], nm.parameters[1], nm.parameters[2], true);
    }
    private static double[] getDoubleArray(double a, double b, double c)
    {
        double[] d = new double[3];

        d[0] = a;
        d[1] = b;
        d[2] = c;

        return d;
    }

    /**
     * Step 0 seeds the level with series[0] and the initial trend. Each later observed step
     * updates level, trend and seasonal slot i % seasonLength, and steps past the data extrapolate
     * from the last level and trend. NaN observations count as 0.
     */
    private static HWResult tripleExponentialSmoothing(final double[] series, final  int seriesCount, final int seasonLength, final int predictionCount, double alpha, double beta, double gamma, boolean includeResiduals)
    {
        int i;
        int seriesLength = seriesCount;
        double m, si, val, lastSmooth;
        double smooth = 0;
        double trend = 0;
        int resultLength = seriesLength + predictionCount;
        double[] result = new double[resultLength];

        double[] seasonals = getInitialSeasonalComponents(series, seriesCount, seasonLength);

        double sse = 0;
        double[] residuals = new double[seriesLength];

        for(i=0; i < resultLength; i++)
        {
            if (i == 0)
            {
                smooth = series[0];
                trend = getInitialTrend(series, seasonLength);
                result[0] = series[0];
                continue;
            }

            if(i >= seriesLength)
            {
                // m counts steps past the data: with 10 observations, index 10 uses m = 1 and
                // index 11 uses m = 2, while the seasonal term keeps cycling through the last
                // updated slots.
                m = i - seriesLength + 1;
                result[i] = smooth + m * trend + seasonals[ i % seasonLength];
            }
            else
            {
                val = series[i];
                if (Double.isNaN(val))
                    val = 0;

                lastSmooth = smooth;
                si = seasonals[ i % seasonLength];
                // The level blends the deseasonalized value with the previous level plus trend.
                // The trend then uses the change in level, and the seasonal slot uses the new
                // level, so the update order matters.
                smooth = alpha * (val - si) + (1 - alpha) * (smooth + trend);
                trend = beta * (smooth - lastSmooth) + (1 - beta) * trend;
                si = gamma * (val - smooth) + (1 - gamma) * si;
                result[i] = smooth + trend + si;
                seasonals[ i % seasonLength] = si;

                // Errors are counted from index 3; entries 0 to 2 of residuals stay 0 but still
                // count toward its length in stdDev.
                if (i > 2)
                {
                    double diff = result[i] - val;
                    sse += diff*diff;
                    residuals[i] = diff;
                }
            }
        }

        // dev is always null here; sse is the sum of squared errors from index 3 onward.
        return new HWResult(result, null, sse, includeResiduals ? stdDev(residuals) : 0);
    }

    /**
     * Averages the per-step change between the first two seasons. With seasonLength 2 and series
     * [1, 2, 3, 4]: ((3-1)/2 + (4-2)/2) / 2 = 1.
     */
    private static double getInitialTrend(double[] series, int seasonLength)
    {
        double sum = 0;

        int i;
        for(i=0; i < seasonLength; i++)
        {
            sum += (series[i + seasonLength] - series[i]) / seasonLength;
        }

        return sum / seasonLength;
    }

    /**
     * Subtracts each whole season's mean from its values and averages the differences per
     * position. With seasonLength 2 and series [1, 3, 2, 4], the season means are 2 and 3, so the
     * seasonals are [-1, 1]. Returns null when the series is shorter than one season.
     */
    private static double[] getInitialSeasonalComponents(double[] series, int seriesCount, int seasonLength)
    {
        int j;
        double[] seasonals = new double[seasonLength];
        int seasonCount = seriesCount / seasonLength;

        if (seasonCount == 0)
            return null;

        double[] seasonAverages = new double[seasonCount];
        for(j=0; j < seasonCount; j++)
        {
            seasonAverages[j] = sum(series, seasonLength * j, seasonLength * j + seasonLength) / seasonLength;
        }

        for(int i=0; i < seasonLength; i++)
        {
            double sumOverAvg = 0;
            for(j=0; j < seasonCount; j++)
            {
                sumOverAvg += series[seasonLength * j + i] - seasonAverages[j];
            }
            seasonals[i] = sumOverAvg / seasonCount;
        }

        return seasonals;
    }
    /**
     * Sums indexes start through end - 1, skipping NaN values.
     */
    private static double sum(double[] data, int start, int end)
    {
        double sum = 0;

        int i;
        for(i=start; i < end; i++)
        {
            double v = data[i];
            if (!Double.isNaN(v))
                sum += v;
        }
        return sum;
    }

    /**
     * add, sub and scale each build a new array element by element; in add and sub, x sets the
     * length.
     */
    private static double[] add(double[] x, double[] y)
    {
        int len = x.length;
        double[] r = new double[len];

        int i;
        for(i=0; i < len; i++)
        {
            r[i] = x[i] + y[i];
        }

        return r;
    }
    private static double[] sub(double[] x, double[] y)
    {
        int len = x.length;
        double[] r = new double[len];

        int i;
        for(i=0; i < len; i++)
            r[i] = x[i] - y[i];

        return r;
    }
    private static double[] scale(double[] values, double scalar)
    {
        int len = values.length;
        double[] r = new double[len];

        int i;
        for(i=0; i < len; i++)
            r[i] = scalar * values[i];

        return r;
    }
    /**
     * Averages every vertex except the one at omit, dividing by size - 1; the worst vertex is
     * reflected through this point.
     */
    private static double[] centroid(ArrayList s, int omit)
    {
        int sLen = s.size();
        int len = ((double[])s.get(0)).length;

        double[] r = new double[len];

        int j;
        for(int i=0; i < len; i++)
        {
            double total = 0;
            for(j =0; j < sLen; j++)
            {
                if (j != omit)
                    total += ((double[])s.get(j))[i];
            }

            r[i] = total / (sLen - 1);
        }

        return r;
    }

    /**
     * NaN values are skipped in both sums but still count in count, and the variance divides by
     * count - 1.
     */
    private static double stdDev(double[] values)
    {
        int i;
        int count = values.length;
        double mean = sum(values, 0, count) / count;
        double sqSum = 0;

        for(i=0; i < count; i++)
        {
            double value = values[i];
            if (!Double.isNaN(value))
                sqSum += Math.pow(value - mean, 2);
        }
        
        double variance = sqSum / (count - 1);

        return Math.sqrt(variance);
    }

    /**
     * Minimizes f over a simplex built from start, which must hold dimension + 1 points; otherwise
     * the method returns null. Reflection, expansion and contraction/shrink use coefficients 1, 2
     * and 0.5. The search runs for at most 100 iterations, or until the spread of vertex values
     * falls below 1e-6.
     */
    private static NelderMeadResult nelderMeadOptimize(DoubleForObjectBlock f, ArrayList start)
    {
        int i;
        int j;
        int kMax = 100;
        double epsilon = 1e-6;
        double alpha = 1;
        double beta = 0.5;
        double gamma = 2;

        int vh = 0;
        int vs = 0;
        int vg = 0;
        double[] vc;
        double[] vm;
        double[] vr;
        double[] ve;

        int k = 0;
        double fc = 0;
        double fr = 0;
        double fe = 0;

        int fCalls = 0;
        int n = start.size();
        int dimension = ((double[])start.get(0)).length;

        // Starting points are copied, so the simplex can be overwritten without changing the
        // caller's arrays.
        ArrayList points = new ArrayList();
        double[] fv = new double[n];

        for(i=0; i < n; i++)
        {
            double[] s = (double[])start.get(i);
            int sl = s.length;
            double[] p = new double[sl];

            for(j=0; j < sl; j++)
                p[j] = s[j];

            points.add(p);
        }

        ArrayList simplex = points;

        if(n != (dimension+1))
            return null;

        for(i=0; i < n; i++)
        {
            fCalls++;
            fv[i] = f.invoke((double[])simplex.get(i));
        }

        double fsum = 0;
        double favg = 0;
        double spread = 0;
        double lastS = 0;

        for(k=0; k < kMax; k++)
        {
            vg = 0;

            // vg is the worst vertex (highest value) and vs the best. vh ends as the highest value
            // strictly below the worst, that is, the second worst.
            for(i = 0; i < n; i++)
            {
                if(fv[i] > fv[vg])
                    vg = i;
            }

            vs = 0;

            for(i = 0; i < n; i++)
            {
                if(fv[i] < fv[vs])
                    vs = i;
            }

            vh = vs;

            for(i = 0; i < n; i++)
            {
                if(fv[i] > fv[vh] && fv[i] < fv[vg])
                    vh = i;
            }

            vm = centroid(simplex, vg);
            // Reflects the worst vertex through the centroid: vr = vm + alpha * (vm - worst).
            vr = add(vm, scale(sub(vm, (double[])simplex.get(vg)), alpha));
            fCalls++;

            fr = f.invoke(vr);

            // A reflected point between the best and the second worst simply replaces the worst
            // vertex.
            if(fr < fv[vh] && fr >= fv[vs])
            {
                fv[vg] = fr;
                simplex.set(vg, vr);
            }

            // A reflected point better than the best triggers a step twice as far; whichever of
            // the expanded and reflected points scores lower is kept.
            if(fr < fv[vs])
            {
                ve = add(vm, scale(sub(vr, vm), gamma));
                fCalls++;

                fe = f.invoke(ve);

                if(fe < fr)
                {
                    simplex.set(vg, ve);
                    fv[vg] = fe;
                }
                else
                {
                    simplex.set(vg, vr);
                    fv[vg] = fr;
                }
            }

            // A reflected point no better than the second worst triggers a contraction. It moves
            // toward the reflected point if that beat the worst, otherwise toward the worst
            // vertex. If the contracted point is still no better than the worst, every vertex
            // shrinks halfway toward the best and all but the best are re-scored.
            if(fr >= fv[vh])
            {
                if(fr < fv[vg] && fr >= fv[vh])
                    vc = add(vm, scale(sub(vr, vm), beta));
                else
                    vc = sub(vm, scale(sub(vm, (double[])simplex.get(vg)), beta));

                fCalls++;
                fc = f.invoke(vc);

                if(fc < fv[vg])
                {
                    simplex.set(vg, vc);
                    fv[vg] = fc;
                }
                else
                {
                    for(i = 0; i < n; i++)
                    {
                        if(i != vs)
                            simplex.set(i, add((double[])simplex.get(vs), scale(sub((double[])simplex.get(i), (double[])simplex.get(vs)), beta)));
                    }

                    fCalls++;
                    fv[vg] = f.invoke(simplex.get(vg));
                    fCalls++;
                    fv[vh] = f.invoke(simplex.get(vh));

                    for(i = 0; i < n; i++)
                    {
                        if(i != vs && i != vg && i != vh)
                        {
                            fCalls++;
                            fv[i] = f.invoke(simplex.get(i));
                        }
                    }
                }
            }

            // The spread is the square root of the summed squared deviations from the mean value,
            // divided by n + 1; with four vertices the divisor is 5.
            fsum = 0;

            int vertex;
            for(vertex = 0; vertex < n; vertex++)
                fsum += fv[vertex];

            favg = fsum / fv.length;
            spread = 0;

            for(vertex = 0; vertex < n; vertex ++)
                spread += Math.pow(fv[vertex] - favg, 2);

            spread *= 1.0 / (fv.length + 1.0);
            spread = Math.sqrt(spread);

            lastS = spread;
            if (spread < epsilon)
                break;
        }

        // Returns the lowest-valued vertex together with the iteration count, function call count
        // and last spread.
        vs = 0;

        for(i = 0; i < n; i++)
            if(fv[i] < fv[vs])
                vs = i;

        return new NelderMeadResult((double[])simplex.get(vs), k, fCalls, lastS);
    }
}
