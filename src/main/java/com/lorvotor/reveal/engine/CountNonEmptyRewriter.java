/*
 * Replaces each count-non-empty aggregate node with a sum of per-row 0/1 flags, built only from
 * SUM, IF and ISNULL nodes; any other node is left untouched.
 */
package com.lorvotor.reveal.engine;

import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.ConstantNode;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.query.IsNullNode;
import com.lorvotor.reveal.core.query.QueryNode;

import java.util.ArrayList;

public class CountNonEmptyRewriter implements IQueryRewriter {
    public CountNonEmptyRewriter() {
    }

    @Override
    public BaseTableNode rewrite(IServiceLocator serviceLocator, ArrayList parentPath, QueryNode node) {
        //Count of non-empty values is rewritten as SUM(IF(ISNULL(value), 0, 1))
        if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName().equals(Functions.AGG_COUNT_NON_EMPTY)) {
            FunctionNode aggValueNode = (FunctionNode) node;
            // Only the first parameter is read and it is wrapped in ISNULL, so a null contributes
            // 0 and any other value contributes 1. For example, the values 5, null and 7 sum to 2.
            return aggValueNode.queryByReplacing(
                    new FunctionNode("SUM",
                            new FunctionNode(Functions.IF, new IsNullNode(aggValueNode.getParameters().get(0)), new ConstantNode(0), new ConstantNode(1))
                    ),
                    parentPath
            );
        }

        // Null means the node is not handled and stays as it is.
        return null;
    }
}
