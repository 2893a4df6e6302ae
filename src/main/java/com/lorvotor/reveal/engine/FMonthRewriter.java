/*
 * Rewrites a fiscal-month call into arithmetic on the calendar month. For a start month from 1 to
 * 12, the result runs from 1 to 12, and 1 is the start month itself.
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

public class FMonthRewriter implements IQueryRewriter {



    @Override
    public BaseTableNode rewrite(IServiceLocator serviceLocator, ArrayList parentPath, QueryNode node) {
        // Only FMONTH2 calls are matched. The date and start-month expressions are placed into the
        // new arithmetic tree as they are.
        if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName().equals(Functions.FMONTH2)) {
            FunctionNode fnode = (FunctionNode) node;
            ExpressionNode dateNode = fnode.getParameters().get(0); //Date expression
            // Adding 12 before MOD keeps the operand positive when the date falls before the start
            // month. With start month 4, April gives MOD(12,12)+1 = 1, March gives MOD(11,12)+1 =
            // 12, and December gives MOD(20,12)+1 = 9.
            ExpressionNode startMonthNode = fnode.getParameters().get(1); //Start month expression

            //Fiscal month: MOD(MONTH(date) - startMonth + 12, 12) + 1
            return fnode.queryByReplacing(
                    new NumericBinaryOperationNode(
                            NumericOperator.ADDITION,
                            new FunctionNode(Functions.MOD, new NumericBinaryOperationNode(
                                    NumericOperator.ADDITION,
                                    new NumericBinaryOperationNode(
                                            NumericOperator.SUBTRACTION,
                                            new FunctionNode(Functions.MONTH, dateNode),
                                            startMonthNode
                                    ),
                                    new ConstantNode(12)
                            ), new ConstantNode(12)),
                            new ConstantNode(1)
                    ), parentPath
            );
        }

        // Returning null signals that this node is not a fiscal-month call and stays as it is.
        return null;
    }

}
