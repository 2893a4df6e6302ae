/*
 * Supplies the number formatting the transpose base leaves abstract, using one static US-locale
 * NumberFormat with grouping off, so 1234567.0 prints as "1234567".
 */
package com.lorvotor.reportplus.datalayer.engine.transpose;

import java.text.NumberFormat;
import java.util.Locale;

public class NativeTransposeFixedFormatter extends TransposeFixedFormatterBase
{
    // Shared US-locale number format without grouping separators
    private static NumberFormat sharedNumberFormatter;
    static
    {
        sharedNumberFormatter = NumberFormat.getNumberInstance(Locale.US);
        sharedNumberFormatter.setGroupingUsed(false);
    }

    public String formatNumber(double value)
    {
        String s;
        // NumberFormat is not thread-safe, so calls on the shared instance are serialised.
        synchronized (sharedNumberFormatter)
        {
            s = sharedNumberFormatter.format(value);
        }
        return s;
    }
}
