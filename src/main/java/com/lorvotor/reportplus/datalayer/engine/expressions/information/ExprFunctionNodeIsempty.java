package com.lorvotor.reportplus.datalayer.engine.expressions.information;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * ISEMPTY function returns a boolean value indicating whether the value is an
 * empty value.
 */
public class ExprFunctionNodeIsempty extends ExprFunctionNode
{
    
    public ExprFunctionNodeIsempty()
    {
    }
    
    /**
     * ISEMPTY(expression) returns 1 if the value is empty (i.e. NULL, NaN, an
     * empty string, or the result Of EMPTY()) and 0 otherwise.
     */
    @Override
    public void evaluate( ExprEvaluationContext context, ArrayDeque stack )
    {
        // Empty string, the null marker and NaN all count as empty; zero and a string of spaces do
        // not.
        Object o = stack.pop();
        // The popped value is tested raw, not unwrapped, so the null marker is caught by isNull
        // while strings and doubles are checked by type.
        stack.push( (((o instanceof String) && ((String) o).length() == 0)
                    || NativeDataLayerUtility.isNull( o )
                    || ((o instanceof Double) && Double.isNaN( (Double) o ))) ? 1.0 : 0.0 );
    }


    @Override
    public void evaluateResultType( ExprEvaluationContext context, ArrayDeque stack )
    {
        popAllParameters( stack );
        stack.push( DashboardDataType.NUMBER );
    }
    
}
