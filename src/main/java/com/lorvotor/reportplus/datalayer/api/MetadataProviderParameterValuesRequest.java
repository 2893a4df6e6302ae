/*
 * Requests the selectable values of one named parameter, given a data source, a data source item
 * and the current states of other parameters. The JSON constructor reshapes the incoming map with
 * transform before the parent classes read it, then reads paramName and the paramsContext list.
 * toJson builds on the parent's output, adds paramName and reshapes the map back with
 * toRequestJson.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class MetadataProviderParameterValuesRequest extends MetadataProviderParametersRequest implements IJSONDeserializable {
    private static final String ParameterNameKey = "paramName";

    private String _parameterName;
    private ArrayList<ParameterState> _parametersContext;

    private String setParameterName(String value) {
        _parameterName = value;

        return value;
    }

    public String getParameterName() {
        return _parameterName;
    }

    private ArrayList<ParameterState> setParametersContext(ArrayList<ParameterState> value) {
        _parametersContext = value;

        return value;
    }

    public ArrayList<ParameterState> getParametersContext() {
        return _parametersContext;
    }

    public MetadataProviderParameterValuesRequest(BaseDataSource ds, BaseDataSourceItem dsItem, String paramName,
            ArrayList<ParameterState> paramsContext) {
        super(ds, dsItem);
        this.setParameterName(paramName);
        // Stores the caller's list itself, so later changes to that list show through
        // getParametersContext.
        this.setParametersContext(paramsContext);
    }

    public MetadataProviderParameterValuesRequest(HashMap json) {
        // transform runs inside the super call, before this object's fields exist, which is why it
        // is static; it edits the caller's map in place.
        super(transform(json));

        if (json.containsKey(ParameterNameKey))
            this.setParameterName((String) json.get(ParameterNameKey));

        // The list is always created here, so after JSON construction it is empty rather than null
        // when paramsContext is absent.
        this.setParametersContext(new ArrayList<ParameterState>());

        String paramsContextKey = "paramsContext";
        if (json.containsKey(paramsContextKey)) {
            // Each element goes through getJsonObject and then ParameterState.fromJson, keeping
            // list order.
            ArrayList jsonParamsContext = NativeDataLayerUtility.getJsonList(json, paramsContextKey);
            int jsonListSize = jsonParamsContext.size();
            for (int i = 0; i < jsonListSize; i++) {
                ParameterState ps = ParameterState
                        .fromJson(NativeDataLayerUtility.getJsonObject(jsonParamsContext.get(i)));
                this.getParametersContext().add(ps);
            }
        }
    }

    @Override
    public HashMap toJson() {
        HashMap json = super.toJson();

        JsonUtility.saveObject(json, "paramName", this.getParameterName());
        // Runs last, so the renaming sees the dataSourceMetaDataItem entry the parent wrote.
        toRequestJson(json);

        return json;
    }

    private static HashMap transform(HashMap json) {
        // Calls DTOUtil.rename with the single key dataSourceMetaDataItem and the path
        // dataSourceMetaDataItem, DataSourceItem; toRequestJson passes the same two in the other
        // order.
        DTOUtil.rename(json, "dataSourceMetaDataItem", new String[]{"dataSourceMetaDataItem", "DataSourceItem"});
        return json;
    }

    private static void toRequestJson(HashMap json) {
        DTOUtil.rename(json, new String[]{"dataSourceMetaDataItem", "DataSourceItem"},
                new String[]{"dataSourceMetaDataItem"});
    }
}
