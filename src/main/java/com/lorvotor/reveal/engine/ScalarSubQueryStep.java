package com.lorvotor.reveal.engine;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.InMemoryDataLoader;
import com.lorvotor.reveal.core.IQueryLoader;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.RunQueryParameters;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.ConstantNode;
import com.lorvotor.reveal.core.query.DFSVisitor;
import com.lorvotor.reveal.core.query.FoundNode;
import com.lorvotor.reveal.core.query.QueryNode;
import com.lorvotor.reveal.core.query.ScalarSubQueryNode;

import java.util.ArrayList;

/**
 * A query execution step for scalar sub-queries.
 * It handles scalar sub-queries needed by the current query.
 */
public class ScalarSubQueryStep implements IQueryExecutionStep {

    /**
     * Runs the sub-queries into a separate in-memory loader, not into the step's dataLoader.
     */
    private IQueryLoader queryLoader;
    
    /**
     * Constructs a new scalar sub query step.
     */
    public ScalarSubQueryStep(IQueryLoader queryLoader) {
        this.queryLoader = queryLoader;
    }

    /**
     * Holds the arguments and the node found by the visitor, so the asynchronous success callback
     * can read them later.
     */
    class RunState {
        public StepsChainRunner chain;
        public ScalarSubQueryNode scalarSubQueryNode;
        public ArrayList subQueryNodeParents;
        public IServiceLocator serviceLocator;
        public BaseDataSource dataSource;
        public BaseDataSourceItem dataSourceItem;
        public IDataLoader dataLoader;
        public ArrayList<Field> allFields;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    
    /**
     * Executes this step.
     * It performs processing of this step and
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
    public void run(StepsChainRunner chain, IServiceLocator serviceLocator, BaseTableNode query, BaseDataSource dataSource,
                    BaseDataSourceItem dataSourceItem, IDataLoader dataLoader, ArrayList<Field> allFields, DataLayerSuccessBlock handler,
                    DataLayerErrorBlock errorHandler) {
                        
        RunState state = new RunState();
        state.chain = chain;
        state.serviceLocator = serviceLocator;
        state.dataSource = dataSource;
        state.dataSourceItem = dataSourceItem;
        state.dataLoader = dataLoader;
        state.allFields = allFields;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.scalarSubQueryNode = null;
        state.subQueryNodeParents = null;
        
        // find the first scalar sub-query
        DFSVisitor.visit(query, new FoundNode(){

            //override 
            public boolean invoke(ArrayList parentPath, QueryNode node) {
                if (node instanceof ScalarSubQueryNode) {
                    state.scalarSubQueryNode = (ScalarSubQueryNode)node;
                    // The path to the node is kept so queryByReplacing can rebuild the tree after
                    // the visit has ended.
                    state.subQueryNodeParents = DataLayerUtility.createNativeList(parentPath);
                    // Only the first scalar sub-query is handled per invocation; returning false
                    // ends the visit.
                    return false;
                }
                else {
                    return true;
                }
            }
            
        });
        
        // Sub-queries are resolved one at a time. Each replacement re-runs this step on the new
        // query, and only when none remain does the chain advance. The chain therefore continues
        // asynchronously, inside the sub-query callback.
        if (state.scalarSubQueryNode != null) {
            
            // evaluate the sub-query, replace it by its value and run this step again
            getValue(state.serviceLocator, 
                     state.scalarSubQueryNode.getQueryTableExpression(), 
                     state.dataSource, 
                     state.dataSourceItem, 
                     state.allFields, new DataLayerObjectSuccessBlock() {
                public void invoke(Object o) {
                    // Whatever getScalar returned, including null, becomes a literal constant in
                    // the query.
                    QueryNode newNode = new ConstantNode(o);
                    BaseTableNode newQuery = state.scalarSubQueryNode.queryByReplacing(newNode, state.subQueryNodeParents);
                    // Re-running this step directly, not through chain.run, leaves the chain's
                    // step index unchanged, so the same next step still follows.
                    ScalarSubQueryStep.this.run(state.chain, state.serviceLocator, newQuery, state.dataSource, state.dataSourceItem, state.dataLoader, state.allFields, state.handler, state.errorHandler);
                }
                
            }, state.errorHandler);
            
        }
        else {
            // Reached only when no scalar sub-query is left. On a sub-query error only
            // errorHandler is called and the chain never continues.
            state.chain.run(state.serviceLocator, query, state.dataSource, state.dataSourceItem, state.dataLoader, state.allFields, state.handler, state.errorHandler);
        }
        
    }
    
    /**
     * Gets a scalar value for a query. 
     * The query must be returning a single value.
     * @param serviceLocator - The reveal service locator
     * @param query - The BaseTableNode query.
     * @param dataSource - The datasource instance.
     * @param dataSourceItem - The datasource item instance (cube, table, etc.)
     * @param allFields - The datasource list of all fields.
     * @param handler - The data layer success handler.
     * @param errorHandler - The data layer error handler.
     */
    private void getValue(IServiceLocator serviceLocator, BaseTableNode query, BaseDataSource dataSource,
                          BaseDataSourceItem dataSourceItem, ArrayList<Field> allFields, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        
        final DataLayerObjectSuccessBlock successHandler = handler;
        
        final InMemoryDataLoader loader = new InMemoryDataLoader(10000, 0); 
        ArrayList<TableSchemaColumn> columns = new ArrayList<TableSchemaColumn>();
        // The result is read as one NUMBER column named "Scalar"; the sub-query must yield a
        // single value.
        columns.add(new TableSchemaColumn("Scalar", null, DashboardDataType.NUMBER));
        loader.prepare(columns, null, null);
        this.queryLoader.runDataQuery(serviceLocator, new RunQueryParameters(dataSource, dataSourceItem, query, loader, allFields, null), 
        new DataLayerSuccessBlock() {
            
            // override
            public void invoke() {
                // Called after the sub-query has loaded; that single value is handed to the
                // caller's callback.
                Object v = loader.getScalar();
                successHandler.invoke(v);
            }

        }, errorHandler);

    }



}
