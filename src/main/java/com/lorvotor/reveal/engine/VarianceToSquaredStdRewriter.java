/*
 * Rewrites an AGG_VARIANCE aggregate call into AGG_STD_DEV of the same argument raised to the
 * power 2. It returns a new query via queryByReplacing, or null when the node does not match.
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
 * This rewriter replaces aGG|VARIANCE(x) aggregates with aGG|STD_DEV(x)^2 
 *
 */
public class VarianceToSquaredStdRewriter implements IQueryRewriter {

    @Override
    /**
     * Detects 
     *    aGG|VARIANCE(f(x))
     * and replaces with 
     *    aGG|STD_DEV(f(x))^2
     */
    public BaseTableNode rewrite(IServiceLocator serviceLocator, ArrayList path, QueryNode node) {
        if (node instanceof FunctionNode && ((FunctionNode)node).getFunctionName().equals(Functions.AGG_VARIANCE)) {
            FunctionNode aggValueNode = (FunctionNode)node;

            // Only the first parameter is carried over, and a standard deviation of 3 yields 3^2 =
            // 9. The new node is not AGG_VARIANCE, so a repeated rewrite pass will not match it
            // again.
            return node.queryByReplacing(
                    new NumericBinaryOperationNode(NumericOperator.EXPONENTIATION,
                            new FunctionNode(Functions.AGG_STD_DEV, aggValueNode.getParameters().get(0)),
                            new ConstantNode(2)), path);
            
        }
        else {
            // Null means no change for this node.
            return null;
        }
    }


}
