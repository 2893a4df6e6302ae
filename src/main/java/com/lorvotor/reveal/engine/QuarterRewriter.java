/*
 * Rewrites a QUARTER function call in a query tree into arithmetic over MONTH, so later processing
 * only needs MONTH, TRUNC and basic operators. rewrite inspects one node at a time and returns
 * either a whole new query built by queryByReplacing or null. QueryRewriteStep treats a non-null
 * result as a change and restarts its visit on the new query. monthQuarterExpression wraps the
 * formula around any month-valued expression.
 */
package com.lorvotor.reveal.engine;

import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.ConstantNode;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.query.NumericBinaryOperationNode;
import com.lorvotor.reveal.core.query.NumericOperator;
import com.lorvotor.reveal.core.query.QueryNode;

import java.util.ArrayList;

/**
 * This rewriter changes QUARTER(Date) to the corresponding
 * MONTH(Date)-based expression.
 */
public class QuarterRewriter implements IQueryRewriter {

/**
 * Detects
 *   QUARTER(Date_expression)
 * and replaces it with
 *    1 + TRUNC( ( (MONTH(Date_expression)-1) / 3 ) )
 */
public BaseTableNode rewrite(IServiceLocator serviceLocator, ArrayList parentPath, QueryNode node) {
    if (node instanceof FunctionNode && ((FunctionNode)node).getFunctionName().equals(Functions.QUARTER)) {
        FunctionNode fnode = (FunctionNode)node;
        // Only the first parameter is used, and a QUARTER call with no parameters would fail on
        // this get(0).
        ExpressionNode dateNode = fnode.getParameters().get(0);
        // Month 5 gives 1 + TRUNC(4 / 3) = 1 + 1 = 2, month 12 gives 1 + TRUNC(11 / 3) = 4, and
        // month 1 gives 1 + 0 = 1.
        ExpressionNode replacement = QuarterRewriter.monthQuarterExpression(new FunctionNode(Functions.MONTH, dateNode));
        return fnode.queryByReplacing(replacement, parentPath);
    }
    else {
        // Null tells the caller this node was left unchanged, so the remaining rewriters still get
        // a chance at it.
        return null;
    }
}

/**
 * Gets quarter(date) = 1 + TRUNC( ( (MONTH(date)-1) / 3 ) ) 
 */
public static ExpressionNode monthQuarterExpression(ExpressionNode monthExpression) {
    // 1 + TRUNC( ( (MONTH(date)-1) / 3 ) ) 
    return new NumericBinaryOperationNode(NumericOperator.ADDITION, 
            new ConstantNode(1),
            new FunctionNode(Functions.TRUNC,
                    new NumericBinaryOperationNode(NumericOperator.DIVISION, 
                            new NumericBinaryOperationNode(NumericOperator.SUBTRACTION, 
                                    monthExpression, 
                                    new ConstantNode(1)
                                    ),
                            new ConstantNode(3)
                            )
                    )
            );
}

}
