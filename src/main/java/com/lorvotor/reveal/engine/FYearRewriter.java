package com.lorvotor.reveal.engine;

import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.AndOperationNode;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.ComparisonNode;
import com.lorvotor.reveal.core.query.ComparisonOperator;
import com.lorvotor.reveal.core.query.ConstantNode;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.query.NumericBinaryOperationNode;
import com.lorvotor.reveal.core.query.NumericOperator;
import com.lorvotor.reveal.core.query.QueryNode;
import com.lorvotor.reveal.core.query.StringConcatNode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * NOTE: This is used for both the formatted and the plain fiscal year functions
 */
public class FYearRewriter implements IQueryRewriter {

    /**
     * If this is used for the formatted fiscal year or for the plain one
     */
    private boolean formatted;

    public FYearRewriter(boolean formatted) { this.formatted = formatted; }

    @Override
    public BaseTableNode rewrite(IServiceLocator serviceLocator, ArrayList parentPath, QueryNode node) {
        // One instance handles only one name: FYEAR when formatted is true, and FYEAR2 when it is
        // false.
        String targetFunction = this.formatted ? Functions.FYEAR : Functions.FYEAR2;
        if(node instanceof FunctionNode && ((FunctionNode) node).getFunctionName().equals(targetFunction)) {
            FunctionNode fyearNode = (FunctionNode) node;
            ExpressionNode dateNode = fyearNode.getParameters().get(0); //Date expression
            ExpressionNode startMonthNode = fyearNode.getParameters().get(1); //Start month expression

            // The fiscal year is the calendar year plus 1 from the start month onward. For
            // example, with start month 4, a May date in year Y gives Y+1 and a February date
            // gives Y. With start month 1 the fiscal year is the calendar year, so it gives Y.
            ExpressionNode replacement =
                    new NumericBinaryOperationNode(
                            NumericOperator.ADDITION,
                            new FunctionNode(Functions.YEAR, dateNode),
                            new FunctionNode(
                                    Functions.IF, new AndOperationNode(new ArrayList<ExpressionNode>(Arrays.asList(
                                            new ComparisonNode(ComparisonOperator.GREATER_THAN_OR_EQUAL, new FunctionNode(Functions.MONTH, dateNode), startMonthNode),
                                            new ComparisonNode(ComparisonOperator.GREATER_THAN, startMonthNode, new ConstantNode(1))))),
                                    new ConstantNode(1),
                                    new ConstantNode(0)
                            )
                    );
            // Only the formatted variant adds the prefix and turns the number into text, so Y+1
            // becomes "FY " followed by that number.
            if(formatted)
                replacement = new StringConcatNode(new ConstantNode("FY "), replacement);

            return fyearNode.queryByReplacing(replacement, parentPath);
        }

        return null;
    }

}
