/*
 * Mutable holder pairing a sequence of path components with the last value recorded for them; both
 * start null and change only through the setters.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

public class JSONPathValueListener
{
    private Object[] _pathComponents;
    public Object[] setPathComponents(Object[] value)
    {
        _pathComponents = value;
        return value;
    }
    public Object[] getPathComponents()
    {
        return _pathComponents;
    }
    
    private Object _lastValue;
    public Object setLastValue(Object value)
    {
        _lastValue = value;
        return value;
    }
    public Object getLastValue()
    {
        return _lastValue;
    }
    
}
