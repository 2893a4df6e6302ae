/*
 * The step that actually loads data. It packs the data source, item, query, data loader and fields
 * into RunQueryParameters and hands them to the IQueryLoader given at construction. Success goes
 * straight to the caller's handler. On error, the step first calls finished(false) on the data
 * loader and then forwards the error to the caller's error handler. It never calls the chain
 * argument, so this step does not start any later step itself.
 */
package com.lorvotor.reveal.engine;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reveal.core.IQueryLoader;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.RunQueryParameters;
import com.lorvotor.reveal.core.query.BaseTableNode;

import java.util.ArrayList;

/**
 * Execution step that runs the query with the query loader.
 */

public class ConnectorInvokingExecutionStep implements IQueryExecutionStep {

    private IQueryLoader queryLoader;

    public ConnectorInvokingExecutionStep(IQueryLoader queryLoader) {
        this.queryLoader = queryLoader;
    }

    @Override
    public void run(StepsChainRunner chain,
                    IServiceLocator serviceLocator,
                    BaseTableNode query,
                    BaseDataSource dataSource,
                    BaseDataSourceItem dataSourceItem,
                    IDataLoader dataLoader,
                    ArrayList<Field> allFields,
                    DataLayerSuccessBlock handler,
                    DataLayerErrorBlock errorHandler) {
        // Captured as final locals so the anonymous error block below can refer to the loader and
        // the caller's error handler.
        final IDataLoader capturedDataLoader = dataLoader;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;

        //Run the query through the query loader
        queryLoader.runDataQuery(serviceLocator,
                new RunQueryParameters(dataSource,
                dataSourceItem,
                query,
                capturedDataLoader,
                allFields,
                null),
                handler,
                new DataLayerErrorBlock() {
                    @Override
                    public void invoke(ReportPlusError e) {
                        //Mark the loader as finished unsuccessfully before reporting the error
                        capturedDataLoader.finished(false, new DataLayerErrorBlock() {
                            @Override
                            public void invoke(ReportPlusError fe) {
                            }
                        });
                        capturedErrorHandler.invoke(e);
                    }
                });
    }
}
