package com.lorvotor.reveal.engine;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.query.QueryNode;

import java.util.ArrayList;

/**
 * The simplest query rewriter that knows only the name of the function and function to form the replacement
 * The function that forms the replacement will be called with the current query node as the node that should be replaced
 * It's up to that function to form the correct query node based on its parameters or to return null if it wants the
 * query node to not be changed in any way.
 */
public class FunctionRewriter implements IQueryRewriter {
    private String functionName;
    private Func__2<QueryNode, QueryNode> replacer;

    public FunctionRewriter(String functionName, Func__2<QueryNode, QueryNode> replacer) {
        this.functionName = functionName;
        this.replacer = replacer;
    }

    @Override
    public BaseTableNode rewrite(IServiceLocator serviceLocator, ArrayList parentPath, QueryNode node) {
        // The name match uses equals, so it is exact and case-sensitive.
        if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName().equals(functionName)) {
            // The replacer must return a QueryNode or null, since any other type fails this assignment.
            QueryNode replacement = replacer.invoke(node);
            // A null from the replacer leaves the node unchanged, so the caller cannot tell
            // "declined" from "not this function".
            return replacement != null ? node.queryByReplacing(replacement, parentPath) : null;
        }

        return null;
    }


}
