/*
 * Scales values down by one million to turn micro units into currency amounts, and names the
 * metric fields that need it; the shared instance serves wherever a ValueConverter is expected.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;

class GoogleAdsMicrosToCurrencyConverter implements ValueConverter
{
    public static ValueConverter instance = new GoogleAdsMicrosToCurrencyConverter();
    
    
    public Object convert(Object v)
    {
        return NativeDataLayerUtility.wrapDouble(convertMicroToCurrency(v));
    }
    
    
    public static double convertMicroToCurrency(Object v)
    {
        double value = NativeDataLayerUtility.toDouble(v);
        return (value / 1E06);        
    }
    
    
    /**
     * Exact, case-sensitive match: only the eleven listed metric names return true, and any other
     * field, even one with a similar name, is left unconverted.
     */
    public static boolean fieldNeedsConversion(String fieldName)
    {
        return (fieldName.equals("metrics.active_view_cpm")
            || fieldName.equals("metrics.active_view_measurable_cost_micros")
            || fieldName.equals("metrics.average_cost")
            || fieldName.equals("metrics.average_cpc")
            || fieldName.equals("metrics.average_cpe")
            || fieldName.equals("metrics.average_cpm")
            || fieldName.equals("metrics.average_cpv")
            || fieldName.equals("metrics.cost_micros")
            || fieldName.equals("metrics.cost_per_all_conversions")
            || fieldName.equals("metrics.cost_per_conversion")
            || fieldName.equals("metrics.cost_per_current_model_attributed_conversion"));
    }
}
