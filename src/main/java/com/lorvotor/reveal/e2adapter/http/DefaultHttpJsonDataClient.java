/*
 * Loads JSON data over HTTP by translating a load request into a REST API configuration and
 * passing it to a REST API connector. Each schema field becomes a provider field with a column
 * config, the request's pagination object is registered as both a preparer and a request
 * processor, and the iteration depth and service URL are copied across. Results and failures reach
 * the caller through the given success and error blocks.
 */
package com.lorvotor.reveal.e2adapter.http;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.json.TabularDataSourceConfig;
import com.lorvotor.reportplus.datalayer.providers.restapi.NoTokenRefreshRequestPerformer;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConnector;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;
import com.lorvotor.reveal.http.HttpJsonDataLoadRequest;
import com.lorvotor.reveal.http.IHttpJsonDataClient;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultHttpJsonDataClient implements IHttpJsonDataClient {

    private IDataLayerContext dataLayerContext;

    private IDataLayerRequestContext dataLayerRequestContext;

    public DefaultHttpJsonDataClient(IDataLayerContext dataLayerContext, IDataLayerRequestContext dataLayerRequestContext) {
        this.dataLayerContext = dataLayerContext;
        this.dataLayerRequestContext = dataLayerRequestContext;
    }

    @Override
    public TaskHandle requestData(HttpJsonDataLoadRequest loadRequest, IDataLoader dataLoader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        {
            RestApiConfiguration restConf;

            ArrayList<Field> fieldList = loadRequest.getSchema();

            {

                // A null schema is rejected: the error handler is called and an empty TaskHandle
                // is returned without any request. An empty list passes this check and yields no
                // provider fields.
                if (fieldList == null) {
                    {
                        errorHandler.invoke(new ReportPlusError("Get all fields not currently supported"));
                        return new TaskHandle();
                    }
                }

                restConf = new RestApiConfiguration();

                for (int i = 0; i < fieldList.size(); i++) {

                    {
                        // For a field named Amount, the column config becomes key set to Amount
                        // and type set to the integer that dashboardDataTypeToInt returns for the
                        // field's type.
                        Field selField = (fieldList.get(i));

                        RestApiProviderField restField = new RestApiProviderField();

                        {
                            restField.setProviderName(selField.getFieldName());
                            restField.setType(selField.getFieldType());
                            restField.setColumnConfig(new HashMap<String,Object>());

                            restField.getColumnConfig().put("key", restField.getProviderName());
                            restField.getColumnConfig().put("type", TabularDataSourceConfig.dashboardDataTypeToInt(restField.getType()));
                        }

                        restConf.getProviderFields().add(restField);
                    }

                }

                restConf.setIterationDepth(loadRequest.getIterationDepth());

                Object pagination = loadRequest.getPagination();

                // The same pagination object, even when null, is added to both lists.
                restConf.getPreparers().add(pagination);
                restConf.getRequestProcessors().add(pagination);

                restConf.setRequestPerformer(new NoTokenRefreshRequestPerformer());

            }

            RestApiConnector restConn = new RestApiConnector(restConf);

            restConf.setServiceUrl(loadRequest.getUrl());

            // Field names are taken from the same schema list in its order, an empty map and null
            // fill the remaining arguments, and the connector's handle is returned to the caller.
            return restConn.loadData(dataLayerContext, dataLayerRequestContext, WebBasedProvidersUtility.getFieldNames(fieldList), new HashMap(), loadRequest.getDataSource(), null, dataLoader, handler, errorHandler);
        }
    }
}
