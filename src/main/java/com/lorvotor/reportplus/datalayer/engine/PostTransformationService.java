/*
 * Routes a post-transformation to the processor for its concrete type and returns that processor's
 * task handle, while results and failures reach the caller through the success and error blocks.
 * The type checks run in a fixed order, so a transformation passing more than one instanceof test
 * goes to the first match. Each processor is created once per service instance and reused for
 * every call, and time series and linear regression share the same TimeSeriesProcessor.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.LinearRegressionTransformation;
import com.lorvotor.reportplus.dashboardmodel.MLPostTransformation;
import com.lorvotor.reportplus.dashboardmodel.OutliersTransformation;
import com.lorvotor.reportplus.dashboardmodel.PostTransformation;
import com.lorvotor.reportplus.dashboardmodel.TimeSeriesTransformation;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;
import com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.ml.MLProcessor;
import com.lorvotor.reportplus.datalayer.engine.ml.OutliersProcessor;
import com.lorvotor.reportplus.datalayer.engine.ml.TimeSeriesProcessor;

/**
 * Dispatches post-load data transformations to their processors:
 * time series, outlier detection, ML models and linear regression.
 */
public class PostTransformationService {

    public PostTransformationService() {
    }

    public TaskHandle transform(IDataLayerContext dataLayerContext, IDataTable data,
            PostTransformation transformation, VisualizationSettings vizSettings,
            WidgetContext context,
            DataLayerDataTableSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {

        // Only time series and linear regression receive the widget context before the data;
        // vizSettings goes to outliers and regression but not to time series or ML.
        if (transformation instanceof TimeSeriesTransformation) {
            return _timeSeriesProcessor.transformTimeSeries(dataLayerContext, context, data,
                    (TimeSeriesTransformation) transformation, successBlock, errorBlock);
        }

        if (transformation instanceof OutliersTransformation) {
            return _outliersProcessor.transformOutliers(dataLayerContext, data,
                    (OutliersTransformation) transformation, vizSettings, context, successBlock, errorBlock);
        }

        if (transformation instanceof MLPostTransformation) {
            return _mlProcessor.executeMLModel(dataLayerContext, data,
                    (MLPostTransformation) transformation, successBlock, errorBlock);
        }

        if (transformation instanceof LinearRegressionTransformation) {
            return _timeSeriesProcessor.transformLinearRegression(dataLayerContext, context, data,
                    (LinearRegressionTransformation) transformation, vizSettings, successBlock, errorBlock);
        }

        // An unmatched type, or a null transformation since instanceof is false for null, reports
        // the error synchronously and returns a new TaskHandle that no processor created.
        errorBlock.invoke(new ReportPlusError("Transformation not supported"));

        return new TaskHandle();
    }

    /**
     * Serves both time series and linear regression requests.
     */
    private TimeSeriesProcessor _timeSeriesProcessor = new TimeSeriesProcessor();
    private OutliersProcessor _outliersProcessor = new OutliersProcessor();
    private MLProcessor _mlProcessor = new MLProcessor();
}
