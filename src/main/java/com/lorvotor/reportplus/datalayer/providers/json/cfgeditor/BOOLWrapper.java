/*
 * Mutable boolean holder; the static setter marks it true and does nothing when given null.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

public class BOOLWrapper
{
    public boolean _value;
    public static void nullSafeSetTrue(BOOLWrapper w)
    {
        if (w == null)
        {
            return;
        }
        w._value = true;
    }
}
