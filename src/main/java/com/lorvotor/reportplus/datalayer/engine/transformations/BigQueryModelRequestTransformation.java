/*
 * Rewrites a tabular request so that its data source's table id becomes a BigQuery `ML.PREDICT`
 * expression over the original table, then hands that same request to the success handler.
 * `transform` reads the model id from the task and builds a `project.dataset` qualifier from the
 * item's properties. It gets the SELECT list from `getPredictModelInputFields` and backtick-quotes
 * every identifier through `quoteIdentifier`. The data source item is changed in place, so after
 * the call the caller's request carries the new `tableId` and the `isTableIdQualified` flag.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.BigQueryMLDataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingInputField;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

// Transforms a request by substituting a BigQuery ML Model predict command as table id.
public class BigQueryModelRequestTransformation implements ITabularRequestTransformation
{
    private BigQueryMLDataProcessingTask _bigQueryTask;

    @Override
    public String getTransformationName() { return "BigQueryModel"; }

    public BigQueryModelRequestTransformation(BigQueryMLDataProcessingTask bigQueryTask)
    {
        _bigQueryTask = bigQueryTask;
    }
    
    @Override
    public TaskHandle transform(
        IDataLayerContext context, TabularDataServiceRequest request,
        DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        String modelId = _bigQueryTask.getModelId();

        BaseDataSourceItem dsItem = request.getDataSpec().getDataSourceItem();
        String tableId = (String)dsItem.getProperties().getObjectValue("tableId");
        String projectId = (String)dsItem.getProperties().getObjectValue("projectId");
        String datasetId = projectId + "." + (String)dsItem.getProperties().getObjectValue("datasetId");
        
        String fieldsList = getPredictModelInputFields(request);

        // A model id without a dot gets the dataset qualifier as a prefix. With project "p",
        // dataset "d" and model "churn", the id becomes "p.d.churn". An id such as "d.churn"
        // already has a dot and is kept as is.
        if (!NativeStringUtility.contains(modelId, '.'))
            modelId = datasetId + "." + modelId;
        
        // With fields a and b and table t, the result is ML.PREDICT(MODEL `p.d.churn`, (SELECT
        // `a`, `b` FROM `p.d.t`)). The whole dotted path is quoted as one identifier.
        String newTableId = "ML.PREDICT(MODEL " + quoteIdentifier(modelId) + ", (SELECT " + fieldsList + " FROM " + quoteIdentifier(datasetId + "." + tableId) + "))";
        dsItem.getProperties().setObjectValue("tableId", newTableId);
        dsItem.getProperties().setBoolValue("isTableIdQualified", true);
        
        // The handler runs synchronously before this method returns, so the returned `TaskHandle`
        // is not tied to any pending work.
        handler.invoke(request);

        return new TaskHandle();
    }
    
    // Returns a comma separated list of field names used for the model execution input.
    private String getPredictModelInputFields(TabularDataServiceRequest request)
    {
        TabularDataSpec dataSpec = request.getDataSpec();
        ArrayList<Field> allFields = DashboardModelUtils.getNonCalculatedFields(dataSpec.getFields());

        StringBuilder fieldList = new StringBuilder();
        boolean first = true;

        for (Field f : allFields)
        {
            // Fields that carry a table alias are left out, so only fields without an alias reach
            // the SELECT list.
            if (f.getTableAlias() != null)
                continue;
            if (first)
                first = false;
            else
                fieldList.append(", ");
            fieldList.append(quoteIdentifier(f.getFieldName()));
        }
        
        // For each input field, a result column whose name differs from its input column is added
        // again under the input name, for example `amount` AS `price`. Entries with a null name or
        // with equal names add nothing.
        for (DataProcessingInputField inputField : _bigQueryTask.getInputFields())
        {
            String fieldName = inputField.getResultColumnName();
            String inputName = inputField.getInputColumnName();
            if (fieldName != null && inputName != null && !fieldName.equals(inputName))
                fieldList
                    .append(", ").append(quoteIdentifier(fieldName))
                    .append(" AS ").append(quoteIdentifier(inputName));
        }     
        
        return NativeDataLayerUtility.getStringFromBuilder(fieldList);
    }

    // Returns the given identifier as a BigQuery quoted identifier.
    private static String quoteIdentifier(String identifier)
    {
        // `String.valueOf` turns a null identifier into "null" rather than throwing. Backslashes
        // are escaped before backticks so that the backslashes added for backticks are not
        // doubled. For example, a`b becomes `a\`b`.
        String value = String.valueOf(identifier);
        return "`" + value.replace("\\", "\\\\").replace("`", "\\`") + "`";
    }

}
