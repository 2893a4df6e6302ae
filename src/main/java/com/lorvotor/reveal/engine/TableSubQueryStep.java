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
import com.lorvotor.reportplus.datalayer.engine.InMemoryDataset;
import com.lorvotor.reveal.core.IQueryLoader;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.RunQueryParameters;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.ComparisonNode;
import com.lorvotor.reveal.core.query.ComparisonOperator;
import com.lorvotor.reveal.core.query.ConstantNode;
import com.lorvotor.reveal.core.query.DFSVisitor;
import com.lorvotor.reveal.core.query.FoundNode;
import com.lorvotor.reveal.core.query.QueryNode;
import com.lorvotor.reveal.core.query.ValueInListNode;

import java.util.ArrayList;

/**
 * Turns "value IN (sub-query)" conditions into literal value lists before the chain continues.
 */
public class TableSubQueryStep implements IQueryExecutionStep {

    private IQueryLoader queryLoader;
    
    /**
     * Constructs a new sub query step.
     */
    public TableSubQueryStep(IQueryLoader queryLoader) {
        this.queryLoader = queryLoader;
    }

    /**
     * Holds the arguments and the node found by the visitor, so the asynchronous callback can read
     * them later.
     */
    class RunState {
        public StepsChainRunner chain;
        public ValueInListNode foundNode;
        public ArrayList foundNodeParents;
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
                        
        // "ABC" IN (SELECT ....)
        
        RunState state = new RunState();
        state.chain = chain;
        state.serviceLocator = serviceLocator;
        state.dataSource = dataSource;
        state.dataSourceItem = dataSourceItem;
        state.dataLoader = dataLoader;
        state.allFields = allFields;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.foundNode = null;
        state.foundNodeParents = null;
        
        // find the first value-in-list node with a table sub-query
        DFSVisitor.visit(query, new FoundNode(){

            //override 
            public boolean invoke(ArrayList parentPath, QueryNode node) {
                // Only value lists backed by a table sub-query qualify; literal lists are left
                // alone. The recursion ends when none of these remain.
                if (node instanceof ValueInListNode &&
                    ((ValueInListNode)node).getTableSubQuery() != null) {
                    state.foundNode = (ValueInListNode)node;
                    // The path is kept so queryByReplacing can rebuild the tree from this node
                    // after the visit ends.
                    state.foundNodeParents = DataLayerUtility.createNativeList(parentPath);
                    return false;
                }
                else {
                    return true;
                }
            }
            
        });
        
        if (state.foundNode != null) {
            
            // evaluate the sub-query, replace it by its values and run this step again
            getValues(state.serviceLocator, 
                      state.foundNode.getTableSubQuery().getQueryTableExpression(), 
                      state.dataSource, 
                      state.dataSourceItem, 
                      state.allFields, new DataLayerObjectSuccessBlock() {
                public void invoke(Object result) {
                    // Assumes getAllValues returned an ArrayList holding the sub-query's
                    // first-column values.
                    ArrayList valueList = (ArrayList)result;
                    QueryNode newNode;
                    // The original operand is kept and tested against the fetched values, for
                    // example x IN (3, 7, 9).
                    if (valueList.size() > 0) {
                        newNode = new ValueInListNode(state.foundNode.getOperand(), valueList);
                    }
                    else {
                        // an empty list never matches: 1 = 0
                        newNode = new ComparisonNode(ComparisonOperator.EQUALS, new ConstantNode(1), new ConstantNode(0));
                    }
                    BaseTableNode newQuery;
                    // Only this one node is replaced; any other sub-queries are found on the
                    // recursive run.
                    newQuery = state.foundNode.queryByReplacing(newNode, state.foundNodeParents);
                    // Run again directly so the next sub-query is resolved. The chain's step index
                    // is unchanged until no sub-query remains.
                    TableSubQueryStep.this.run(state.chain, state.serviceLocator, newQuery, state.dataSource, state.dataSourceItem, state.dataLoader, state.allFields, state.handler, state.errorHandler);
                }
                
            }, state.errorHandler);
            
        }
        else {
            // Reached only when no sub-query is left. On a sub-query error only errorHandler is
            // called and the chain stops.
            state.chain.run(state.serviceLocator, query, state.dataSource, state.dataSourceItem, state.dataLoader, state.allFields, state.handler, state.errorHandler);
        }
        
    }

    /**
     * Gets values of a query.
     */
    private void getValues(IServiceLocator serviceLocator, BaseTableNode query, BaseDataSource dataSource,
                           BaseDataSourceItem dataSourceItem, ArrayList<Field> allFields, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        
        final DataLayerObjectSuccessBlock successHandler = handler;
        
        final InMemoryDataLoader loader = new InMemoryDataLoader(10000, 0); 
        ArrayList<TableSchemaColumn> columns = new ArrayList<TableSchemaColumn>();
        // Only the first column (index 0) of the sub-query result is read.
        columns.add(new TableSchemaColumn("Single", null, DashboardDataType.NUMBER));
        loader.prepare(columns, null, null);
        this.queryLoader.runDataQuery(serviceLocator, new RunQueryParameters(dataSource, dataSourceItem, query, loader, allFields, null), 
        new DataLayerSuccessBlock() {
            
            // override
            public void invoke() {
                InMemoryDataset dataset = (InMemoryDataset)loader.getDataset();
                // All values of column 0 across the loaded rows.
                Object v = loader.getAllValues(0);
                successHandler.invoke(v);
            }

        }, errorHandler);

    }



}
