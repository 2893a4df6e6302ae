package com.lorvotor.reveal.engine;

import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.QueryNode;

import java.util.ArrayList;

/**
 * Rewrites a query node into an equivalent form; returns the rewritten query, or null if the node is not handled.
 */
public interface IQueryRewriter {
    /**
     * The parentPath locates the node within the query, and implementations pass it to
     * queryByReplacing to build the returned query.
     */
    public BaseTableNode rewrite(IServiceLocator serviceLocator, ArrayList parentPath, QueryNode node);
}
