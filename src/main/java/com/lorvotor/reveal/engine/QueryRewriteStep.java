package com.lorvotor.reveal.engine;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.DFSVisitor;
import com.lorvotor.reveal.core.query.FoundNode;
import com.lorvotor.reveal.core.query.QueryNode;

import java.util.ArrayList;

/**
 * A query rewrite step of the execution chain.
 * It allows executing any custom initial query rewrites.
 */
public class QueryRewriteStep implements IQueryExecutionStep {

    /**
     * Each item is cast to IQueryRewriter. Order matters, because the first rewriter that returns
     * a non-null result for a node wins.
     */
    private ArrayList rewriters;
    
    /**
     * Constructs a new query re-write step with specified rewriters.
     */
    public QueryRewriteStep(ArrayList rewriters) {
        this.rewriters = rewriters;
    }
    
    /**
     * Executes this step.
     * It performs a re-write of this query and
     * calls the chain runner.
     * 
     * @param chain - The chain runner to pass to the chain after this step is done.
     * @param serviceLocator - The reveal service locator
     * @param query - The BaseTableNode query.
     * @param dataSource - The datasource instance.
     * @param dataSourceItem - The datasource item instance (cube, table, etc.)
     * @param dataLoader - The data loader instance where data should get loaded into.
     * @param allFields - The datasource list of all fields.
     * @param handler - The data layer success handler.
     * @param errorHandler - The data layer error handler.
     */
    public void run(StepsChainRunner chain, final IServiceLocator serviceLocator, final BaseTableNode query, BaseDataSource dataSource,
                    BaseDataSourceItem dataSourceItem, IDataLoader dataLoader, ArrayList<Field> allFields, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {

        // Rewriting finishes synchronously before the chain moves on to the next step.
        BaseTableNode newQuery = rewrite(serviceLocator, query, rewriters);
        
        // run the chain
        chain.run(serviceLocator, newQuery, dataSource, dataSourceItem, dataLoader, allFields, handler, errorHandler);
        
    }
    
    /**
     * Mutable holder, because the anonymous visitor cannot reassign captured local variables.
     */
    static class RewriteState {
        public IServiceLocator serviceLocator;
        public ArrayList rewriters;
        public BaseTableNode newQuery;
        public boolean rewritten;
    }

    /**
     * Runs a list of query rewrite steps and returns a re-written query.
     */
    static public BaseTableNode rewrite(final IServiceLocator serviceLocator, final BaseTableNode query, final ArrayList rewriters) {
        final RewriteState state = new RewriteState();
        state.serviceLocator = serviceLocator;
        state.rewriters = rewriters;
        state.newQuery = query;
        state.rewritten = false;

        // repeat until no rewriter changes the query anymore
        do {
            // Reset on every pass. The loop ends only after a full traversal in which no rewriter
            // fired, so a rewriter whose output it matches again would loop forever.
            state.rewritten = false;
            // Each pass visits the latest root, since a successful rewrite returns a whole new
            // query.
            DFSVisitor.visit(state.newQuery, new FoundNode() {
                public boolean invoke(ArrayList parentPath, QueryNode node) {
                    for (int i = 0; i < state.rewriters.size(); i++ )
                    {
                        IQueryRewriter rew = (IQueryRewriter)state.rewriters.get(i);
                        BaseTableNode result = rew.rewrite(state.serviceLocator, parentPath, node);
                        if (result != null) {
                            state.rewritten = true;
                            // Continuing the visit would walk the old tree, whose nodes and paths
                            // no longer belong to newQuery, so the visit stops and restarts on the
                            // new root.
                            state.newQuery = result;
                            // stop the visit, the query was replaced
                            return false;
                        }
                    }
                    // No rewriter matched this node, so the depth-first visit continues.
                    return true;
                }
            });
        } while (state.rewritten);
        
        // With an empty rewriter list, or when nothing matches, the input query is returned
        // unchanged.
        return state.newQuery;
        
    }




}
