/*
 * Rewrites a fiscal-quarter call by passing an FMONTH2 call, built from its date and start month,
 * to QuarterRewriter's month-to-quarter expression.
 */
package com.lorvotor.reveal.engine;

import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.query.QueryNode;

import java.util.ArrayList;

public class FQuarterRewriter implements IQueryRewriter {


    public FQuarterRewriter() { }


    @Override
    public BaseTableNode rewrite(IServiceLocator serviceLocator, ArrayList parentPath, QueryNode node) {
        if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName().equals(Functions.FQUARTER)) {
            FunctionNode fnode = (FunctionNode) node;
            ExpressionNode dateNode = fnode.getParameters().get(0); //Date expression
            // With start month 4, a May date becomes fiscal month 2 before the quarter expression
            // is applied.
            ExpressionNode startMonthNode = fnode.getParameters().get(1); //Start month expression

            //The fiscal quarter is the quarter of the fiscal month
            ExpressionNode replacement = QuarterRewriter.monthQuarterExpression(new FunctionNode(Functions.FMONTH2, dateNode, startMonthNode));

            // The replacement still contains an FMONTH2 node, which FMonthRewriter can expand into
            // arithmetic if it runs on the new query.
            return fnode.queryByReplacing(replacement, parentPath);
        }

        return null;
    }

}
