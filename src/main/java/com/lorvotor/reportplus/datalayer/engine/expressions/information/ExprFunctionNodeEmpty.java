/*
 * Implements EMPTY, which pushes a null marker both as its value and as its result type during
 * type checking.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.information;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * EMPTY function returns an empty value. Currently, this is <code>NULL</code>.
 */
public class ExprFunctionNodeEmpty extends ExprFunctionNode {

    public ExprFunctionNodeEmpty() {
    }

    /**
     * Runs the EMPTY function.
     */
    @Override
    public void evaluate( ExprEvaluationContext context, ArrayDeque stack ) {
        
        // ArrayDeque rejects null elements, so the null value goes through wrapNull before it is
        // pushed.
        stack.push( NativeDataLayerUtility.wrapNull( null ) );
        
    }


    @Override
    public void evaluateResultType( ExprEvaluationContext context, ArrayDeque stack ) {
        
        // Argument types are discarded first so that the stack holds only this call's result type.
        popAllParameters( stack );
        stack.push( NativeDataLayerUtility.wrapNull( null ) );
        
    }

}
