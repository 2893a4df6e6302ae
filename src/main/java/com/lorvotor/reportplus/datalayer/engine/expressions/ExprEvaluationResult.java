/*
 * Carries either an error or a result, set by whichever constructor runs, leaving the other field
 * null; the private setters keep both fixed afterwards. The overload is picked by the argument's
 * declared type, so an error passed as Object is stored as a result.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.datalayer.ReportPlusError;

public class ExprEvaluationResult{



    private ReportPlusError _error;
    private ReportPlusError setError(ReportPlusError value) {
        _error = value;
        return value;    
    }



    public ReportPlusError getError() {
        return _error;    
    }



    private Object _result;
    private Object setResult(Object value) {
        _result = value;
        return value;    
    }



    public Object getResult() {
        return _result;    
    }



    
    public ExprEvaluationResult(ReportPlusError error ){
        setError(error);
    }





    
    public ExprEvaluationResult(Object result ){
        setResult(result);
    }
}
