/*
 * Drives query execution steps in list order. Each run call takes the next step, advances the
 * shared index and hands the runner itself to that step. The step calls run again when it is done,
 * possibly from an asynchronous callback.
 */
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
 * Executes a sequence of query steps one after one.
 * It invokes query executes steps in the needed sequence.
 *
 */
public class StepsChainRunner {

    private ArrayList steps;
    /**
     * This index is never reset, so a runner walks its list only once, and calling run after the
     * last step throws.
     */
    private int nextStepIndex = 0;

    public StepsChainRunner(ArrayList steps) {
        this.steps = steps;
    }

    public void run(IServiceLocator serviceLocator, BaseTableNode query, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, IDataLoader dataLoader,
                    ArrayList<Field> allFields, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {

        if (nextStepIndex >= this.steps.size())
            throw new RuntimeException("No more steps to execute");
        IQueryExecutionStep nextStep = (IQueryExecutionStep)this.steps.get(nextStepIndex);
        // The index is advanced before the step runs, so the step's own call back into run reaches
        // the following step.
        nextStepIndex++;

        nextStep.run(this, serviceLocator, query, dataSource, dataSourceItem, dataLoader, allFields, handler, errorHandler);

    }





}
