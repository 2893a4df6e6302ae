/*
 * Replaces every function node with the configured name by a constant whose value comes from
 * invoking the block. The function's own arguments are ignored. Nodes with any other name return
 * null and are left unchanged.
 */
package com.lorvotor.reveal.engine;

import com.lorvotor.controls.ObjectExecutionBlock;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.ConstantNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.query.QueryNode;

import java.util.ArrayList;

public class FixedValueFunctionRewriter implements IQueryRewriter
{
    private String name;
    private ObjectExecutionBlock block;

    public FixedValueFunctionRewriter(String name, ObjectExecutionBlock block)
    {
        this.name = name;
        this.block = block;
    }

    @Override
    public BaseTableNode rewrite(IServiceLocator serviceLocator, ArrayList parentPath, QueryNode node) {
        if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName().equals(name)) {
            FunctionNode fnode = (FunctionNode) node;
            // The block is invoked only on a match and again for each matching node, so its value
            // can differ between rewrites.
            Object result = block.invoke();
            return node.queryByReplacing(new ConstantNode(result), parentPath);
        }

        return null;
    }

}
