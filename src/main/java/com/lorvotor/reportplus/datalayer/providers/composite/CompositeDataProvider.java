/*
 * Loads a composite dataset by parsing the data source's join expression as a CQL select
 * statement, fetching each component dataset it names through the data layer service, and then
 * running a generated join query over those datasets into the caller's loader. loadData fills a
 * LoadDataState that its callbacks share and gives a per-component request block to
 * runAllRequests. runRequests chains those requests so that each component finishes before the
 * next is scheduled. When all are done, the list handler derives the output schema from the
 * statement's projection and runs the query. Filters, column selection and distinct queries are
 * reported as unsupported, and connection checks succeed at once.
 */
package com.lorvotor.reportplus.datalayer.providers.composite;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSetItem;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncRequestBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.IInMemoryDataset;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.SqlQuery;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprParsedExpression;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlComponentFinder;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlEvaluationContext;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlEvaluator;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlExprParser;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlProjectionNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectCoreNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectStatementNode;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlTableAttributeAliasNode;

import java.util.ArrayList;
import java.util.HashMap;

public class CompositeDataProvider extends BaseDataProvider
{
    /**
     * Used here only to log the path of the dataset storage created for the join.
     */
    static private ILogger logger = LoggerFactory.getInstance().getLogger("CompositeDataProvider");

    @Override
    public String getProviderKey()
    {
        return ProviderKeys.compositeProviderKey;
    }
    
    @Override
    public String getProviderId()
    {
        return CompositeMetadataProvider.compositeProviderId;
    }

    @Override
    public IMetadataProvider getMetadataProvider()
    {
        return new CompositeMetadataProvider();
    }

    @Override
    public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds,
            BaseDataSourceItem dsItem, DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // No authentication cache key exists for this provider, so null goes straight to the
        // success handler and the error handler is never called.
        handler.invoke(null);
    }
    
    /**
     * Mutable holder for the anonymous callbacks in loadData, which can only capture final locals.
     * The first five fields come from the caller and the rest are filled in as work proceeds.
     * osBlock, dsItem and dbLoader are overwritten for every component, which only works because
     * runRequests starts a component after the previous one reports its result.
     */
    class LoadDataState
    {
        public IDataLayerContext context;
        public ProviderDataRequest request;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        
        public CqlSelectStatementNode cqlSelectStmt;
        /**
         * Table alias to the DataSetItem that defines it, built from the composite source.
         */
        public HashMap dataSetSpecsByTable;
        /**
         * Table alias to the IDataset loaded for it; the schema builder and the join query read
         * it.
         */
        public HashMap dataSetsByTable;
        public DataLayerObjectSuccessBlock osBlock;
        public DataSetItem dsItem;
        public IDataLoader dbLoader;
    }

    @Override
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler,
            DataLayerErrorBlock errorHandler)
    {
        
        final LoadDataState state = new LoadDataState();
        state.context = context;
        state.request = request;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;
              
        CompositeDataSource compDs = (CompositeDataSource)state.request.getDataSource();
        // parseCQL has already passed any parse error to errorHandler, so returning an empty
        // handle here just skips all loading.
        state.cqlSelectStmt = parseCQL(compDs.getJoinExpression(), state.errorHandler);
        if(state.cqlSelectStmt == null)
        {
            return new TaskHandle();
        }
        
        state.dataSetSpecsByTable = datasetSpecsByTableAlias(compDs);
        state.dataSetsByTable = new HashMap();
        
        // Each component is used as a table alias: successBlock casts it to String and looks it up
        // in dataSetSpecsByTable.
        ArrayList components = CqlComponentFinder.findComponents(state.cqlSelectStmt);
        
        DataLayerAsyncRequestBlock successBlock = new DataLayerAsyncRequestBlock()
        {
            // Runs once per component alias: it fetches that component as if it were a widget,
            // stores the resulting dataset under the alias, and then reports the alias to osBlock.
            public void invoke(Object parameter, DataLayerObjectSuccessBlock osBlock, DataLayerErrorBlock errHandler)
            {
                state.osBlock = osBlock;
                
                state.dsItem = (DataSetItem)state.dataSetSpecsByTable.get((String)parameter);
                
                Widget widget = new Widget();
                // hideGrandTotals returns a copy, so the stored component spec is not changed, and
                // the copy drops the grand total row so that it does not enter the join as a data
                // row.
                widget.setDataSpec(hideGrandTotals(state.dsItem.getDataSpec()));
                widget.setId(NativeDataLayerUtility.newUuid());
                
                // The widget context takes time zone, language, data sources and progress monitor
                // from the composite request's context, followed by copyFromContext on that same
                // context.
                WidgetContext wcontext = new WidgetContext();
                wcontext.setUserTimeZone(state.request.getRequestContext().getUserTimeZone());
                wcontext.setUserLanguage(state.request.getRequestContext().getUserLanguage());
                wcontext.setDataSources(state.request.getRequestContext().getDataSources());
                wcontext.setProgressMonitor(state.request.getRequestContext().getProgressMonitor());
                wcontext.copyFromContext(state.request.getRequestContext());
                
                WidgetDataRequest widgetRequest = new WidgetDataRequest(widget, wcontext, state.request.getCacheSettings());
                
                state.context.getDataLayerService().getWidgetDataset(state.context, widgetRequest, new DataLayerTransformDatasetSuccessBlock()
                {
                    public void invoke(Object result)
                    {
                        IDataset resultDatasset = ((TransformDataset)result).getDataset();
                        // In-memory results are copied into a fresh loader from the context's
                        // dataset, and that loader's dataset is stored instead; any other result
                        // is stored as returned, because the join query reads the datasets from
                        // dataSetsByTable.
                        if(resultDatasset instanceof IInMemoryDataset)
                        {
                            state.dbLoader = state.context.getDataset().getNewDataLoader(false, false, state.request.getRequestContext().getUserContext());
                            IInMemoryDataset dataset = (IInMemoryDataset)resultDatasset;
                            dataset.copyToLoader(state.context, state.request.getRequestContext(), state.dbLoader, new DataLayerSuccessBlock()
                            {
                                public void invoke()
                                {
                                    IDataset dbDataset = state.dbLoader.getDataset();
                                    state.dataSetsByTable.put(state.dsItem.getAlias(), dbDataset);
                                    
                                    // Reporting the alias lets runRequests record it and schedule
                                    // the next component.
                                    state.osBlock.invoke(state.dsItem.getAlias());
                                }
                            }, state.errorHandler);
                        }
                        else
                        {
                            state.dataSetsByTable.put(state.dsItem.getAlias(), resultDatasset);
                            state.osBlock.invoke(state.dsItem.getAlias());
                        }
                    }
                }, state.errorHandler);
            }
        };
        
        DataLayerListSuccessBlock listSuccessBlock = new DataLayerListSuccessBlock()
        {
            // result holds the component aliases in request order, each passed through wrapNull by
            // runRequests.
            public void invoke(ArrayList result)// items are already wrapped
            {
                // Needs every component already present in dataSetsByTable, which holds because
                // this handler runs only after the last component has reported.
                ArrayList<TableSchemaColumn> schema = getSchemaFromCQLStatement(state.cqlSelectStmt, state.dataSetsByTable);
                
                // The new storage receives the projected schema, so its columns match the query's
                // output.
                IDbDatasetStorage dbStorage = state.context.getDataset().getNewDatasetStorage(
                    schema, false, state.request.getRequestContext().getUserContext(), state.errorHandler);
                
                logger.debug("Got new dataset storage with path: {}", dbStorage.getPath());
                
                // Generate a SqlQuery applying a JOIN from the composite statement
                SqlQuery query = (SqlQuery)dbStorage.getQueryGenerator().generateQuery(state.context, state.cqlSelectStmt, state.errorHandler);
                // run the query
                if(query != null)
                {
                    // If generateQuery returns null, nothing runs and state.handler is not called
                    // from here. Otherwise the caller's loader is prepared with the same schema,
                    // and the query gets the component results and datasets; finishing through
                    // state.handler or state.errorHandler is left to runCqlLoaderQuery.
                    dbStorage.runCqlLoaderQuery(state.request.getRequestContext(), query.getQuery(), query.getResultFields(), state.loader, 
                        state.loader.prepare(schema, state.context, state.errorHandler),
                        result, state.dataSetsByTable, state.handler, state.errorHandler);
                }
            }
        };
        
        // The returned handle is the outer handle from runAllRequests, which holds the handle of
        // the component request chain.
        return runAllRequests(state.context, successBlock, components, listSuccessBlock, state.errorHandler);
        
    }
    
    /**
     * TabularDataSpec values are copied and their grand total row is hidden when a summarization
     * spec exists. Any other spec is cast to XmlaDataSpec and copied unchanged.
     */
    private DataSpec hideGrandTotals(DataSpec spec)
    {
        if(spec instanceof TabularDataSpec)
        {
            TabularDataSpec tabularSpec = new TabularDataSpec((TabularDataSpec)spec);
            if(tabularSpec.getSummarizationSpec() != null)
            {
                tabularSpec.getSummarizationSpec().setHideGrandTotalRow(true);
            }
            
            return tabularSpec;
        }
        else
        {
            XmlaDataSpec xmlaSpec = new XmlaDataSpec((XmlaDataSpec)spec);
            return xmlaSpec;
        }
        
    }
    
    /**
     * If two items share an alias, the later one replaces the earlier one in the map.
     */
    private HashMap datasetSpecsByTableAlias(CompositeDataSource ds)
    {
        HashMap result = new HashMap();
        for(int i = 0; i < ds.getDataSetItems().size(); i++)
        {
            DataSetItem dsItem = ds.getDataSetItems().get(i);
            result.put(dsItem.getAlias(), dsItem);
        }
        return result;
    }
    
    /**
     * Builds the output schema from the projection of the last select core in the statement's
     * unions. Each projected column must be a table-attribute alias. Its dataset is found by table
     * alias and its field by attribute name. The column name is the projection alias, and the type
     * is the field's type.
     */
    private ArrayList<TableSchemaColumn> getSchemaFromCQLStatement(CqlSelectStatementNode cqlStatement, HashMap dataSetsByTable)
    {
        CqlProjectionNode projection = ((CqlSelectCoreNode)cqlStatement.getUnions().get(
                cqlStatement.getUnions().size() - 1)).getProjection();        
        
        ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();
        for (int i = 0; i < projection.getColumns().size(); i++)
        {
            CqlTableAttributeAliasNode column = (CqlTableAttributeAliasNode)projection.getColumns().get(i);
            
            IDataset dataset = (IDataset)dataSetsByTable.get(column.getTableAttribute().getTableAlias().getAlias());
            DatasetMetadata metadata = dataset.getMetadata();
            DatasetField field = metadata.getFieldWithName(column.getTableAttribute().getAttribute());
            String fieldLabel;
            // For example, table alias "o" with field label "Amount" gives the label "o.Amount". A
            // field without a label gives its bare name, with no alias prefix.
            if(field.getLabel() != null) 
            {
                fieldLabel = column.getTableAttribute().getTableAlias().getAlias() + "." + field.getLabel();
            }
            else
            {
                fieldLabel = field.getName();
            }

            TableSchemaColumn schemaColumn = new TableSchemaColumn(column.getAttributeAlias(), fieldLabel, 
                field.getType());
            schema.add(schemaColumn);
        }
        
        return schema;
        
    }

    @Override
    public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader dataLoader, 
        DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Distinct values cannot be loaded from a composite source, so the error handler always
        // fires and an empty handle comes back.
        errorHandler.invoke(new ReportPlusError("Not implemented"));
        return new TaskHandle();
    }

    /**
     * Parses the text, and on a parse error passes it to errorBlock and returns null. Otherwise it
     * evaluates the parsed nodes with a fresh evaluation context and casts the result to a select
     * statement.
     */
    private CqlSelectStatementNode parseCQL(String cqlStatement, DataLayerErrorBlock errorBlock)
    {
        ExprParsedExpression parsedExpression = CqlExprParser.parse(cqlStatement);
        if (parsedExpression.getError() != null)
        {
            errorBlock.invoke(parsedExpression.getError());
            return null;
        }

        CqlEvaluator evaluator = new CqlEvaluator(new CqlEvaluationContext(), parsedExpression.getNodes());
        return (CqlSelectStatementNode)evaluator.evaluate();
    }

    /**
     * The capability checks all return false, so filters, column selection and distinct queries
     * are never pushed down to this provider.
     */
    @Override
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
    {
        return false;
    }

    @Override
    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        return false;
    }

    @Override
    public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field)
    {
        return false;
    }
    
    @Override
    public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        return false;
    }

    @Override
    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request,
            DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // There is no connection to test, so success is reported at once.
        handler.invoke();
        return new TaskHandle();
    }
    
    /**
     * Starts the chain at position 0 with one empty results list, which every step appends to, and
     * wraps the chain's handle in a new handle for the caller.
     */
    public static TaskHandle runAllRequests(IDataLayerContext context, DataLayerAsyncRequestBlock block, 
            ArrayList parameters, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        TaskHandle task = new TaskHandle();
        task.addInternalTask(runRequests(context, block, parameters, 0, new ArrayList(), handler, errorHandler));
        return task;
    }
    
    // Runs the block for each parameter in turn, collecting the wrapped results until all are done.
    private static TaskHandle runRequests(final IDataLayerContext context, final DataLayerAsyncRequestBlock block, 
                final ArrayList parameters, final int position, final ArrayList results, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        // The parameter is read before scheduling, so each step keeps its own value.
        final Object parameter = parameters.get(position);
        final TaskHandle task = new TaskHandle();
        // The block runs later on the task executor, so this method returns before any request
        // starts.
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                // Cancellation is checked before a request starts and again when its result
                // arrives. Once the handle is cancelled, the chain stops and the list handler is
                // never called.
                if(task.getIsCancelled()) return;
                
                block.invoke(parameter, new DataLayerObjectSuccessBlock()
                {
                    public void invoke(Object result)
                    {
                        if(task.getIsCancelled()) return;
                        // wrapNull keeps a slot for null results, so results stays in step with
                        // parameters.
                        results.add(NativeDataLayerUtility.wrapNull(result));
                        int newPosition = position + 1;
                        // With three parameters, the results arrive at positions 0, 1 and 2. After
                        // position 2, newPosition is 3, which equals the size, so the handler
                        // receives all three. Before that, the next step is started and its handle
                        // is added under this one.
                        if(newPosition == parameters.size())
                        {
                            handler.invoke(results);
                        }
                        else
                        {
                            task.addInternalTask(runRequests(context, block, parameters, newPosition, results, handler, errorHandler));
                        }
                    }
                }, errorHandler);
            }
        }, errorHandler);
        // Returned right away, before the block runs.
        return task;
    } 

}
