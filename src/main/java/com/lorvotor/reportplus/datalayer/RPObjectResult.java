/*
 * Carries an operation's outcome as either a ReportPlusError or a result object. Each constructor
 * fills only its own field and leaves the other null.
 */
package com.lorvotor.reportplus.datalayer;

public class RPObjectResult {
    private ReportPlusError setError(ReportPlusError value)
    {
        _error = value;
        return value;
    }
    
    private ReportPlusError _error;
    
    public ReportPlusError getError()
    {
        return _error;
    }
    
    private Object setResult(Object value)
    {
        _result = value;
        return value;
    }
    
    private Object _result;
    
    public Object getResult()
    {
        return _result;
    }
    
    public RPObjectResult(ReportPlusError error)
    {
        setError(error);
    }
    
    /**
     * Overload choice follows the argument's static type, so a ReportPlusError typed as Object is
     * stored here as a result.
     */
    public RPObjectResult(Object result)
    {
        setResult(result);
    }
}
