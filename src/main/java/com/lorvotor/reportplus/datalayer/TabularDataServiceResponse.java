/*
 * Holds a service result in one of two forms, a data table result or a transform dataset. The
 * constructor picks the form from the result's runtime type, and the getter for the other form
 * stays null.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.engine.TransformDataset;

public class TabularDataServiceResponse {

    private IDataTableResult _dataTableResult;
    private IDataTableResult setDataTableResult(IDataTableResult value) { return _dataTableResult = value; }
    public IDataTableResult getDataTableResult() { return _dataTableResult; }

    private TransformDataset _transformDatasetResult;
    private TransformDataset setTransformDatasetResult(TransformDataset value) { return _transformDatasetResult = value; }
    public TransformDataset getTransformDatasetResult() { return _transformDatasetResult; }

    /**
     * The checks run in order, so an object of more than one of these types takes the first branch
     * that matches. A null result or an unmatched type leaves both fields null. Only a plain
     * IDataTable is wrapped using widgetId and maxCells.
     */
    public TabularDataServiceResponse(String widgetId, Object result, Number maxCells) {
        if (result instanceof IDataset) {
            this.setTransformDatasetResult(new TransformDataset((IDataset)result, null));
        } else if (result instanceof IDataTableResult) {
            this.setDataTableResult((IDataTableResult)result);
        } else if (result instanceof IDataTable) {
            this.setDataTableResult(new com.lorvotor.reportplus.datalayer.DataTableResult(widgetId, (IDataTable)result, maxCells));
        } else if (result instanceof TransformDataset) {
            this.setTransformDatasetResult((TransformDataset)result);
        }
    }
}
