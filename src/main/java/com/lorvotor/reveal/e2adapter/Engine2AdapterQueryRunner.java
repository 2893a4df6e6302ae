/*
 * Runs a query by building a StepsChainRunner over the step list given at construction and passing
 * it the query, data source, item, data loader, fields and both callbacks. Each call to run
 * constructs a fresh StepsChainRunner, while the same step list is handed to every one of them.
 * run returns nothing, so outcomes come back through handler and errorHandler.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reveal.core.IQueryInterpreterConnector;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.engine.StepsChainRunner;

import java.util.ArrayList;

/**
 * Runs a query through a list of execution steps (objects implementing IQueryExecutionStep),
 * using a StepsChainRunner.
 */

public class Engine2AdapterQueryRunner {

    /**
     * This is the caller's list object itself, not copied here, so later changes the caller makes
     * to it are seen by later runs.
     */
    private ArrayList stepList;

    public Engine2AdapterQueryRunner(ArrayList stepList) {
        this.stepList = stepList;
    }

    public void run(IServiceLocator serviceLocator,
                    IQueryInterpreterConnector connector,
                    BaseDataSource dataSource,
                    BaseDataSourceItem dataSourceItem,
                    BaseTableNode query,
                    IDataLoader dataLoader,
                    ArrayList<Field> allFields,
                    DataLayerSuccessBlock handler,
                    DataLayerErrorBlock errorHandler) {
        // The connector parameter is not passed on. The chain also takes query before dataSource,
        // an order that differs from this method's parameters.
        StepsChainRunner stepsChain = new StepsChainRunner(this.stepList);
        stepsChain.run(serviceLocator, query, dataSource, dataSourceItem, dataLoader, allFields, handler, errorHandler);
    }

}
