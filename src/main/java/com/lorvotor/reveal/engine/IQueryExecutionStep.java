package com.lorvotor.reveal.engine;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.BaseTableNode;

import java.util.ArrayList;

/**
 * A step in the execution of a query, run as part of a StepsChainRunner.
 */
public interface IQueryExecutionStep {
    /**
     * Executes this step
     */
    public void run(
            StepsChainRunner chain,
            IServiceLocator serviceLocator,
            BaseTableNode query,
            BaseDataSource dataSource,
            BaseDataSourceItem dataSourceItem,
            IDataLoader dataLoader,
            ArrayList<Field> allFields,
            DataLayerSuccessBlock handler,
            DataLayerErrorBlock errorHandler
    );
}
